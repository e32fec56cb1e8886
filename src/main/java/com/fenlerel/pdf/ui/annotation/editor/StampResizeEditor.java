/*
 * Places a stamp's content into the edited stamp annotation, using the keep-aspect resize handle
 * from its parent class. setStamp turns the content into a form XObject turned against the page
 * rotation and gives it a default size in page units. It then sets the annotation's box from its
 * current lower-left corner, its appearance stream and its stamp name, and refreshes the editor.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.persistence.PDFContentProfile;
import com.fenlerel.pdf.ui.PDFView;

/**
 * {@link AnnotationEditorView} implementation that sets the content of stamp annotations and resizes them
 */

public class StampResizeEditor extends SquareResizeKeepAspectEditor {
    private static final String TAG = "StampResizeEditor";
    /**
     * Supplies the stamp name written by setStamp; it defaults to the signature type.
     */
    protected ContentConstants.ContentProfileType mType = ContentConstants.ContentProfileType.SIGNATURE;

    public StampResizeEditor(PDFView container) {
        super(container);
    }

    public void setStamp(PDFContentProfile contentProfile) {
        // Does nothing when no annotation is being edited; the ContentPage overload reads
        // editedAnnotation and page without checking them.
        if(editedAnnotation != null) {
            setStamp(ContentPage.create(contentProfile, null));
        }
    }

    public void setStamp(ContentPage stamp) {
        int pageRotation = page.page().getRotation();
        StampAnnotation stampAnnotation = (StampAnnotation) editedAnnotation.getAnnotation();
        PDFRect size = stamp.getContent().getBoundingBox();
        PDFObjectIdentifier formXobject = new PDFObjectIdentifier();
        // Serializing with the negated page rotation cancels the page's rotation, so the stamp
        // appears upright.
        stamp.serialize(size.width(), size.height(), -pageRotation, ContentConstants.ContentFitType.FIT_CENTER, getPDFView().getDocument(), formXobject);

        // default stamp width and maximum stamp height, in page units
        double scale = 209.736 / page.getUserUnit();
        double maxSize = 147.384 / page.getUserUnit();

        scale /= size.width();

        // With user unit 1 and content 100 by 100, scale is 2.09736 and the height would be
        // 209.736, which exceeds 147.384, so scale becomes 1.47384 and the box is 147.384 square.
        if (size.height() * scale > maxSize) {
            scale = maxSize / size.height();
        }

        PDFRect boundingBox = stampAnnotation.getBoundingBox(0);
        // The current lower-left corner is kept as the anchor, and the box grows up and to the
        // right by the scaled content size.
        PDFPoint startPt = new PDFPoint(boundingBox.left(), boundingBox.bottom());
        PDFPoint endPt = new PDFPoint(startPt);
        endPt.x += (float) (scale * size.width());
        endPt.y += (float) (scale * size.height());

        stampAnnotation.setBoundingBox(0, startPt, endPt);
        stampAnnotation.setAppearanceStream(formXobject.getObject(), formXobject.getGeneration());
        stampAnnotation.setStampName(mType.getDefaultStampName());
        refreshEdittedAnnotation();
    }
}
