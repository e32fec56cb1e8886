/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a sound annotation plays the sound stream
 * it names (/Sound), a stream of the document such as a stored record.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.annotation.SoundAnnotation;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoundAnnotation.class)
public class ShadowSoundAnnotation extends ShadowMarkupAnnotation {
    private static final COSName SOUND = COSName.getPDFName("Sound");

    @Implementation
    protected int setStream(int object, int generation) {
        COSBase stream = objects.object(object);
        if (!(stream instanceof COSStream))
            return ShadowStampAnnotation.ERR_NO_OBJECT;
        annot.getCOSObject().setItem(SOUND, stream);
        rebuildAppearance();
        return 0;
    }

    @Implementation
    protected int getStreamObject() {
        COSBase stream = annot.getCOSObject().getDictionaryObject(SOUND);
        return stream != null ? objects.number(stream) : 0;
    }

    @Implementation
    protected int getStreamGeneration() {
        return 0;
    }
}
