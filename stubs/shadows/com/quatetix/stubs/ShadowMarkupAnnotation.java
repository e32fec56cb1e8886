/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a markup annotation's opacity (0-255 here,
 * 0-1 in the file), title and subject.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.annotation.MarkupAnnotation;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MarkupAnnotation.class)
public class ShadowMarkupAnnotation extends ShadowAnnotation {
    private PDAnnotationMarkup markup() {
        return (PDAnnotationMarkup) annot;
    }

    @Implementation
    protected int getOpacity() {
        return Math.round(markup().getConstantOpacity() * 255);
    }

    @Implementation
    protected void setOpacity(int opacity) {
        markup().setConstantOpacity(Math.max(0, Math.min(255, opacity)) / 255f);
        rebuildAppearance();
    }

    @Implementation
    protected String getTitle() {
        return markup().getTitlePopup();
    }

    @Implementation
    protected int setTitleNative(String title) {
        markup().setTitlePopup(title);
        return 0;
    }

    @Implementation
    protected String getSubject() {
        return markup().getSubject();
    }

    @Implementation
    protected void setSubject(String subject) {
        markup().setSubject(subject);
    }
}
