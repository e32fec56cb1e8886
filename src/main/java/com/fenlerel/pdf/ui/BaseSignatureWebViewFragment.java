/*
 * Shows PDF signature details as an HTML page inside a WebView in a dialog fragment. The page
 * comes from an asset template parsed with Jsoup and labelled with translated strings. A subclass
 * can fill the document using the density-specific icon helpers, apply setContentAttributes to
 * restore scroll position and expanded sections, and pass the resulting HTML to loadWebView. The
 * page reports scrolling, section toggles and certificate clicks back through the "jsListener"
 * JavaScript bridge. Scroll position and section state are shared between bridge calls and
 * lifecycle callbacks, and are saved to the instance state bundle.
 */
package com.fenlerel.pdf.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigStatus;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public abstract class BaseSignatureWebViewFragment extends DialogFragment
{
    protected static final String CERT_TYPE_SIG = "sig";
    protected static final String CERT_TYPE_TS = "ts";
    // Enum representing the limited set of display density categories we provide PDF document images for
    @SuppressLint("InlinedApi")
    enum DisplayDensityCategory
    {
        /**
         * LDPI has no folder of its own and reuses the mdpi images.
         */
        LDPI(DisplayMetrics.DENSITY_LOW,    "images/mdpi/"),
        MDPI(DisplayMetrics.DENSITY_MEDIUM, "images/mdpi/"),
        HDPI(DisplayMetrics.DENSITY_HIGH,   "images/hdpi/"),
        XHDPI(DisplayMetrics.DENSITY_XHIGH, "images/xhdpi/"),
        /**
         * 480 and 640 are the dpi values of the xxhdpi and xxxhdpi density buckets.
         */
        XXHDPI(480,                         "images/xxhdpi/"),
        XXXHDPI(640,                        "images/xxxhdpi/");

        private int mDpi;
        private String mImageFolder;

        DisplayDensityCategory(int dpi, String imageFolder)
        {
            mDpi = dpi;
            mImageFolder = imageFolder;
        }

        /**
         * Maps an exact dpi value to its category; filled once by the static block below.
         */
        private static SparseArray<DisplayDensityCategory> mDpiValueMap = new SparseArray<DisplayDensityCategory>();

        /**
         * Enum constants are created before this block runs, so every category is present in the
         * map when lookups start.
         */
        static
        {
            for (DisplayDensityCategory dp : DisplayDensityCategory.values())
            {
                mDpiValueMap.put(dp.toDpi(), dp);
            }
        }

        /**
         * Only exact dpi values match: 320 gives XHDPI, while 400 or 420 are not keys and give
         * HDPI.
         */
        public static DisplayDensityCategory fromDpi(int density)
        {
            // Densities without a category of their own fall back to HDPI
            DisplayDensityCategory res = mDpiValueMap.get(density, HDPI);
            return res;
        }

        public int toDpi()
        {
            return mDpi;
        }

        public String getImageFolder()
        {
            return mImageFolder;
        }
    }
    /**
     * Maps an HTML element id to whether that section is expanded. It is written by bridge calls,
     * read when the page is rebuilt, and saved in the bundle; every access in this class holds
     * mDetailsStateSync.
     */
    protected HashMap<String, Boolean> mDetailsState = new HashMap<String, Boolean>();

    /** Takes the html template asset name */
    public BaseSignatureWebViewFragment(CharSequence dbIdData)
    {
        // Any CharSequence is stored as a plain String holding the asset name that getBaseHtml
        // later opens.
        mHtmlTemplAssetName = dbIdData.toString();
    }

    /**
     * Creates Document template with all UI labels translated
     */
    protected static Document createDocTempl(Context context, String templAssetName, Map<String, Integer> i18nLabels)
    {
        // If the asset cannot be read, this is whatever was read so far, possibly empty; Jsoup
        // still builds a document with a body, so the steps below still run.
        String htmlDocTempl = getBaseHtml(context, templAssetName);
        Document doc = Jsoup.parse(htmlDocTempl);
        Element body = doc.body();

        // set reading direction
        if (TextUtilsCompat.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale) == ViewCompat.LAYOUT_DIRECTION_RTL)
            body.attr("dir", "rtl");

        // translate labels
        for (Map.Entry<String, Integer> ent : i18nLabels.entrySet())
        {
            // Each key is an element id in the template and each value a string resource id; keys
            // with no matching element are skipped.
            Element lbl = body.getElementById(ent.getKey());
            if (lbl != null)
            {
                String localeStr = context.getResources().getString(ent.getValue());
                // html() parses the translated string as markup, so a resource may contain tags.
                lbl.html(localeStr);
            }
        }
        return doc;
    }

    /**
     * Opens a given html file from an asset folder and sequentially reads all of its UTF-8 content to a String.
     */
    protected static String getBaseHtml(Context context, String fileName)
    {
        StringBuffer s = new StringBuffer();
        InputStream is = null;
        InputStreamReader isr = null;
        try
        {
            is = context.getAssets().open(fileName);
            isr = new InputStreamReader(is, "UTF-8");

            // Reads in chunks of 1024 chars, appending each chunk as it arrives.
            int BUF_SIZE = 1 * 1024;
            CharBuffer buffer = CharBuffer.allocate(BUF_SIZE);

            // read returns -1 at end of stream; the buffer always has room after clear(), so a
            // read of 0 does not happen here.
            while (isr.read(buffer) > 0)
            {
                // flip sets the limit to the chars just read and the position to 0, so only those
                // are appended; clear then makes the whole buffer writable again.
                s.append(buffer.flip());
                buffer.clear();
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing asset, is logged and the partial or empty content is
            // returned instead of throwing.
            PDFTrace.e("Exception getting base HTML: " + e);
        }
        finally
        {
            try
            {
                // Closing the reader also closes the wrapped stream; the second close covers the
                // case where the reader was never created.
                if (isr != null)
                    isr.close();
                if (is != null)
                    is.close();
            }
            catch (Exception e)
            {
                PDFTrace.e("Exception while closing base HTML: " + e);
            }
        }
        return s.toString();
    }

    /**
     * Determines the device's display density category.
     */
    public static DisplayDensityCategory loadDisplayDensityCategory(Activity act)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The category is chosen from the exact densityDpi reported for the default display.
        DisplayDensityCategory catId = DisplayDensityCategory.fromDpi(displayMetrics.densityDpi);
        PDFTrace.d("Device density category: " + catId.toString());
        return catId;
    }

    /**
     * Sets the img src to the density folder plus an icon file, relative to the base URL used in
     * loadWebView; for example XHDPI with APPROVAL gives "images/xhdpi/sig_type_sign.png". Alt
     * text is always set, even when no icon matches.
     */
    protected static void setSigTypeImg(Context ctx,
                                        DisplayDensityCategory densityCategId, Element node, SigType sigType)
    {
        String imgFile = null;
        switch (sigType)
        {
            // An unknown type reuses the unknown-status icon.
            case UNKNOWN:
                imgFile = "sig_status_unknown.png";
                break;
            case TIME_STAMP:
                imgFile = "sig_type_timestamp.png";
                break;
            case APPROVAL:
                imgFile = "sig_type_sign.png";
                break;
            case CERTIFICATION:
                imgFile = "sig_type_certify.png";
                break;
            case USAGE_RIGHTS:
                imgFile = "sig_type_usage.png";
                break;
        }
        if (imgFile != null)
            node.attr("src", densityCategId.getImageFolder() + imgFile);
        node.attr("alt", sigType.getDisplayString(ctx));
    }

    /**
     * Same pattern as setSigTypeImg, keyed on signature status; NOT_SIGNED shares the unknown
     * icon.
     */
    protected static void setStatusImg(Context ctx,
                                       DisplayDensityCategory densityCategId, Element node, SigStatus ss)
    {
        String imgFile = null;
        switch (ss)
        {
            case UNKNOWN:
            case NOT_SIGNED:
                imgFile = "sig_status_unknown.png";
                break;
            case VERIFIED:
                imgFile = "sig_status_valid.png";
                break;
            case INVALID:
                imgFile = "sig_status_invalid.png";
                break;
        }
        // Statuses not listed leave any existing src untouched.
        if (imgFile != null)
            node.attr("src", densityCategId.getImageFolder() + imgFile);
        node.attr("alt", ss.getDisplayString(ctx));
    }

    protected static void setTimestampImg(Context ctx,
                                          DisplayDensityCategory densityCategId, Element node)
    {
        // Always uses the timestamp icon, whatever the signature's type or status.
        node.attr("src", densityCategId.getImageFolder() + "sig_type_timestamp.png");
        node.attr("alt", SigType.TIME_STAMP.getDisplayString(ctx));
    }

    protected String mHtmlTemplAssetName;
    /**
     * Atomic because it is written from JavaScript bridge calls, which WebView runs off the UI
     * thread, and read from lifecycle code on the UI thread.
     */
    protected AtomicInteger mHtmlScrollTop = new AtomicInteger(0);
    /**
     * Guards both changes to mDetailsState and its wholesale replacement in onActivityCreated.
     */
    private Object mDetailsStateSync = new Object();
    /**
     * Assigned in onCreateView; loadWebView and the bridge callbacks rely on it being set.
     */
    protected WebView mWebView;

    public DocumentActivity getDocumentActivity()
    {
        return Utils.getDocumentActivity(getActivity());
    }

    // Javascript Interface called from webView's html page
    private class JsListener
    {
        /**
         * Longest piece passed to a single log call; longer messages are split.
         */
        private static final int MAX_LOG_LEN = 1024;

        /**
         * Bridge calls arrive off the UI thread, so the request is wrapped in CertDetails and
         * posted to the UI thread, where showing a dialog fragment is allowed.
         */
        @JavascriptInterface
        public void showCertDetails(String sigHash, String certHash, String certType)
        {
            CertDetails cl = new CertDetails(sigHash, certHash, certType);
            getActivity().runOnUiThread(cl);
        }

        @JavascriptInterface
        public void onDetailsClick(String detailsId, boolean isExpanded)
        {
            // Records the new state so a rebuilt page reopens the same sections, then scrolls an
            // expanded section into view through the page's scrollTo function.
            synchronized (mDetailsStateSync)
            {
                mDetailsState.put(detailsId, isExpanded);
                if (isExpanded)
                {
                    // evaluateJavascript exists from API 19 and must run on the UI thread, hence
                    // the post to the main looper; older versions run the script through a
                    // javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new JSScrollerRunnable(detailsId));
                    }
                    else
                        mWebView.loadUrl("javascript:scrollTo('" + detailsId + "');");
                }
            }
        }

        // update scroll position variable on page normal scrolling
        @JavascriptInterface
        public void onScroll(int yPos)
        {
            // This value is written into the page's onload by setContentAttributes and saved by
            // onSaveInstanceState.
            mHtmlScrollTop.set(yPos);
        }

        @JavascriptInterface
        public void traceString(String message)
        {
            // Logs only when debug-level tracing is enabled.
            if (PDFTrace.isLoggable(3))
            {
                PDFTrace.d("JsListener traceString: ");

                // For example, a 2500-char message is logged as chars 0–1024, 1024–2048, and
                // 2048–2500, with the last end clamped to the length.
                for (int i = 0; i < message.length(); i += MAX_LOG_LEN)
                {
                    int len = i + MAX_LOG_LEN;
                    if (len > message.length())
                        len = message.length();
                    String part = message.substring(i, len);
                    PDFTrace.d(part);
                }
            }
        }

        /**
         * Runs on the main looper; the script result is ignored because the callback is null.
         */
        @TargetApi(19)
        class JSScrollerRunnable implements Runnable
        {
            String mElemId;

            JSScrollerRunnable(String elemId)
            {
                mElemId = elemId;
            }

            public void run()
            {
                mWebView.evaluateJavascript("scrollTo('" + mElemId + "');", null);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(11)
    protected void loadWebView(String html)
    {
        // JavaScript must be on and the bridge registered before the page is loaded, or the page
        // cannot call back into jsListener.
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        JsListener jsl = new JsListener();
        mWebView.addJavascriptInterface(jsl, "jsListener");

        // Replaces the page's JavaScript alerts with a native dialog titled as an error.
        WebChromeClient wcc = new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setIcon(android.R.drawable.ic_dialog_info);
                b.setTitle(R.string.pdf_error_dialog_title);
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Confirming releases the page script that is waiting on the alert.
                        result.confirm();
                    }
                });
                b.show();
                // Returning true tells the WebView that the alert is handled here, so it shows no
                // alert of its own.
                return true;
            }
        };

        mWebView.setWebChromeClient(wcc);
        // Relative paths in the page, such as "images/hdpi/...", resolve against this asset
        // folder.
        String baseUrl = "file:///android_asset/pdf/signatures/";
        mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if (PDFTrace.isLoggable(3))
        {
            PDFTrace.d("BaseWebViewFragment: onActivityCreated");
        }
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Keys must match those written in onSaveInstanceState.
            mHtmlScrollTop.set(savedInstanceState.getInt("HTML_SCROLL_TOP", 0));
            synchronized (mDetailsStateSync)
            {
                // Replaces the whole map with the saved one.
                mDetailsState = (HashMap<String, Boolean>) savedInstanceState
                    .getSerializable("HTML_DETAILS_STATE");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (PDFTrace.isLoggable(3))
        {
            PDFTrace.d("BaseWebViewFragment: onCreateView");
        }
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.pdf_base_signature_web_view_fragment,
            container, false);
        mWebView = (WebView)view.findViewById(R.id.web_view);
        // A fully transparent background, with alpha 0, lets the dialog's own background show
        // through.
        mWebView.setBackgroundColor(0x00000000);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        if (PDFTrace.isLoggable(3))
        {
            PDFTrace.d("BaseWebViewFragment: onDestroyView");
        }
        // Swaps in an empty page before the view is torn down, so the old page's content and
        // scripts stop running.
        mWebView.loadData("", "text/html", "UTF-8");
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (PDFTrace.isLoggable(3))
        {
            PDFTrace.d("BaseWebViewFragment: onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
        // Saves both pieces of page state so onActivityCreated can restore them after recreation.
        outState.putInt("HTML_SCROLL_TOP", mHtmlScrollTop.get());
        synchronized (mDetailsStateSync)
        {
            outState.putSerializable("HTML_DETAILS_STATE", mDetailsState);
        }
    }

    /**
     * Holds the three bridge arguments so the call can be replayed later on the UI thread.
     */
    private class CertDetails implements Runnable
    {
        private String mSigHash;
        private String mCertHash;
        private String mCertType;

        public CertDetails(String sigHash, String certHash, String certType)
        {
            mSigHash = sigHash;
            mCertHash = certHash;
            mCertType = certType;
        }

        public void run()
        {
            onShowCertificateDetails(mSigHash, mCertHash, mCertType);
        }
    }

    /**
     * Shows details of certificate with sigHash|certHash
     */
    public void onShowCertificateDetails(String sigHash, String certHash, String certType)
    {
        // With no signature hash, the certificate is looked up by hash through findCert. Otherwise
        // both hex hashes are decoded to bytes and passed, with the type, to the details fragment.
        if (sigHash == null || sigHash.length() <= 0)
        {
            PDFCertificate cert = findCert(certHash);
            if (cert != null)
            {
                CertificateDetailsFragment.newInstance(cert).show(getActivity().getSupportFragmentManager(), null);
            }
        }
        else
        // sigHash is provided
        {
            CertificateDetailsFragment.newInstance(UtilsSE.hexStringToByteArray(sigHash),
                UtilsSE.hexStringToByteArray(certHash), certType).show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Hook for subclasses; the base has no certificates, so a hash-only request shows nothing.
     */
    protected PDFCertificate findCert(String certHash)
    {
        return null;
    }

    /**
     * Must be applied to the document before it is serialized and handed to loadWebView, since it
     * only edits the Jsoup tree.
     */
    protected void setContentAttributes(Context ctx, Document doc)
    {
        int scrollTop = mHtmlScrollTop.get();

        PDFTrace.d("setContentAttributes: scroll top= " + String.valueOf(scrollTop));
        // Zero means the top, so no script is added; a value of 350 gives onload
        // "setScrollTop(350, 500);".
        if (scrollTop != 0)
        {
            Element bodyEl = doc.body();
            String scrollScript = "setScrollTop(" + String.valueOf(scrollTop) + ", 500);";
            bodyEl.attr("onload", scrollScript);
        }

        synchronized (mDetailsStateSync)
        {
            for (Map.Entry<String, Boolean> ent : mDetailsState.entrySet())
            {
                Element detailsElem = doc.body().getElementById(ent.getKey());
                if (detailsElem != null)
                {
                    // The presence of the boolean "open" attribute expands an HTML details
                    // element, so the saved state overrides the template's default either way.
                    if (ent.getValue())
                    {
                        detailsElem.attr("open", "");
                    }
                    else
                    {
                        detailsElem.removeAttr("open");
                    }
                }
            }
        }
    }
}
