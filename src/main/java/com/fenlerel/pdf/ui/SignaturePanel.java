/*
 * Shows a strip with the overall signature status of the document held by the enclosing
 * DocumentActivity, or hides itself. The activity's observer callbacks, attachment to the window
 * and onSignaturesChanged all lead into onDocumentChangedInternal. That method decides whether the
 * panel is visible and passes the status to showContent, which picks the colour, icon and text. A
 * per-document hidden flag, set from the overflow popup's hide item, keeps the panel gone until a
 * different document instance arrives.
 */
package com.fenlerel.pdf.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;

/**
 * Panel showing the signatures status of the document.
 */
public class SignaturePanel extends LinearLayout implements View.OnClickListener, DocumentActivity.Observer {

    /**
     * Last document seen; compared by reference so that the hidden flag is reset only when the
     * instance changes.
     */
    protected PDFDocument mDocument;

    /**
     * Status currently on display, written by setGeneralStatus and read by showContent.
     */
    protected PDFSignatureConstants.SigStatus mGenStatus;
    /**
     * Set by hide(); cleared only when onDocumentChangedInternal receives a different document, so
     * reloads of the same instance keep the panel hidden.
     */
    protected boolean mHidden;

    protected TextView mTextViewStatus;
    protected ImageView mImageViewStatus;

    /**
     * Default popup handler; setOnMenuItemClickListener can replace it, and showSigPopup reads
     * this field each time a popup opens.
     */
    android.widget.PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener = new android.widget.PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.sig_panel_show_signatures) {
                showSignatures();
                return true;
            } else if (item.getItemId() == R.id.sig_panel_hide) {
                hide();
                return true;
            }
            return false;
        }
    };

    public SignaturePanel(Context context) {
        super(context);
    }

    public SignaturePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SignaturePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the child view once and caches it, so the layout must already contain this id when
     * the first status is shown.
     */
    private ImageView getImageViewStatus() {
        if (mImageViewStatus == null) {
            mImageViewStatus = (ImageView) findViewById(R.id.image_view_sig_status);
        }

        return mImageViewStatus;
    }

    private TextView getTextViewStatus() {
        if (mTextViewStatus == null) {
            mTextViewStatus = (TextView) findViewById(R.id.text_sig_status);
        }
        return mTextViewStatus;
    }

    private void setGeneralStatus(PDFSignatureConstants.SigStatus status) {
        mGenStatus = status;
        showContent();
    }

    private void setNoSignatures() {
        setVisibility(GONE);
    }

    /**
     * Makes the panel visible and clickable, then maps mGenStatus to a background colour and icon,
     * with NOT_SIGNED styled like UNKNOWN.
     */
    private void showContent() {
        setVisibility(VISIBLE);
        setOnClickListener(this);

        // These defaults remain for any status no case below matches.
        int backgroundId = R.color.sig_panel_background_unknown;
        int image = R.drawable.sig_status_unknown;
        switch (mGenStatus) {
        case UNKNOWN:
            backgroundId = R.color.sig_panel_background_unknown;
            image = R.drawable.sig_status_unknown;
            break;

        case NOT_SIGNED:
            backgroundId = R.color.sig_panel_background_unknown;
            image = R.drawable.sig_status_unknown;
            break;

        case VERIFIED:
            backgroundId = R.color.sig_panel_background_valid;
            image = R.drawable.sig_status_valid;
            break;

        case INVALID:
            backgroundId = R.color.sig_panel_background_invalid;
            image = R.drawable.sig_status_invalid;
            break;
        }

        setBackgroundColor(getContext().getResources().getColor(backgroundId));

        // The status enum supplies its own long text for the current context.
        getTextViewStatus().setText(mGenStatus.getDisplayStringLong(getContext()));

        getImageViewStatus().setImageResource(image);
    }

    protected DocumentActivity getDocumentActivity() {
        return Utils.getDocumentActivity(getContext());
    }

    /**
     * Hides the panel until the document instance changes, even if later callbacks report
     * signatures.
     */
    public void hide() {
        mHidden = true;
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers for callbacks and then syncs at once with the current document, so the panel
        // is correct without waiting for the first change event.
        DocumentActivity documentActivity = getDocumentActivity();
        if (documentActivity != null) {
            documentActivity.registerObserver(this);
            onDocumentChangedInternal(documentActivity.getFinalDocument());
        }

        View overflowMenu = findViewById(R.id.container_overflow_menu);
        // On API 11 and above, the overflow container opens a popup menu; below that, the
        // container is hidden and a click on the whole panel opens the signature list instead.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            overflowMenu.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSigPopup(v);
                }
            });
        }
        else {
            overflowMenu.setVisibility(GONE);
        }

        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {
        // Only the pre-API-11 path reacts here; on newer versions a panel click does nothing and
        // the popup handles actions.
        if (android.os.Build.VERSION.SDK_INT < 11 && v == this) {
            showSignatures();
        }
    }

    @Override
    public void onContentModeChanged(DocumentActivity.ContentMode newMode, float scrollX, boolean startedScroll) {
    }

    @Override
    protected void onDetachedFromWindow() {
        DocumentActivity documentActivity = getDocumentActivity();
        if (documentActivity != null) {
            documentActivity.unregisterObserver(this);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onDocumentChanged(PDFDocument doc) {
        onDocumentChangedInternal(getDocumentActivity().getFinalDocument());
    }

    /**
     * For example, a document with signatures, VERIFIED status and no revision flag gets the valid
     * colour and icon; after hide() the same instance stays gone, while a new instance resets
     * mHidden and shows again.
     */
    public void onDocumentChangedInternal(PDFDocument newDoc) {
        boolean hasSigs = false;
        PDFSignatureConstants.SigStatus status = PDFSignatureConstants.SigStatus.UNKNOWN;
        boolean isDocRevision = false;

        if (mDocument != newDoc) {
            mDocument = newDoc;
            mHidden = false;
        }

        // A null document leaves hasSigs false, so the panel is hidden.
        if (newDoc != null) {
            hasSigs = newDoc.hasSignatures();
            status = newDoc.getSignaturesStatus();
            isDocRevision = newDoc.isDocRevision();
        }

        // Revisions are never shown, even when they carry signatures.
        if (hasSigs && !isDocRevision && !mHidden) {
            setGeneralStatus(status);
        } else {
            setNoSignatures();
        }
    }

    @Override
    public void onAnnotationsChanged(int page) {
    }

    @Override
    public void onDocumentReloaded() {
        onDocumentChangedInternal(getDocumentActivity().getFinalDocument());
    }

    /**
     * Null-checked here, unlike onDocumentChanged and onDocumentReloaded.
     */
    public void onSignaturesChanged() {
        DocumentActivity docActivity = getDocumentActivity();
        if (docActivity != null) {
            onDocumentChangedInternal(docActivity.getFinalDocument());
        }
    }

    public void setOnMenuItemClickListener(android.widget.PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @TargetApi(11)
    protected void showSigPopup(View view) {
        final android.widget.PopupMenu popup = new android.widget.PopupMenu(getContext(), view);
        android.view.MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pdf_sig_panel_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(mOnMenuItemClickListener);
        popup.show();
    }

    /**
     * Needs the activity found from the context to be an AppCompatActivity, because its support
     * fragment manager hosts the list dialog.
     */
    protected void showSignatures() {
        Activity activity = Utils.scanForActivity(getContext());
        SignaturesListFragment dialog = new SignaturesListFragment();
        dialog.show(((android.support.v7.app.AppCompatActivity)activity).getSupportFragmentManager(), "SIGNATURES_LIST_DIALOG");
    }
}
