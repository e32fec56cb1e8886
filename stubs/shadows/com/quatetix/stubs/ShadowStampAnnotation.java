/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a stamp shows the form the content page
 * was written to (its normal appearance) and bears the stamp's name.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.annotation.StampAnnotation;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StampAnnotation.class)
public class ShadowStampAnnotation extends ShadowMarkupAnnotation {
    /** Error code: no stream of that number. */
    public static final int ERR_NO_OBJECT = -1010;

    @Implementation
    protected int setAppearanceStreamNative(int object, int generation) {
        COSBase stream = objects.object(object);
        if (!(stream instanceof COSStream))
            return ERR_NO_OBJECT;
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(new PDAppearanceStream((COSStream) stream));
        annot.setAppearance(appearance);
        return 0;
    }

    @Implementation
    protected int setStampNameNative(String name) {
        annot.getCOSObject().setName(COSName.NAME, name);
        return 0;
    }
}
