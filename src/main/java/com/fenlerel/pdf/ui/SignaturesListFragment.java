/*
 * Shows every signature of the activity's final document as a list inside a dialog, and lets the
 * user check them all in the background. reloadContent builds one map per signature in signature
 * cache order, and SignatureListBinder turns each map value into icons and text. A tap on a row
 * opens a details fragment. The per-row menu, built by prepareSigItemMenu, can open the covered
 * revision, jump to the signature field, or show details. The validate button posts a
 * VerifySignaturesRequest; while it runs, mProcessing holds back reloads from lifecycle and
 * observer callbacks, and the request reloads the list itself when it finishes.
 */
package com.fenlerel.pdf.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFCertificateStoreImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFTimeStamp;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is the signatures list.
 */
public class SignaturesListFragment extends DialogFragment implements DocumentActivity.Observer, AdapterView.OnItemClickListener
{
  /**
   * Keys of each row map. reloadContent pairs them by index with the view ids in its "to" array,
   * so changing the order of one array without the other binds data to the wrong view.
   */
  private static final String COLUMN_SIG_REVISION    = "Revision";
  private static final String COLUMN_SIG_STATUS      = "Status";
  private static final String COLUMN_SIG_TIME        = "Time";
  private static final String COLUMN_SIG_TYPE_ICON   = "TypeIcon";
  private static final String COLUMN_SIG_TIMESTAMP   = "Timestamp";
  private static final String COLUMN_SIG_TYPE        = "Type";
  private static final String COLUMN_SIG_SIGNER_NAME = "SignerName";
  private static final String COLUMN_SIG_FIELD       = "Field";
  private static final String COLUMN_SIG_PAGE        = "Page";

  /**
   * mDocument is the document the activity currently shows, which may be an older revision; it
   * supplies page labels and is searched for fields in prepareSigItemMenu. mFinalDocument is the
   * document whose signatures are listed and checked.
   */
  private PDFDocument mDocument      = null;
  private PDFDocument mFinalDocument = null;

  private ListView                mListView         = null;
  private SimpleAdapterCustom     mAdapter          = null;
  private Button                  mValidateSigBtn   = null;
  /**
   * The verification request in flight, or null; onRequestFinished sets it back to null.
   */
  private VerifySignaturesRequest mVerifySigTask;
  /**
   * True from the construction of a VerifySignaturesRequest until its onRequestFinished; while
   * set, reloads and new verifications are skipped.
   */
  private boolean                 mProcessing       = false;

  /**
   * A container for the signature and revision number, used to contain a com.fenlerel.pdf.signatures.PDFSignature and the revision number that the signature covers.
   */
  class Revision
  {
    /**
     * revNum is the 1-based position of the signature in cache order, as counted in reloadContent.
     */
    public PDFSignature signature;
    public int          revNum;

    public Revision(PDFSignature sig, int num)
    {
      signature = sig;
      revNum = num;
    }
  }

