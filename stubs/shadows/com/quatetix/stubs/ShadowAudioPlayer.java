/*
 * Part of the PDF engine stand-in (see ShadowAudioRecorder): a sound stream of the document played
 * through an AudioTrack of its rate, mono, 16-bit.
 */
package com.quatetix.stubs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.ui.AudioPlayer;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;

@Implements(AudioPlayer.class)
public class ShadowAudioPlayer {
    private static COSStream sound(PDFDocument doc, int object) {
        COSBase stream = PdfBoxObjects.of(((ShadowPDFDocument) Shadow.extract(doc)).pdf).object(object);
        return stream instanceof COSStream && ShadowAudioRecorder.SOUND.equals(((COSStream) stream).getCOSName(COSName.TYPE))
                ? (COSStream) stream : null;
    }

    @Implementation
    protected AudioTrack createAudioTrack(PDFDocument doc, int soundObj, int soundGen) {
        COSStream sound = sound(doc, soundObj);
        if (sound == null)
            return null;
        int rate = sound.getInt(COSName.R, 8000);
        int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(size, 2048), AudioTrack.MODE_STREAM);
    }

    @Implementation
    protected int writeToTrack(PDFDocument doc, int soundObj, int soundGen, AudioTrack track) {
        COSStream sound = sound(doc, soundObj);
        if (sound == null)
            return ShadowStampAnnotation.ERR_NO_OBJECT;
        byte[] bytes;
        try (InputStream in = sound.createInputStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            return ShadowAudioRecorder.ERR_STORE;
        }
        // the track takes 16-bit samples in the device's order (little-endian)
        byte[] pcm = new byte[bytes.length & ~1];
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            pcm[i] = bytes[i + 1];
            pcm[i + 1] = bytes[i];
        }
        for (int written = 0; written < pcm.length; ) {
            int n = track.write(pcm, written, Math.min(2048, pcm.length - written));
            if (n <= 0)
                break;
            written += n;
        }
        return 0;
    }
}
