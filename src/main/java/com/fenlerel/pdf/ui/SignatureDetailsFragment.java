/*
 * Builds and shows a details page for one PDF signature, identified by its revision number and the
 * hash of its signature data, as HTML in a web view inside a dialog. onCreate reads those two
 * values from the arguments, takes the activity's final document, registers for document changes
 * and posts a LoadDetailsRequest. In onAsyncExec the request looks up the signature through a
 * PDFSignatureCache, loads the HTML template with the labels from getLabelsMap and fills or
 * removes each section in turn. onRequestFinished then loads the result into the web view or shows
 * the error, but only if that request is still the current one and the activity is alive. When the
 * activity's final document becomes a different instance, the whole load runs again.
 */
package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFDocMDPSignatureReference;
import com.fenlerel.pdf.signatures.PDFFieldMDPSignatureReference;
import com.fenlerel.pdf.signatures.PDFMDResult;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.CertStatus;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.FieldLockAction;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.MDPPermissions;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigModStatus;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigSignStatus;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigStatus;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.TimeStampStatus;
import com.fenlerel.pdf.signatures.PDFSignatureReference;
import com.fenlerel.pdf.signatures.PDFTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Acts as a document observer, but only onDocumentChanged does anything; the other callbacks are
 * empty.
 */
public class SignatureDetailsFragment extends BaseSignatureWebViewFragment implements DocumentActivity.Observer
{
  /**
   * The request most recently posted by reloadContent. onRequestFinished drops the result of any
   * request that is no longer this one, so a slow older load cannot overwrite a newer page. It is
   * cleared when its request finishes and in onDestroy.
   */
  RequestQueue.Request mCurrentRequest;

  /**
   * Revision number shown in the general section; onCreate sets it from the arguments, defaulting
   * to 1.
   */
  private int mRevNum = 0;
  /**
   * Identifies the signature for PDFSignatureCache.find; it comes from the arguments and must be
   * non-null, because LoadDetailsRequest clones it.
   */
  private byte[] mSigDataHash = null;
  /**
   * The document the latest load was built from; onDocumentChanged compares it by reference with
   * the activity's final document.
   */
  private PDFDocument mDocument = null;

  public SignatureDetailsFragment()
  {
    super("pdf/signatures/sig_details.html");
  }