  /**
   * Show alert popup to confirm the validate signatures file operation.
   */
  private void confirmVerifyAllSignatures()
  {
    // Only the positive button starts verification; the negative button has no listener and just
    // closes the dialog.
    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
    confirmDialog.setIcon(android.R.drawable.ic_dialog_alert);
    confirmDialog.setTitle(R.string.pdf_title_signatures_confirm_validate);
    confirmDialog.setMessage(R.string.pdf_msg_sig_confirm_validate);
    confirmDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        verifyAllSignatures();
      }
    });
    confirmDialog.setNegativeButton(android.R.string.no, null);
    confirmDialog.show();
  }

  /**
   * The binder tells columns apart by view id, not by key, so every key except the revision key
   * holds the signature itself. item must be a PDFSignature, or the cast below throws
   * ClassCastException.
   */
  private HashMap<String, Object> loadSigContent(int revNum, Object item)
  {
    HashMap<String, Object> content = new HashMap<String, Object>();
    Revision rev = new Revision((PDFSignature) item, revNum);
    content.put(COLUMN_SIG_TYPE_ICON, item);
    content.put(COLUMN_SIG_TIMESTAMP, item);
    content.put(COLUMN_SIG_STATUS, item);
    content.put(COLUMN_SIG_REVISION, rev);

    content.put(COLUMN_SIG_TIME, item);

    content.put(COLUMN_SIG_TYPE, item);

    content.put(COLUMN_SIG_SIGNER_NAME, item);

    content.put(COLUMN_SIG_FIELD, item);

    content.put(COLUMN_SIG_PAGE, item);

    return content;
  }

  /**
   * Cancel signatures verification operation.
   */
  protected void cancelSigVerify()
  {
    // With no verification running this does nothing.
    if (mVerifySigTask != null)
      mVerifySigTask.cancel();
  }

  DocumentActivity getDocumentActivity()
  {
    return Utils.getDocumentActivity(getActivity());
  }

  /**
   * Returns the Revision stored under the revision key of the row map, or null when the adapter
   * item is not a HashMap.
   */
  protected Revision getRevision(int position)
  {
    Object item = mAdapter.getItem(position);
    if (item instanceof HashMap)
      return (Revision) ((HashMap<?, ?>) item).get(COLUMN_SIG_REVISION);

    return null;
  }

  /*(non-Javadoc)
   * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Skipped during verification because onRequestFinished reloads once the request completes.
    if (!mProcessing)
      reloadContent();
  }

  /**
   * Load signatures content.
   */
  private void reloadContent()
  {
    // from[i] is bound to to[i]; both arrays must keep the same length and order.
    String[] from = {COLUMN_SIG_TYPE_ICON, COLUMN_SIG_TIMESTAMP, COLUMN_SIG_STATUS, COLUMN_SIG_REVISION, COLUMN_SIG_TIME, COLUMN_SIG_TYPE, COLUMN_SIG_SIGNER_NAME, COLUMN_SIG_FIELD, COLUMN_SIG_PAGE};
    int[] to = {R.id.image_view_sig_type, R.id.image_view_sig_timestamp, R.id.image_view_sig_status, R.id.text_sig_revision_num, R.id.text_sig_time, R.id.text_sig_type, R.id.text_sig_signer_name, R.id.text_sig_field_name, R.id.text_sig_page_num};
    Vector<HashMap<String, Object>> data = new Vector<HashMap<String, Object>>();

    if (mFinalDocument != null && mFinalDocument.hasSignatures())
    {
      try
      {
        // Numbering starts at 1: the first signature returned by findNext(null) becomes revision
        // 1, the next one revision 2, and so on.
        int revNum = 0;
        PDFSignatureCache sigCache = mFinalDocument.getSignatureCache();
        PDFSignature sig = sigCache.findNext(null);
        // findNext(null) yields the first signature, and each call returns the one after its
        // argument; the loop stops at null.
        for (; sig != null; sig = sigCache.findNext(sig))
        {
          ++revNum;
          data.add(loadSigContent(revNum, sig));
        }
      }
      catch (PDFError error)
      {
        // Rows added before the error are kept and still shown.
        PDFTrace.e("Error loading signature list", error);
        Utils.showError(getActivity(), error);
      }

      // The panel is notified whether or not loading threw, but only when the final document has
      // signatures.
      SignaturePanel panel = getDocumentActivity().getSignaturePanel();
      if (panel != null)
        panel.onSignaturesChanged();
    }

    // A fresh adapter replaces the previous one on each reload, so positions passed to getRevision
    // always refer to the current rows.
    mAdapter = new SimpleAdapterCustom(getActivity(),
        data,
        R.layout.pdf_signatures_list_item,
        from,
        to);
    mAdapter.setViewBinder(new SignatureListBinder());

    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);

    // Below API 11 the overflow button is hidden by SimpleAdapterCustom, so a long-press context
    // menu takes its place.
    if (android.os.Build.VERSION.SDK_INT < 11)
      registerForContextMenu(mListView);

    // Validation is enabled only when at least one row loaded; for example, an error before the
    // first signature leaves the button disabled.
    mValidateSigBtn.setEnabled(data.size() != 0);

  }

  /**
   * Start the verification of all signatures in the final document.
   */
  private void verifyAllSignatures()
  {
    // The mProcessing check keeps a second request from starting while one is running.
    if (mFinalDocument != null && !mProcessing)
    {
      try
      {
        // The request constructor already sets the processing state and shows the progress dialog,
        // so both are in place before the request is posted.
        mVerifySigTask = new VerifySignaturesRequest(mFinalDocument);
        RequestQueue.post(mVerifySigTask);
      }
      catch (PDFError error)
      {
        PDFTrace.e("Error creating VerifySignaturesRequest", error);
        Utils.showError(getActivity(), error);
      }
    }
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
   */
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // If no document activity is found, the document fields keep their previous values and no
    // observer is registered.
    DocumentActivity docActivity = Utils.getDocumentActivity(activity);
    if (docActivity != null)
    {
      mFinalDocument = docActivity.getFinalDocument();
      mDocument = docActivity.getDocument();
      // Undone in onDetach.
      docActivity.registerObserver(this);
    }
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (v == mListView)
    {
      MenuInflater menuInflater = getActivity().getMenuInflater();
      // Stays -1 when the menu info carries no adapter position.
      int pos = -1;
      if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

      prepareSigItemMenu(menu, menuInflater, pos);
    }
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog result = super.onCreateDialog(savedInstanceState);
    result.setTitle(R.string.pdf_title_signatures);

    return result;
  }

  /**
   * Public and non-final, so a subclass can supply its own details fragment to
   * showSignatureDetails.
   */
  public SignatureDetailsFragment onCreateSignatureDetailsFragment()
  {
    return new SignatureDetailsFragment();
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.pdf_signatures_list_fragment, container, false);

    mValidateSigBtn = (Button) view.findViewById(R.id.btn_validate_signatures);
    mValidateSigBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The OS version check comes before the confirmation, so users on unsupported versions see
        // the error and are never asked to confirm.
        boolean allowSigCheck = PDFCertificateStoreImpl.hasRequiredOsVersion();
        if (allowSigCheck)
          confirmVerifyAllSignatures();
        else
          // on older android versions we do not support validating signatures
          Utils.showError(getActivity(), R.string.pdf_sig_err_android_version);
      }
    });

    mListView = (ListView) view.findViewById(android.R.id.list);
    // The empty view is shown while the adapter has no rows.
    mListView.setEmptyView(view.findViewById(R.id.list_empty));

    return view;
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onDestroyView()
   */
  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // The observer callbacks test mListView for null, so clearing it stops them from reloading
    // into a destroyed view.
    mListView = null;
    mValidateSigBtn = null;
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onDetach()
   */
  @Override
  public void onDetach()
  {
    // Pairs with registerObserver in onAttach.
    getDocumentActivity().unregisterObserver(this);
    super.onDetach();
  }

  /**
   * No part of the list depends on annotation or content mode changes.
   */
  @Override
  public void onAnnotationsChanged(int pageIndex)
  {
  }

  @Override
  public void onContentModeChanged(DocumentActivity.ContentMode mode, float newRatio, boolean animate)
  {
  }

  /**
   * Get notified about document changes. The list will be updated.
   */
  @Override
  public void onDocumentChanged(PDFDocument newDoc)
  {
    // mDocument is always updated, but the list reloads only when the final document object itself
    // changed, no verification is running, and a view exists.
    mDocument = newDoc;

    PDFDocument finalDoc = getDocumentActivity().getFinalDocument();
    if (mFinalDocument != finalDoc)
    {
      mFinalDocument = finalDoc;
      if (!mProcessing && mListView != null)
        reloadContent();
    }
  }

  @Override
  public void onDocumentReloaded()
  {
    if (!mProcessing && mListView != null)
      reloadContent();
  }

  /**
   * Jump on the first annotation associated with the clicked item.
   */
  public void onGoToPage(int pageIndex, PDFObjectIdentifier annotationReference, boolean bSelect)
  {
    // Navigation is left to the activity. The dialog is then cancelled; getDialog is null when the
    // fragment is not shown as a dialog.
    getDocumentActivity().onGoToPage(pageIndex, annotationReference, bSelect);

    if (getDialog() != null)
      getDialog().cancel();
  }

  /*(non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Details are identified by revision number and the signature data hash.
    Revision rev = getRevision(position);

    if (rev != null)
    {
      try
      {
        byte[] sigHash = rev.signature.getSignatureDataHash();
        showSignatureDetails(rev.revNum, sigHash);
      }
      catch (PDFError error)
      {
        PDFTrace.e("Error getting signature data hash", error);
        Utils.showError(getActivity(), error);
      }
    }
  }

  /**
   * Show the document as it was at the time of saving the specified revision.
   */
  public void openDocumentRevision(int revNum, long endOffset)
  {
    // endOffset is the signed content size of the chosen signature, which marks the end of that
    // revision.
    getDocumentActivity().openDocumentRevision(revNum, endOffset);

    if (getDialog() != null)
      getDialog().cancel();
  }

  /**
   * Prepare the popup menu to be displayed for the signature item at the specified position
   */
  void prepareSigItemMenu(Menu menu, MenuInflater menuInflater, int pos)
  {
    // Shared by the context menu (below API 11) and the popup menu. pos must be a valid row,
    // because rev is used without a null check.
    menuInflater.inflate(R.menu.pdf_sig_item_popup, menu);

    final Revision rev = getRevision(pos);
    // The byte length covered by this signature; it is used both as the revision's end and to
    // match signatures across documents.
    final long endOffset = rev.signature.getSignedContentSize();

    boolean visible = false;
    int page = -1;
    PDFObjectIdentifier annotObjId = null;

    // The field can be located only if the displayed document is not a revision, or is a revision
    // that already contains this signature. For example, a revision ending at 5000 against a
    // signature covering 8000 bytes is skipped, and the go-to item is hidden.
    if (mDocument != null && (!mDocument.isDocRevision() || mDocument.getEndOffset() >= endOffset))
    {
      PDFSignature sig = null;
      // A revision has its own signature objects, so the one matching this signature is found by
      // equal signed content size; if none matches, the loop ends with sig null.
      if (mDocument.isDocRevision())
      {
        try
        {
          PDFSignatureCache sigCache = mDocument.getSignatureCache();
          for (sig = sigCache.findNext(null); sig != null; sig = sigCache.findNext(sig))
          {
            if (sig.getSignedContentSize() == endOffset)
              break;
          }
        }
        catch (PDFError error)
        {
          PDFTrace.e("Error getting signature cache", error);
          // A failed lookup leaves no signature, which hides the go-to item.
          sig = null;
        }
      }
      else
        sig = rev.signature;

      if (sig != null)
      {
        WidgetAnnotation[] annots = null;
        try
        {
          PDFFormField parentField = sig.getParentFormField();
          if (parentField != null)
            annots = parentField.getAnnotations();
        }
        catch (PDFError error)
        {
          PDFTrace.e("Error getting signature field name", error);
        }

        if (annots != null)
        {
          // The first visible widget decides the target page and annotation; hidden widgets are
          // ignored.
          for (WidgetAnnotation annot : annots)
          {
            if (annot.isVisible())
            {
              visible = true;
              page = annot.getPage();
              annotObjId = annot.getId();
              break;
            }
          }
        }
      }
    }

    // Without a visible widget the go-to item is hidden rather than disabled.
    if (!visible)
    {
      MenuItem item = menu.findItem(R.id.sig_item_goto_field);
      item.setVisible(false);
    }

    // Final copies so the listener below can capture them.
    final boolean finalVisible = visible;
    final int finalPage = page;
    final PDFObjectIdentifier finalAnnotObjId = annotObjId;

    // One listener is shared by all items and dispatches on the item id; unknown ids return false
    // so other handlers can process them.
    for (int i = 0; i < menu.size(); ++i)
    {
      MenuItem item = menu.getItem(i);
      item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
      {
        @Override
        public boolean onMenuItemClick(MenuItem menu)
        {
          int id = menu.getItemId();
          if (id == R.id.sig_item_open_revision)
          {
            openDocumentRevision(rev.revNum, endOffset);
          }
          else if (id == R.id.sig_item_goto_field)
          {
            if (finalVisible)
              onGoToPage(finalPage, finalAnnotObjId, true);
          }
          else if (id == R.id.sig_item_show_details)
          {
            try
            {
              byte[] sigHash = rev.signature.getSignatureDataHash();
              showSignatureDetails(rev.revNum, sigHash);
            }
            catch (PDFError error)
            {
              PDFTrace.e("Error getting signature data hash", error);
              Utils.showError(getActivity(), error);
            }
          }
          else
            return false;

          return true;
        }
      });
    }
  }

  /**
   * Block this fragment user actions while background operations are running.
   */
  protected void setProcessingState(boolean processing)
  {
    // Only records the flag; the lifecycle callbacks, observer callbacks and verifyAllSignatures
    // read it.
    mProcessing = processing;
  }

  /**
   * Show the popup menu for the signature list item at the specified position
   */
  @TargetApi(11)
  protected void showSigPopup(View v, int pos)
  {
    // The popup is anchored to the tapped overflow view.
    PopupMenu menu = new PopupMenu(getActivity(), v);
    MenuInflater menuInflater = menu.getMenuInflater();
    prepareSigItemMenu(menu.getMenu(), menuInflater, pos);

    menu.show();
  }

  /**
   * The tag lets the fragment manager identify the details dialog.
   */
  protected void showSignatureDetails(int revNum, byte[] dataHash)
  {
    SignatureDetailsFragment detailsFragment = onCreateSignatureDetailsFragment();
    detailsFragment.setArguments(revNum, dataHash);
    detailsFragment.show(getActivity().getSupportFragmentManager(), "SIGNATURE_DETAILS_FRAGMENT");
  }

  /**
   * Each branch sets its view itself and returns true; returning false for other ids lets
   * SimpleAdapter apply its default binding.
   */
  class SignatureListBinder implements SimpleAdapter.ViewBinder
  {
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation)
    {
      int id = view.getId();
      if (id == R.id.image_view_sig_type)
      {
        PDFSignature sig = (PDFSignature) data;
        // Starts at the unknown icon so any type the switch does not list still gets an image.
        int resId = R.drawable.sig_status_unknown;
        switch (sig.getType())
        {
        case UNKNOWN:
          resId = R.drawable.sig_status_unknown;
          break;
        case CERTIFICATION:
          resId = R.drawable.sig_type_certify;
          break;
        case APPROVAL:
          resId = R.drawable.sig_type_sign;
          break;
        case TIME_STAMP:
          resId = R.drawable.sig_type_timestamp;
          break;
        case USAGE_RIGHTS:
          resId = R.drawable.sig_type_usage;
          break;
        }
        ((ImageView) view).setImageResource(resId);
        return true;
      }
      else if (id == R.id.image_view_sig_timestamp)
      {
        PDFSignature sig = (PDFSignature) data;
        PDFTimeStamp ts = null;
        try
        {
          ts = sig.getSigningTimeStamp();
        }
        catch (PDFError e)
        {
          PDFTrace.e("Error obtaining the signature timestamp", e);
        }
        // The extra timestamp icon appears only when a non-timestamp signature carries a signing
        // timestamp, since a timestamp signature already shows it as its type. If reading the
        // timestamp fails, ts stays null and the image is cleared, which also resets recycled
        // rows.
        if (ts != null && sig.getType() != PDFSignatureConstants.SigType.TIME_STAMP)
        {
          ((ImageView) view).setImageResource(R.drawable.sig_type_timestamp);
        }
        else
        {
          ((ImageView) view).setImageDrawable(null);
        }
        return true;
      }
      else if (id == R.id.image_view_sig_status)
      {
        PDFSignature sig = (PDFSignature) data;
        // NOT_SIGNED shares the unknown icon.
        int resId = R.drawable.sig_status_unknown;
        switch (sig.getStatus())
        {
        case UNKNOWN:
          resId = R.drawable.sig_status_unknown;
          break;
        case NOT_SIGNED:
          resId = R.drawable.sig_status_unknown;
          break;
        case VERIFIED:
          resId = R.drawable.sig_status_valid;
          break;
        case INVALID:
          resId = R.drawable.sig_status_invalid;
          break;
        }
        ((ImageView) view).setImageResource(resId);
        return true;
      }
      else if (id == R.id.text_sig_revision_num)
      {
        final Revision rev = (Revision) data;
        // The click listener is set again on every bind because a recycled row view would
        // otherwise keep the previous row's revision.
        String textRev = String.format(getActivity().getResources().getString(R.string.pdf_text_sig_revision), rev.revNum);
        ((TextView) view).setText(textRev);
        view.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            openDocumentRevision(rev.revNum, rev.signature.getSignedContentSize());
          }
        });
        return true;
      }
      else if (id == R.id.text_sig_time)
      {
        PDFSignature sig = (PDFSignature) data;
        // The "from" label is a sibling, found through the parent, and is hidden when there is no
        // time to show.
        View fromView = null;
        ViewParent parent = view.getParent();
        if (parent instanceof View)
          fromView = ((View) parent).findViewById(R.id.text_sig_from);

        Date date = null;
        try
        {
          // The timestamp's signing time takes priority, then the signature's own signing time. An
          // error leaves date null, which gives empty text.
          PDFTimeStamp ts = sig.getSigningTimeStamp();
          if (ts != null)
            date = ts.getSigningTime();
          if (date == null)
            date = sig.getSigningTime();
        }
        catch (PDFError e)
        {
          PDFTrace.e("Error obtaining the signature timestamp", e);
        }

        if (date != null)
        {
          ((TextView) view).setText(Utils.formatDateTime(getActivity(), date, Utils.TimeFormatStyle.SHORT));
          if (fromView != null)
            fromView.setVisibility(View.VISIBLE);
        }
        else
        {
          ((TextView) view).setText("");
          if (fromView != null)
            fromView.setVisibility(View.GONE);
        }
        return true;
      }
      else if (id == R.id.text_sig_type)
      {
        PDFSignature sig = (PDFSignature) data;
        String typeStr = sig.getType().getDisplayString2(getActivity());
        ((TextView) view).setText(typeStr);
        return true;
      }
      else if (id == R.id.text_sig_signer_name)
      {
        PDFSignature sig = (PDFSignature) data;
        String signerName = "";
        try
        {
          // The certificate subject name is used first; when there is no certificate or its name
          // is empty, the signer name from the signature is used instead.
          PDFCertificate sigCert = sig.getSigningCertificate();
          if (sigCert != null)
            signerName = sigCert.getSubjectName();
          if (signerName.length() == 0)
            signerName = sig.getSignerName();
        }
        catch (PDFError e)
        {
          PDFTrace.e("Error obtaining the signature certificate", e);
        }
        ((TextView) view).setText(signerName);
        return true;
      }
      else if (id == R.id.text_sig_field_name)
      {
        PDFSignature sig = (PDFSignature) data;
        // Falls back to the undefined-field text when there is no parent field or reading its name
        // fails.
        String kw = null;
        try
        {
          PDFFormField parentField = sig.getParentFormField();
          if (parentField != null)
            kw = parentField.getFullName();
        }
        catch (PDFError error)
        {
          PDFTrace.e("Error getting signature field name", error);
        }
        if (kw == null)
        {
          String general = getActivity().getResources().getString(R.string.pdf_undefined_field);
          kw = general;
        }
        ((TextView) view).setText(kw);
        return true;
      }
      else if (id == R.id.text_sig_page_num)
      {
        // Collects the page labels of the visible widgets, separated by commas. For example,
        // visible widgets on page indexes 0 and 2 whose label lookups fail give "1, 3", because
        // the fallback below is the index plus one.
        String kw = "";

        PDFSignature sig = (PDFSignature) data;
        PDFFormField parentField = null;
        WidgetAnnotation[] annots = null;
        try
        {
          parentField = sig.getParentFormField();
          if (parentField != null)
            annots = parentField.getAnnotations();
        }
        catch (PDFError error)
        {
          PDFTrace.e("Error getting signature field pages", error);
        }

        if (annots != null)
        {
          for (WidgetAnnotation annot : annots)
          {
            if (annot.isVisible())
            {
              // The separator goes before every entry after the first.
              if (kw.length() > 0)
                kw += ", ";

              final int pageIx = annot.getPage();
              if (pageIx >= 0)
              {
                String pageLabel = null;
                try
                {
                  pageLabel = mDocument.getPageLabel(pageIx);
                }
                catch (PDFError e)
                {
                  pageLabel = String.valueOf(pageIx + 1);
                  e.printStackTrace();
                }
                kw += pageLabel;
              }
              else
              {
                // A visible widget with a negative page index adds the undefined-field text in
                // place of a label.
                Resources res = getActivity().getResources();
                kw += res.getString(R.string.pdf_undefined_field);
              }
            }
          }
        }

        // With no visible widget, a field that exists shows the invisible-field text, and a
        // missing field leaves the text empty.
        if (kw.length() == 0)
        {
          if (parentField != null)
          {
            Resources res = getActivity().getResources();
            kw = res.getString(R.string.pdf_text_sig_field_invisible);
          }
        }
        else
        {
          String pages = kw;
          Resources res = getActivity().getResources();
          // The collected labels are inserted into the page string resource.
          kw = res.getString(R.string.pdf_text_sig_page, pages);
        }

        ((TextView) view).setText(kw);
        return true;
      }

      return false;
    }
  }

  class SimpleAdapterCustom extends SimpleAdapter
  {
    SimpleAdapterCustom(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
    {
      super(context, data, resource, from, to);
    }

    @Override
    public View getView(final int finalPos, View convertView, ViewGroup parent)
    {
      View view = super.getView(finalPos, convertView, parent);

      // The listener is set on every getView call so it captures the current position, even in a
      // recycled view.
      View moreBtn = view.findViewById(R.id.container_overflow_menu);
      if (android.os.Build.VERSION.SDK_INT >= 11)
      {
        moreBtn.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            showSigPopup(v, finalPos);
          }
        });
      }
      else
        moreBtn.setVisibility(View.GONE);

      return view;
    }
  }

  /**
   * Request verification of all signatures in the final document.
   */
  class VerifySignaturesRequest extends RequestQueue.DocumentRequest
  {
    /**
     * The dialog shows progress, and the listener drives its horizontal bar during verification.
     */
    ProgressDialog     mProgressDialog;
    ProgressBarListener mProgressBarListener;

    VerifySignaturesRequest(PDFDocument document)
    {
      super(document);
      // Processing is set before the request is posted, so reloads triggered while it runs are
      // held off.
      setProcessingState(true);
      mProgressDialog = ProgressDialog.showProgressDialog(getActivity(),
          R.string.pdf_title_signatures_validate,
          0,
          new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog cancels the running verification.
          cancelSigVerify();
        }
      });
      mProgressDialog.setProgressHorizontal();
      mProgressBarListener = new ProgressBarListener(mProgressDialog.getProgressBar());

    }

    /* (non-Javadoc)
     * @see RequestQueue.DocumentRequest#onAsyncExec()
     */
    @Override
    public void onAsyncExec()
    {
      // Checks every signature of the request's document, passing the request's cancellation
      // signal and the progress listener.
      mReqDocument.verifyAllSignatures(true, mReqCancellationSignal, mProgressBarListener);
    }

    /* (non-Javadoc)
     * @see RequestQueue.DocumentRequest#onRequestFinished(java.lang.Throwable)
     */
    @Override
    public void onRequestFinished(Throwable cause)
    {
      // Cleanup runs before the activity check, so the processing flag and task reference are
      // reset even when the fragment has lost its activity.
      if (mProgressDialog != null)
        mProgressDialog.dismiss();
      setProcessingState(false);
      mVerifySigTask = null;

      if (getActivity() == null || getActivity().isFinishing())
        return;

      // An error is shown first, but the list is still reloaded so any statuses already updated
      // become visible.
      if (cause != null)
        Utils.showError(getActivity(), cause);
      reloadContent();
    }
  }

}
