/*
 * Adds a stamp annotation built from a stored content profile. onSingleTapConfirmed records a tap
 * point in page user space. addStamp then sizes the profile's content in the page's units and
 * centres it on that point, or on the editor's centre when no tap is stored. It shifts the result
 * into the crop box and creates a stamp whose appearance is the content serialized into the
 * document. Afterwards it closes the editor and clears the stored tap.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.util.Log;
import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.persistence.PDFContentProfile;
import com.fenlerel.pdf.ui.PDFView;

public class NewStampEditor extends AnnotationEditorView
{
    private static final String TAG = "NewStampEditor";
    /**
     * Tap point in page user space set by onSingleTapConfirmed; null makes addStamp use the
     * editor's centre.
     */
    protected PDFPoint mTapPt;
    /**
     * Picks the stamp name that addStamp writes.
     */
    protected ContentConstants.ContentProfileType mType = ContentConstants.ContentProfileType.SIGNATURE;

    /**
     * @param view The PDFView that contains the editor.
     */
    public NewStampEditor(PDFView view)
    {
        super(view);
    }

    public void addStamp(PDFContentProfile profile) throws PDFError
    {
        PDFPoint tapPt = mTapPt;
        if (null == tapPt) {
            int[] loc = getLocationInPdfView();
            final int x1 = loc[0];
            final int y1 = loc[1];
            // Falls back to the editor's centre, shifted by its location in the PDF view; if no
            // page is selected and none lies there, no stamp is added.
            final float x = getWidth() / 2 - x1;
            final float y = getHeight() / 2 - y1;
            if (getPage() == null) {
                if (!setPage(x, y))
                    return;
            }
            tapPt = new PDFPoint(x, y);
            page.deviceToUserPoint(tapPt);
        }

        ContentPage cPage = ContentPage.create(profile, null);
        final float contentUnit = cPage.getUserUnit();
        final float contentRotation = cPage.getRotation();
        final PDFPoint contentBBInPage_ll = new PDFPoint();
        final PDFPoint contentBBInPage_UR = new PDFPoint();
        cPage.getContent().getBoundingBoxPoints(contentBBInPage_ll, contentBBInPage_UR);

        final PDFPoint pageBB_ll = new PDFPoint();
        final PDFPoint pageBB_UR = new PDFPoint();
        page.page().getCropBox(pageBB_ll, pageBB_UR);
        final float pageUnit = page.page().getUserUnit();
        int pageRotation = page.page().getRotation();

        final float contentWidthInPage = contentBBInPage_UR.x - contentBBInPage_ll.x;
        final float contentHeightInPage = contentBBInPage_UR.y - contentBBInPage_ll.y;
        PDFObjectIdentifier pageRef = new PDFObjectIdentifier();
        // Writes the content into the document at its own bounding-box size, with the page
        // rotation negated and FIT_FILL, and stores the new object's reference in pageRef for use
        // as the appearance stream.
        cPage.serialize(
                contentWidthInPage,
                contentHeightInPage,
                -page.page().getRotation(), //inverse rotation
                ContentConstants.ContentFitType.FIT_FILL,
                getPDFView().getDocument(),
                pageRef
        );

        // Converts the content size to page user units: content unit 1 and page unit 2 give a
        // scale of 0.5, so 200 by 100 becomes 100 by 50. A zero width or height first falls back
        // to 100 divided by the content unit.
        final float scale = contentUnit / pageUnit;
        //compute width in page's user space
        float w = contentWidthInPage;
        float h = contentHeightInPage;
        if (0 == w) w = 100.0f / contentUnit;
        if (0 == h) h = 100.0f / contentUnit;
        w *= scale;
        h *= scale;

        // A rotation difference that isn't a multiple of 180, such as a page at 90 and content at
        // 0, swaps width and height.
        if ((pageRotation - contentRotation) % 180  != 0) {
            float tmp = h;
            h = w;
            w = tmp;
        }
        final float w2 = w / 2;
        final float h2 = h / 2;

        // The rectangle is centred on the tap point, then each axis is shifted back inside the
        // crop box while keeping its full size; the low edge is checked first, so a stamp wider
        // than the box is aligned to its left edge.
        final PDFPoint ll = new PDFPoint(tapPt.x - w2, tapPt.y - h2);
        final PDFPoint ur = new PDFPoint(tapPt.x + w2, tapPt.y + h2);

        //clip when outside the crop box
        if (ll.x < pageBB_ll.x) {
            ll.x = pageBB_ll.x;
            ur.x = pageBB_ll.x + w;
        }
        else if (ur.x > pageBB_UR.x) {
            ur.x = pageBB_UR.x;
            ll.x = pageBB_UR.x - w;
        }

        if (ll.y < pageBB_ll.y) {
            ll.y = pageBB_ll.y;
            ur.y = pageBB_ll.y + h;
        }
        else if (ur.y > pageBB_UR.y) {
            ur.y = pageBB_UR.y;
            ll.y = pageBB_UR.y - h;
        }

        Log.d(TAG, "Stamp annotation content bounding box: ll=" + contentBBInPage_ll + ", UR="
                + contentBBInPage_UR);
        Log.d(TAG, "Stamp annotation, page crop box: ll=" + pageBB_ll + ", UR=" + pageBB_UR);
        Log.d(TAG, "Creating stamp annotation at ll=" + ll + ", UR=" + ur);
        StampAnnotation sA =
                (StampAnnotation) page.page().addAnnotation(StampAnnotation.class, ll, ur);
        // Uses the object serialized above as the stamp's appearance.
        sA.setAppearanceStream(pageRef.getObject(), pageRef.getGeneration());
        sA.setStampName(mType.getDefaultStampName());
        addAnnotation(sA);

        // Closes the editor, passing true, and clears the tap so the next addStamp without a tap
        // centres again.
        getPDFView().closeAnnotationEditor(true);
        mTapPt = null;
    }

    /**
     * Selects the page under the tap and stores the tap point; the stamp is placed later by addStamp.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) throws PDFError
    {
        int[] loc = getLocationInPdfView();
        final int x1 = loc[0];
        final int y1 = loc[1];
        // Tap coordinates are shifted by the editor's location in the PDF view before conversion,
        // as in addStamp's fallback.
        final float x = e.getX() - x1;
        final float y = e.getY() - y1;
        if (getPage() == null) {
            if (!setPage(x, y))
                return false;
        }
        PDFPoint tapPt = new PDFPoint(x, y);
        page.deviceToUserPoint(tapPt);
        mTapPt = tapPt;
        return true;
    }

    @Override
    protected boolean disallowInterceptTouchEvent(MotionEvent ev)
    {
        // Never asks the parent to stop intercepting touches.
        return false;
    }
}
