/*
 * Part of the PDF engine stand-in (see ShadowPDFDocument): a sound note's record. The engine reads
 * the recorder's samples (readSamples) until the recording stops and stores them in the document
 * as a sound stream (/Type /Sound, 16-bit signed big-endian samples at the rate given), whose
 * object number it answers.
 */
package com.quatetix.stubs;

import android.media.AudioRecord;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.ui.AudioRecorder;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@Implements(AudioRecorder.class)
public class ShadowAudioRecorder {
    /** Error code: the record could not be stored. */
    public static final int ERR_STORE = -1030;
    static final COSName SOUND = COSName.getPDFName("Sound");

    @RealObject
    private AudioRecorder recorder;

    @Implementation
    protected int storeRecord(PDFDocument doc, int sampleRate, boolean asIs) {
        AudioRecord record = ReflectionHelpers.getField(recorder, "mRecord");
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        short[] buffer = new short[1024];
        while (true) {
            boolean recording = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
            int read = ReflectionHelpers.callInstanceMethod(recorder, "readSamples", ClassParameter.from(short[].class, buffer),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, buffer.length));
            for (int i = 0; i < read; i++) {
                samples.write(buffer[i] >> 8);
                samples.write(buffer[i]);
            }
            if (read <= 0 && !recording)
                break;
            if (read <= 0)
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
        }
        ShadowPDFDocument document = Shadow.extract(doc);
        COSStream stream = document.pdf.getDocument().createCOSStream();
        stream.setItem(COSName.TYPE, SOUND);
        stream.setInt(COSName.R, sampleRate);
        stream.setInt(COSName.C, 1);
        stream.setInt(COSName.B, 16);
        stream.setName(COSName.E, "Signed");
        try (OutputStream out = stream.createOutputStream()) {
            samples.writeTo(out);
        } catch (IOException e) {
            return ERR_STORE;
        }
        return PdfBoxObjects.of(document.pdf).number(stream);
    }
}