  /**
   * Maps template label keys to string resource ids, keeping insertion order. Some resources are
   * reused: the signature chain and the timestamp chain share every caption, and
   * "pdf_signing_time_type" uses the same local-time string as "signing_time_type_local". Keys are
   * used exactly as spelled, including "caption_pdf_sigining_time".
   */
  protected static Map<String, Integer> getLabelsMap()
  {
    Map<String, Integer> labelsToStrIds = new LinkedHashMap<>();

    labelsToStrIds.put("group_caption_general", R.string.pdf_sig_detail_group_caption_general);
    labelsToStrIds.put("caption_revision", R.string.pdf_sig_detail_caption_revision);
    labelsToStrIds.put("caption_signing_time", R.string.pdf_sig_detail_caption_signing_time);
    labelsToStrIds.put("signing_time_type_ts", R.string.pdf_sig_detail_signing_time_secure);
    labelsToStrIds.put("signing_time_type_local", R.string.pdf_sig_detail_signing_time_local);
    labelsToStrIds.put("caption_field", R.string.pdf_sig_detail_caption_field);

    labelsToStrIds.put("group_caption_pdf_attributes", R.string.pdf_sig_detail_group_caption_pdf_attributes);
    labelsToStrIds.put("caption_pdf_name", R.string.pdf_sig_detail_caption_pdf_name);
    labelsToStrIds.put("caption_pdf_contact_info", R.string.pdf_sig_detail_caption_pdf_contact_info);
    labelsToStrIds.put("caption_pdf_sigining_time", R.string.pdf_sig_detail_caption_pdf_sigining_time);
    labelsToStrIds.put("pdf_signing_time_type", R.string.pdf_sig_detail_signing_time_local);
    labelsToStrIds.put("caption_pdf_location", R.string.pdf_sig_detail_caption_pdf_location);
    labelsToStrIds.put("caption_pdf_reason", R.string.pdf_sig_detail_caption_pdf_reason);

    labelsToStrIds.put("group_caption_signing", R.string.pdf_sig_detail_group_caption_signing);
    labelsToStrIds.put("caption_sign_status", R.string.pdf_sig_detail_caption_sign_status);
    labelsToStrIds.put("caption_content_algorithm", R.string.pdf_sig_detail_caption_content_algorithm);
    labelsToStrIds.put("caption_sign_algorithm", R.string.pdf_sig_detail_caption_sign_algorithm);

    labelsToStrIds.put("group_caption_timestamp", R.string.pdf_sig_detail_group_caption_timestamp);
    labelsToStrIds.put("caption_timestamp_status", R.string.pdf_sig_detail_caption_timestamp_status);
    labelsToStrIds.put("caption_timestamp_time", R.string.pdf_sig_detail_caption_timestamp_time);
    labelsToStrIds.put("caption_timestamp_accuracy", R.string.pdf_sig_detail_caption_timestamp_accuracy);
    labelsToStrIds.put("caption_timestamp_message_algorithm", R.string.pdf_sig_detail_caption_timestamp_message_algorithm);
    labelsToStrIds.put("caption_timestamp_algorithm", R.string.pdf_sig_detail_caption_timestamp_algorithm);
    labelsToStrIds.put("caption_tsa_name", R.string.pdf_sig_detail_caption_tsa_name);

    labelsToStrIds.put("group_caption_ts_cert_chain", R.string.pdf_sig_detail_group_caption_timestamp_cert_chain);
    labelsToStrIds.put("caption_ts_cert_chain_status", R.string.pdf_sig_detail_caption_cert_chain_status);
    labelsToStrIds.put("caption_ts_cert_chain_validation_time", R.string.pdf_sig_detail_caption_cert_chain_validation_time);
    labelsToStrIds.put("caption_ts_cert_chain_ver_info_available", R.string.pdf_sig_detail_caption_cert_chain_ltv_enabled);
    labelsToStrIds.put("caption_ts_cert_chain_validity_ts", R.string.pdf_sig_detail_caption_cert_chain_validity_ts);
    labelsToStrIds.put("caption_ts_cert_chain_expiration_time", R.string.pdf_sig_detail_caption_cert_chain_expiration_time);
    labelsToStrIds.put("caption_ts_cert_chain_list", R.string.pdf_sig_detail_caption_cert_chain_list);

    labelsToStrIds.put("group_caption_cert_chain", R.string.pdf_sig_detail_group_caption_cert_chain);
    labelsToStrIds.put("caption_cert_chain_status", R.string.pdf_sig_detail_caption_cert_chain_status);
    labelsToStrIds.put("caption_cert_chain_validation_time", R.string.pdf_sig_detail_caption_cert_chain_validation_time);
    labelsToStrIds.put("caption_cert_chain_ver_info_available", R.string.pdf_sig_detail_caption_cert_chain_ltv_enabled);
    labelsToStrIds.put("caption_cert_chain_validity_ts", R.string.pdf_sig_detail_caption_cert_chain_validity_ts);
    labelsToStrIds.put("caption_cert_chain_expiration_time", R.string.pdf_sig_detail_caption_cert_chain_expiration_time);
    labelsToStrIds.put("caption_cert_chain_list", R.string.pdf_sig_detail_caption_cert_chain_list);

    labelsToStrIds.put("group_caption_modifications", R.string.pdf_sig_detail_group_caption_modifications);
    labelsToStrIds.put("caption_mod_status", R.string.pdf_sig_detail_caption_mod_status);
    labelsToStrIds.put("caption_mdp_permissions", R.string.pdf_sig_detail_caption_mdp_permissions);
    labelsToStrIds.put("caption_field_lock_action", R.string.pdf_sig_detail_caption_field_lock_action);
    labelsToStrIds.put("caption_lock_field_list", R.string.pdf_sig_detail_caption_lock_field_list);
    labelsToStrIds.put("caption_md_status", R.string.pdf_sig_detail_caption_md_status);
    labelsToStrIds.put("caption_md_detail", R.string.pdf_sig_detail_caption_md_detail);

    return labelsToStrIds;
  }

