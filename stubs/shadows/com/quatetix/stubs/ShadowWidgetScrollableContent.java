/*
 * Part of the PDF engine stand-in (see ShadowWidgetAnnotation): a combo box's drop-down list, its
 * options one under the other (a line of ShadowWidgetAnnotation.LINE_HEIGHT font sizes each), as
 * wide as the field; the part shown and its scroll are kept here, in page units.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.WidgetScrollableContent;

import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(WidgetScrollableContent.class)
public class ShadowWidgetScrollableContent {
    @RealObject
    private WidgetScrollableContent real;
    private float visibleWidth, visibleHeight, scrollX, scrollY;

    private ShadowWidgetAnnotation widget() {
        return Shadow.extract(real.getOwner());
    }

    float lineHeight() {
        return ShadowWidgetAnnotation.LINE_HEIGHT * widget().getFontSize();
    }

    int options() {
        return ((PDChoice) widget().field()).getOptionsDisplayValues().size();
    }

    @Implementation
    protected float getContentWidth() {
        PDFRect box = new PDFRect();
        widget().getContentBoxNative(box);
        return box.width();
    }

    @Implementation
    protected float getContentHeight() {
        return options() * lineHeight();
    }

    @Implementation
    protected float getVisibleWidth() {
        return visibleWidth;
    }

    @Implementation
    protected float getVisibleHeight() {
        return visibleHeight;
    }

    @Implementation
    protected void setVisibleWidth(float w) {
        visibleWidth = w;
    }

    @Implementation
    protected void setVisibleHeight(float h) {
        visibleHeight = h;
    }

    @Implementation
    protected float getScrollX() {
        return scrollX;
    }

    @Implementation
    protected float getScrollY() {
        return scrollY;
    }

    @Implementation
    protected void setScrollX(float x) {
        scrollX = x;
    }

    @Implementation
    protected void setScrollY(float y) {
        scrollY = y;
    }

    /** Scrolls the least that shows the option. */
    @Implementation
    protected void showChoiceOption(int itemIdx) {
        float top = itemIdx * lineHeight();
        if (top < scrollY)
            scrollY = top;
        else if (top + lineHeight() > scrollY + visibleHeight)
            scrollY = Math.max(0, top + lineHeight() - visibleHeight);
    }

    @Implementation
    protected void showFirstSelectedChoice() {
        int first = widget().getFirstSelectedChoice();
        if (first >= 0)
            showChoiceOption(first);
    }
}