  private void reloadContent()
  {
    Activity activity = getActivity();
    // Posts nothing while the fragment has no activity or the activity is finishing. Assigning
    // mCurrentRequest in the same statement as the post makes this request supersede any earlier
    // one still running.
    if (activity != null && !activity.isFinishing())
    {
      RequestQueue.post(mCurrentRequest = new LoadDetailsRequest(getActivity(), mDocument, mSigDataHash, mRevNum));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The arguments must already be set, for example through setArguments(int, byte[]), because
    // they are read here without a null check.
    Bundle args = getArguments();
    mRevNum = args.getInt("SIG_REV_NUM", 1);
    mSigDataHash = args.getByteArray("SIG_DATA_HASH");
    // The document is captured before the first load so onDocumentChanged can later tell whether a
    // different instance has replaced it.
    mDocument = getDocumentActivity().getFinalDocument();
    getDocumentActivity().registerObserver(this);
    reloadContent();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setTitle(R.string.pdf_title_signature_details);
    return dialog;
  }

  @Override
  public void onDestroy()
  {
    // Unregistering here balances the registration in onCreate. Clearing mCurrentRequest makes a
    // request that is still running return early from onRequestFinished, so it never touches the
    // destroyed fragment's view.
    getDocumentActivity().unregisterObserver(this);

    mCurrentRequest = null;
    mDocument = null;

    super.onDestroy();
  }

  public void onDocumentChanged(PDFDocument document)
  {
    // The document passed in is ignored; the reload depends only on whether the activity's final
    // document is a different object from the one last loaded.
    PDFDocument finalDocument = getDocumentActivity().getFinalDocument();
    if (mDocument != finalDocument)
    {
      mDocument = finalDocument;
      reloadContent();
    }
  }

  /**
   * Stores the two values under the same keys that onCreate reads, so the fragment can be
   * recreated from its arguments alone.
   */
  public void setArguments(int revNum, byte[] sigDataHash)
  {
    Bundle args = new Bundle();
    args.putInt("SIG_REV_NUM", revNum);
    args.putByteArray("SIG_DATA_HASH", sigDataHash);
    setArguments(args);
  }

  /**
   * Annotation, reload and content-mode events do not change the details shown here, so these
   * callbacks do nothing.
   */
  public void onAnnotationsChanged(int flags)
  {
    // do nothing
  }

  public void onDocumentReloaded()
  {
    // do nothing
  }

  public void onContentModeChanged(DocumentActivity.ContentMode mode, float scale, boolean isUserScaled)
  {
    // do nothing
  }

  /**
   * Inner class, so it can reach the fragment's mCurrentRequest, getActivity and loadWebView. Its
   * document, revision and hash fields shadow the fragment's fields: they are a snapshot taken
   * when the request is built, and later changes to the fragment do not alter a running load.
   */
  class LoadDetailsRequest extends RequestQueue.Request
  {
    final Context mContext;
    final PDFDocument mDocument;
    final int mRevNum;
    final DisplayDensityCategory mDiplayDensityCategory;
    final byte[] mSigDataHash;

    /**
     * Set by onAsyncExec and then read by every processSigDetails* method, so those methods may
     * only run after the lookup has succeeded.
     */
    PDFSignature mSignature;

    /**
     * Placeholder HTML that stays in place if onAsyncExec returns early because there is no
     * document.
     */
    String mSigDtailsHtml = "<html></html>";

    LoadDetailsRequest(Activity activity, PDFDocument document, byte[] sigDataHash, int revNum)
    {
      mDocument = document;
      // The request keeps its own copy of the hash rather than sharing the caller's array.
      mSigDataHash = sigDataHash.clone();
      mContext = activity;
      mRevNum = revNum;
      // Computed once up front and reused for every status, type and timestamp image set while the
      // page is filled.
      mDiplayDensityCategory = loadDisplayDensityCategory(activity);
    }

    /**
     * Returns str unless it is null or empty; otherwise it returns the text of emptyResId. For
     * example, an empty signing location becomes the undefined-field text.
     */
    private String getString(String str, int emptyResId)
    {
      if (str != null && str.length() > 0)
        return str;
      return mContext.getResources().getString(emptyResId);
    }

    private void processSigDetailsCertChain(Context context, Document doc)
    {
      // Drops the signing-certificate section for timestamp-type signatures and for signatures
      // without a signing certificate. Otherwise it sets the section icon from the chain status
      // and fills the nested chain sub-group, tagging its links with type "sig".
      Element element = doc.body().getElementById("main_group_cert_chain");
      if (mSignature.getType() == SigType.TIME_STAMP)
      {
        element.remove();
        return;
      }
      PDFCertificate cert = mSignature.getSigningCertificate();
      if (cert == null)
      {
        element.remove();
        return;
      }

      CertStatus chainStatus = cert.getChainStatus();

      Element imgElement = element.getElementById("cert_chain_status_icon");
      setStatusImg(context, mDiplayDensityCategory, imgElement, chainStatus.toSigStatus());

      processSigDetailsCertChainSubGroup(context, element.getElementById("sub_group_cert_chain"), cert, "sig");
    }

    /**
     * Shared by the signing certificate and the timestamp certificate. Every lookup is scoped to
     * the given element, so identical ids inside each section's own "sub_group_cert_chain" do not
     * clash. cert must be non-null, because the chain loop below adds and dereferences it before
     * any check.
     */
    private void processSigDetailsCertChainSubGroup(Context context, Element element, PDFCertificate cert, String type)
    {
      // Chain status
      Element statusElement = element.getElementById("cert_chain_status");

      CertStatus chainStatus = cert.getChainStatus();
      statusElement.text(chainStatus.getDisplayString(context));

      // Chain verification time
      Element verTimeElement = element.getElementById("cert_chain_validation_time");
      String verTimeStr = Utils.formatDateTime(context, cert.getValidationTime(), Utils.TimeFormatStyle.LONG);
      verTimeElement.text(verTimeStr);

      // Validity info available
      Element verInfoAvailableElement = element.getElementById("cert_chain_ver_info_available");
      Element validatedTimeGroupElement = element.getElementById("group_cert_chain_validity_ts");
      Element validatedTimeElement = element.getElementById("cert_chain_validity_ts");
      Element expirationTimeGroupElement = element.getElementById("group_cert_chain_expiration_time");
      Element expirationTimeElement = element.getElementById("cert_chain_expiration_time");

      // An UNKNOWN chain status shows "unknown" for LTV and removes both time rows. Otherwise
      // exactly one time row is kept: with LTV enabled, the validation timestamp is shown and the
      // expiration row removed; without it, the chain expiration time is shown and the
      // validated-time row removed.
      if (chainStatus != CertStatus.UNKNOWN)
      {
        verInfoAvailableElement.text(Utils.getYesNoString(context, cert.isLTVEnabled()));

        if(cert.isLTVEnabled())
        {
          // LTV validation at time
          String validatedTimeStr = Utils.formatDateTime(context, cert.getValidationTimeStamp(),
            Utils.TimeFormatStyle.LONG);
          validatedTimeElement.text(validatedTimeStr);
          expirationTimeGroupElement.remove();
        }
        else
        {
          // LTV expiration time
          String expirationTimeStr = Utils.formatDateTime(context, cert.getChainExpirationTime(),
            Utils.TimeFormatStyle.LONG);
          expirationTimeElement.text(expirationTimeStr);
          validatedTimeGroupElement.remove();
        }
      }
      else
      {
        verInfoAvailableElement.text(context.getResources().getString(R.string.pdf_unknown));
        validatedTimeGroupElement.remove();
        expirationTimeGroupElement.remove();
      }

      // certificate list
      List<PDFCertificate> certs = new ArrayList<>();
      // Walks the issuer links from the given certificate upward, inserting each one at the front.
      // For leaf L issued by I, which is issued by root R, the list becomes [R, I, L], so the root
      // is listed first.
      do
      {
        certs.add(0, cert); // Add at the beginning of the list
        cert = cert.getIssuerCert();
      } while (cert != null);

      // "cert" serves as a template: each certificate gets a clone inserted before it, which keeps
      // the list in order, and the template itself is removed after the loop.
      Element certElement = element.getElementById("cert");
      int indentLevel = 0;
      for (PDFCertificate certToProcess : certs)
      {
        Element certBlock = certElement.clone();
        // The indent class grows by one per level and stops at 5. The root gets cert_indent_0, the
        // next certificate cert_indent_1, and the sixth and every later one cert_indent_5.
        certBlock.addClass(String.format("cert_indent_%d", indentLevel)); // indent

        Element certStatusIcon = certBlock.getElementById("cert_status_icon");
        setStatusImg(context, mDiplayDensityCategory, certStatusIcon, certToProcess.getStatus().toSigStatus());

        Element certLink = certBlock.getElementById("cert_link");
        certLink.text(certToProcess.getSubjectName());

        // initialize data attributes
        certLink.attr("data-sig-hash", UtilsSE.byteArrayToHexString(mSigDataHash));
        certLink.attr("data-cert-hash", UtilsSE.byteArrayToHexString(certToProcess.getCertificateDataHash()));
        certLink.attr("data-cert-type", type);

        certElement.before(certBlock);

        // Caps the indent at 5, so chains deeper than six certificates do not indent further.
        indentLevel = indentLevel < 5 ? indentLevel+1 : indentLevel;
      }

      certElement.remove();
    }

    private void processSigDetailsGeneral(Context context, Document doc)
    {
      // Fills the general section: revision, type icon, a timestamp indicator, overall status,
      // signing time, signature type, signer name and field description.
      Element element = doc.body().getElementById("main_group_general");
      Element revisionElement = element.getElementById("revision");
      revisionElement.text(String.valueOf(mRevNum));

      Element sigTimestampIconElement = element.getElementById("gen_type_icon");
      SigType type = mSignature.getType();
      setSigTypeImg(context, mDiplayDensityCategory, sigTimestampIconElement, type);

      Element tsIndicatorElement = element.getElementById("gen_timestamp_icon");
      // The timestamp indicator appears only for signatures that are not themselves timestamps and
      // that carry a signing timestamp.
      if (type == SigType.TIME_STAMP || mSignature.getSigningTimeStamp() == null)
        tsIndicatorElement.remove();
      else
        setTimestampImg(context, mDiplayDensityCategory, tsIndicatorElement);

      Element genStatusIconElement = element.getElementById("gen_status_icon");
      SigStatus status = mSignature.getStatus();
      setStatusImg(context, mDiplayDensityCategory, genStatusIconElement, status);

      Element signingTimeElement = element.getElementById("signing_time");
      boolean hasTimestamp = false;
      boolean hasLocalTime = false;

      // The signing time comes from the timestamp when it has one. If reading it fails with a
      // PDFError, the error is logged and the local signing time stored in the signature is used
      // instead.
      Date signingTime = null;
      try
      {
        PDFTimeStamp signingTimeStamp = mSignature.getSigningTimeStamp();
        if (signingTimeStamp != null)
          signingTime = signingTimeStamp.getSigningTime();

        if (signingTime != null)
          hasTimestamp = true;
      }
      catch (PDFError e)
      {
        PDFTrace.e("Error obtaining the signature timestamp", e);
      }

      if (signingTime == null)
      {
        signingTime = mSignature.getSigningTime();
        if (signingTime != null)
          hasLocalTime = true;
      }

      String signingTimeStr = Utils.formatDateTime(context, signingTime, Utils.TimeFormatStyle.LONG);
      signingTimeElement.text(signingTimeStr);

      // The two flags decide which qualifier label stays next to the time: a timestamp time keeps
      // only the "ts" label, a local time keeps only the "local" label, and if neither time exists
      // both labels are removed.
      if (!hasTimestamp)
      {
        Element stsElement = element.getElementById("signing_time_type_ts");
        stsElement.remove();
      }

      if (!hasLocalTime)
      {
        Element slElement = element.getElementById("signing_time_type_local");
        slElement.remove();
      }

      Element sigTypeElement = element.getElementById("sig_type");
      sigTypeElement.text(mSignature.getType().getDisplayString2(context));

      // signer name from certificate
      String certSignerName = "";
      try
      {
        PDFCertificate cert = mSignature.getSigningCertificate();

        if (cert != null)
          certSignerName = cert.getSubjectName();
      }
      catch (PDFError e)
      {
        PDFTrace.e("Error obtaining the signature certificate", e);
      }

      String signerName;
      if (certSignerName.length() != 0)
        signerName = certSignerName;
      else
        signerName = mSignature.getSignerName();

      Element nameElement = element.getElementById("signer_name");
      nameElement.text(signerName);

      String sigFieldName = null;

      // widgets associated with signature field
      WidgetAnnotation[] widgets = null;

      Element fieldElement = element.getElementById("sig_field");
      try
      {
        PDFFormField parent = mSignature.getParentFormField();
        if (parent != null)
        {
          sigFieldName = parent.getFullName();
          widgets = parent.getAnnotations();
        }
      }
      catch (PDFError e)
      {
        PDFTrace.e("Error getting signature field name", e);
      }

      // A missing field, a PDFError while reading it, or an empty full name all show the
      // undefined-field text.
      sigFieldName = getString(sigFieldName, R.string.pdf_undefined_field);

      // Builds a comma-separated list of 1-based pages for the visible widgets only, using the
      // undefined-field text when a page index is negative. For example, visible widgets on page
      // indexes 0 and 2 give "1, 3". An empty list selects the "invisible" description instead of
      // the "visible" one.
      String fieldVisiblePages = "";
      if (widgets != null)
      {
        for (Annotation widget : widgets)
        {
          if (!widget.isVisible())
            continue;

          if (fieldVisiblePages.length() > 0)
            fieldVisiblePages = fieldVisiblePages + ", ";

          int pageIdx = widget.getPage();
          if (pageIdx >= 0)
          {
            int pageNo = pageIdx+1;
            fieldVisiblePages = fieldVisiblePages + String.valueOf(pageNo);
          }
          else
          {
            fieldVisiblePages = fieldVisiblePages +
              context.getResources().getString(R.string.pdf_undefined_field);
          }
        }
      }

      String fieldText = fieldVisiblePages.length() == 0 ?
        context.getResources().getString(R.string.pdf_sig_detail_field_desc_invisible, sigFieldName) :
        context.getResources().getString(R.string.pdf_sig_detail_field_desc_visible, sigFieldName, fieldVisiblePages);
      fieldElement.text(fieldText);
    }

    /**
     * Each step fills its own section or removes it from doc. setContentAttributes runs after all
     * of them, and the whole document is then serialized with outerHtml.
     */
    private String processSigDetailsHtml(Context context, Document doc)
    {
      processSigDetailsGeneral(context, doc);
      processSigDetailsPdfAttr(context, doc);
      processSigDetailsSigning(context, doc);
      processSigDetailsTimestamp(context, doc);
      processSigDetailsCertChain(context, doc);
      processSigDetailsModifications(context, doc);

      setContentAttributes(context, doc);

      return doc.outerHtml();
    }

    private void processSigDetailsModifications(Context context, Document doc)
    {
      // Fills the modifications section: modification status, MDP permissions and lock fields
      // taken from the signature references, and the modification-detection results.
      Element element = doc.body().getElementById("main_group_modifications");

      Element statusIconElement = element.getElementById("mod_status_icon");
      SigModStatus modStatus = mSignature.getModStatus();
      setStatusImg(context, mDiplayDensityCategory, statusIconElement, modStatus.toSigStatus());

      Element statusElement = element.getElementById("mod_status");
      statusElement.text(modStatus.getDisplayString(context));

      // Starts from UNKNOWN and merges in the permissions of every DocMDP and FieldMDP reference.
      // The permissions row is shown only if the merged value is no longer UNKNOWN.
      MDPPermissions mdpPermissions = MDPPermissions.UNKNOWN;

      // sig refs (mdp permissions and lock fields)
      Element sigRefElement = element.getElementById("sub_group_sig_ref");
      int numSigRefs = mSignature.getNumSigRefs();
      for (int i=0; i<numSigRefs; ++i)
      {
        PDFSignatureReference sigRef = mSignature.getSigRef(i);
        boolean hasMdpPermission = false;
        if (sigRef instanceof PDFDocMDPSignatureReference)
          hasMdpPermission = true;
        if (sigRef instanceof PDFFieldMDPSignatureReference)
          hasMdpPermission = true;

        // References of any other type are skipped entirely and get no block of their own.
        if (!hasMdpPermission)
          continue;

        // Each qualifying reference gets its own clone of the "sub_group_sig_ref" template,
        // inserted before it so the references keep their order. The template is removed after the
        // loop.
        Element refElement = sigRefElement.clone();

        if (sigRef instanceof PDFDocMDPSignatureReference)
          mdpPermissions = mdpPermissions.merge(((PDFDocMDPSignatureReference)sigRef).getMDPPermissions());

        if (sigRef instanceof PDFFieldMDPSignatureReference)
        {
          PDFFieldMDPSignatureReference fieldSigRef = (PDFFieldMDPSignatureReference)sigRef;
          mdpPermissions = mdpPermissions.merge(fieldSigRef.getMDPPermissions());
          FieldLockAction fieldLockAction = fieldSigRef.getFieldLockAction();
          Element fieldLockActionElement = refElement.getElementById("field_lock_action");
          fieldLockActionElement.text(fieldLockAction.getDisplayString(context));

          // Only INCLUDE and EXCLUDE actions list field names, one clone of "lock_field" per name.
          // Any other action removes the lock-field group, while the action itself is still shown.
          if (fieldLockAction == PDFSignatureConstants.FieldLockAction.INCLUDE ||
            fieldLockAction == PDFSignatureConstants.FieldLockAction.EXCLUDE)
          {
            Element lockFieldElement = refElement.getElementById("lock_field");
            for (String s : fieldSigRef.getLockFields())
            {
              Element lfElement = lockFieldElement.clone();
              lfElement.text(s);
              lockFieldElement.before(lfElement);
            }
            lockFieldElement.remove();
          }
          else
          {
            Element lockFieldGroupElement = refElement.getElementById("group_lock_field");
            lockFieldGroupElement.remove();
          }
        }
        else
        {
          // A DocMDP reference has no field lock data, so both field rows are removed from its
          // block.
          Element fieldLockActionGroupElement = refElement.getElementById("group_field_lock_action");
          fieldLockActionGroupElement.remove();
          Element lockFieldGroupElement = refElement.getElementById("group_lock_field");
          lockFieldGroupElement.remove();
        }

        sigRefElement.before(refElement);
      }

      sigRefElement.remove();

      if (mdpPermissions != MDPPermissions.UNKNOWN)
      {
        Element mdpPermissionsElement = element.getElementById("mdp_permissions");
        mdpPermissionsElement.text(mdpPermissions.getDisplayString(context));
      }
      else
      {
        Element mdpPermissionsGroupElement = element.getElementById("group_mdp_permissions");
        mdpPermissionsGroupElement.remove();
      }

      Element mdStatusElement = element.getElementById("md_status");
      mdStatusElement.text(mSignature.getMDStatus().getDisplayString(context));

      Element mdDetailGroupElement = element.getElementById("group_md_detail");
      int numMDResults = mSignature.getNumMDResults();
      // With no results, the whole detail group is removed. Otherwise there is one line per
      // result, and one of four formats is chosen by whether the page index is 0 or more and
      // whether the field name is non-empty. For example, page index 0 with field "F" uses the
      // visible-with-field format and shows page 1.
      if (numMDResults > 0)
      {
        Element mdDetailElement = mdDetailGroupElement.getElementById("md_detail");
        for (int i = 0; i < numMDResults; ++i)
        {
          PDFMDResult mdResult = mSignature.getMDResult(i);
          Element mdElement = mdDetailElement.clone();

          String fieldName = mdResult.getFieldName();

          String mdDetail;
          if (mdResult.getPageIdx() >= 0)
          {
            if (fieldName.length() > 0)
              mdDetail = context.getResources().getString(R.string.pdf_sig_detail_md_detail_visible_with_field,
                mdResult.getStatus().getDisplayString(context),
                mdResult.getReason().getDisplayString(context),
                mdResult.getPageIdx() + 1,
                fieldName);
            else
              mdDetail = context.getResources().getString(R.string.pdf_sig_detail_md_detail_visible,
                mdResult.getStatus().getDisplayString(context),
                mdResult.getReason().getDisplayString(context),
                mdResult.getPageIdx() + 1);

          }
          else
          {
            if (fieldName.length() > 0)
              mdDetail = context.getResources().getString(R.string.pdf_sig_detail_md_detail_invisible_with_field,
                mdResult.getStatus().getDisplayString(context),
                mdResult.getReason().getDisplayString(context),
                fieldName);
            else
              mdDetail = context.getResources().getString(R.string.pdf_sig_detail_md_detail_invisible,
                mdResult.getStatus().getDisplayString(context),
                mdResult.getReason().getDisplayString(context));
          }

          mdElement.text(mdDetail);
          mdDetailElement.before(mdElement);
        }

        mdDetailElement.remove();
      }
      else
      {
        mdDetailGroupElement.remove();
      }
    }

    private void processSigDetailsPdfAttr(Context context, Document doc)
    {
      // Shows the values stored in the signature dictionary. Null or empty text values become the
      // undefined-field text, and the local-time qualifier is removed when no signing time is
      // stored.
      Element element = doc.body().getElementById("main_group_pdf_attr");
      Element nameElement = element.getElementById("pdf_signer_name");
      nameElement.text(getString(mSignature.getSignerName(), R.string.pdf_undefined_field));
      Element contactInfoElement = element.getElementById("pdf_contact_info");
      contactInfoElement.text(getString(mSignature.getSignerContactInfo(), R.string.pdf_undefined_field));
      Element signingTimeElement = element.getElementById("pdf_signing_time");
      Date signingTime = mSignature.getSigningTime();
      String signingTimeStr = Utils.formatDateTime(context, signingTime, Utils.TimeFormatStyle.LONG);
      signingTimeElement.text(signingTimeStr);
      if (signingTime == null)
      {
        Element timeGroupElement = element.getElementById("pdf_signing_time_type");
        timeGroupElement.remove();
      }
      Element locationElement = element.getElementById("pdf_location");
      locationElement.text(getString(mSignature.getSigningLocation(), R.string.pdf_undefined_field));
      Element reasonElement = element.getElementById("pdf_reason");
      reasonElement.text(getString(mSignature.getSigningReason(), R.string.pdf_undefined_field));
    }

    private void processSigDetailsSigning(Context context, Document doc)
    {
      Element element = doc.body().getElementById("main_group_sigining");

      // A timestamp-type signature has no signing section, so the section is removed.
      if (mSignature.getType() == SigType.TIME_STAMP)
      {
        element.remove();
        return;
      }

      Element signStatusElement = element.getElementById("sign_status_icon");

      SigSignStatus signingStatus = mSignature.getSigningStatus();
      setStatusImg(context, mDiplayDensityCategory, signStatusElement, signingStatus.toSigStatus());

      Element signStatusTextElement = element.getElementById("sign_status");
      signStatusTextElement.text(signingStatus.getDisplayString(context));

      // signStatusElement is reused here to hold the content-algorithm element and, after that,
      // the sign-algorithm element.
      signStatusElement = element.getElementById("content_algorithm");
      signStatusElement.text(mSignature.getContentDigestAlgorithm().getDisplayString(context));

      signStatusElement = element.getElementById("sign_algorithm");
      String signingDigestAlgorithmStr = mSignature.getSigningDigestAlgorithm().getDisplayString(context);
      String signingSignatureAlgorithmStr = mSignature.getSigningEncryptAlgorithm().getDisplayString(context);
      // The digest and encryption algorithm names are joined through a single format string.
      String combinedSigAlgorithm = context.getResources().getString(R.string.pdf_sig_detail_combined_algorithm,
        signingDigestAlgorithmStr, signingSignatureAlgorithmStr);
      signStatusElement.text(combinedSigAlgorithm);
    }

    private void processSigDetailsTimestamp(Context context, Document doc)
    {
      Element element = doc.body().getElementById("main_group_timestamp");

      // Without a signing timestamp the whole section is removed. Otherwise it shows status, time,
      // accuracy, algorithms and TSA name, followed by the timestamp certificate chain.
      PDFTimeStamp timeStamp = mSignature.getSigningTimeStamp();
      if (timeStamp == null)
      {
        element.remove();
        return;
      }

      Element timeStampStatusElement = element.getElementById("timestamp_status_icon");

      TimeStampStatus status = timeStamp.getStatus();
      setStatusImg(context, mDiplayDensityCategory, timeStampStatusElement, status.toSigStatus());

      Element statusElement = element.getElementById("timestamp_status");
      statusElement.text(status.getDisplayString(context));

      Element timeElement = element.getElementById("timestamp_time");
      String timestampTimeStr = Utils.formatDateTime(context, timeStamp.getSigningTime(),
        Utils.TimeFormatStyle.LONG);
      timeElement.text(timestampTimeStr);

      Element accuracyElement = element.getElementById("timestamp_accuracy");
      // The accuracy is a millisecond count, formatted by Utils.formatTimeAccuracy and then
      // wrapped in the accuracy string.
      long accuracyMs = timeStamp.getSigningTimeAccuracy();
      accuracyElement.text(context.getResources().getString(R.string.pdf_sig_detail_time_accuracy,
        Utils.formatTimeAccuracy(context, accuracyMs)));

      Element messageAlgorithmElement = element.getElementById("timestamp_message_algorithm");
      messageAlgorithmElement.text(timeStamp.getMessageImprintAlgorithm().getDisplayString(context));

      Element algorithmElement = element.getElementById("timestamp_algorithm");
      String digegstAlgo = timeStamp.getSigningDigestAlgorithm().getDisplayString(context);
      String signatureAlgo = timeStamp.getSigningEncryptAlgorithm().getDisplayString(context);
      String combinedSigAlgorithm = context.getResources().getString(R.string.pdf_sig_detail_combined_algorithm,
        digegstAlgo, signatureAlgo);
      algorithmElement.text(combinedSigAlgorithm);

      Element tsaName = element.getElementById("tsa_name");
      tsaName.text(timeStamp.getSignerName());

      // Timestamp cert
      Element tsCertsSigElement = element.getElementById("sub_group_cert_chain");
      PDFCertificate tsCert = timeStamp.getTimeStampCertificate();
      processSigDetailsCertChainSubGroup(context, tsCertsSigElement, tsCert, "ts");
    }

    @Override
    public void onAsyncExec()
    {
      // With no document, the request finishes with the placeholder HTML.
      if (mDocument == null)
        return;

      // Finds the signature by its data hash. If it is not found, the failure is logged and
      // reported through PDFError.throwError instead of a page being built.
      PDFSignatureCache sigCache = new PDFSignatureCache(mDocument);
      mSignature = sigCache.find(mSigDataHash);
      if (mSignature == null)
      {
        PDFTrace.e("Could not find signature by its data hash");
        PDFError.throwError(-998);
      }

      // Load the template and fill in the signature details
      Document sigDetailsDoc = createDocTempl(mContext, "pdf/signatures/sig_details.html", getLabelsMap());
      mSigDtailsHtml = processSigDetailsHtml(mContext, sigDetailsDoc);
    }

    @Override
    public void onRequestFinished(Throwable t)
    {
      // A request that has been superseded by a newer one, or cleared in onDestroy, does nothing
      // here.
      if (mCurrentRequest != this)
        return;

      mCurrentRequest = null;

      Activity activity = getActivity();
      if (activity == null || activity.isFinishing())
        return;

      // A failure shows an error to the user and leaves the current web view content unchanged; on
      // success the built HTML is loaded.
      if (t != null)
      {
        Utils.showError(activity, t);
        return;
      }

      loadWebView(mSigDtailsHtml);
    }
  }
}
