package com.fenlerel.pdf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.pdf.R;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFSignatureCache;
import com.fenlerel.pdf.ui.CertificateDetailsFragment;
import com.fenlerel.pdf.ui.SignaturePanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Signatures through the example host: the panel, the list, verification, the details. */
@RunWith(RobolectricTestRunner.class)
public class PdfSignaturesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A one-page PDF, uncompressed so that its title can be found in the file. */
    private File writePdf(String name) throws IOException {
        File file = folder.newFile(name);
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.getDocumentInformation().setTitle("Original title");
            pdf.save(file, CompressParameters.NO_COMPRESSION);
        }
        return file;
    }

    /** The PDF signed (an incremental update) with a new key and its self-signed certificate. */
    private File writeSignedPdf() throws Exception {
        File unsigned = writePdf("unsigned.pdf");
        File file = folder.newFile("signed.pdf");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Ada Signer,O=Example");
        long now = System.currentTimeMillis();
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 86400000L),
                new Date(now + 365 * 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        try (PDDocument pdf = Loader.loadPDF(unsigned)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName("Ada");
            signature.setReason("Approved for print");
            signature.setLocation("Lisbon");
            signature.setSignDate(Calendar.getInstance());
            pdf.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
                    cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
                    cms.addCertificate(cert);
                    return cms.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
                } catch (Exception e) {
                    throw new IOException(e);
                }
            });
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdf.saveIncremental(out);
            }
        }
        return file;
    }

    private static PdfViewerActivity open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
    }

    private static String panelText(PdfViewerActivity activity) {
        return ((TextView) activity.getSignaturePanel().findViewById(R.id.text_sig_status)).getText().toString();
    }

    /** The panel's menu, "Signatures": the list dialog. */
    private static DialogFragment showSignatures(PdfViewerActivity activity) throws Exception {
        activity.getSignaturePanel().findViewById(R.id.container_overflow_menu).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.sig_panel_show_signatures));
        PdfViewerTest.settle(activity, () -> activity.getSupportFragmentManager().findFragmentByTag("SIGNATURES_LIST_DIALOG") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SIGNATURES_LIST_DIALOG");
    }

    /** The list's validate button, confirmed; returns once the panel shows a verdict. */
    private static void verify(PdfViewerActivity activity, DialogFragment list) throws Exception {
        list.getDialog().findViewById(R.id.btn_validate_signatures).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String before = activity.getString(R.string.pdf_sig_status_unknown_long);
        PdfViewerTest.settle(activity, () -> !before.contentEquals(panelText(activity)));
    }

    @Test
    public void signedDocumentShowsThePanelAndItsSignatureInTheList() throws Exception {
        PdfViewerActivity unsigned = open(writePdf("plain.pdf"));
        assertEquals(View.GONE, unsigned.getSignaturePanel().getVisibility());

        PdfViewerActivity activity = open(writeSignedPdf());
        SignaturePanel panel = activity.getSignaturePanel();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.pdf_sig_status_unknown_long), panelText(activity));

        DialogFragment list = showSignatures(activity);
        ListView rows = (ListView) list.getDialog().findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ada Signer", ((TextView) row.findViewById(R.id.text_sig_signer_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.text_sig_time)).getText().length() > 0);
        assertEquals("Signature1", ((TextView) row.findViewById(R.id.text_sig_field_name)).getText().toString());
    }

    @Test
    public void verifiesAnUnchangedFileAndRejectsAChangedOne() throws Exception {
        File signed = writeSignedPdf();
        PdfViewerActivity activity = open(signed);
        verify(activity, showSignatures(activity));
        assertEquals(activity.getString(R.string.pdf_sig_status_verified_long), panelText(activity));
        // the validation's progress dialog held a bar that shows progress
        assertFalse(PdfViewerTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ProgressBar.class).isIndeterminate());

        byte[] bytes = Files.readAllBytes(signed.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1).replace("Original title", "Modified title");
        File changed = folder.newFile("changed.pdf");
        Files.write(changed.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        PdfViewerActivity changedActivity = open(changed);
        verify(changedActivity, showSignatures(changedActivity));
        assertEquals(changedActivity.getString(R.string.pdf_sig_status_invalid_long), panelText(changedActivity));
    }

    @Test
    public void detailsShowTheSignatureAndOpenItsCertificate() throws Exception {
        ActivityController<PdfViewerActivity> screen = Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeSignedPdf()))).setup();
        PdfViewerActivity activity = screen.get();
        ListView rows = (ListView) showSignatures(activity).getDialog().findViewById(android.R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        FragmentManager fragments = activity.getSupportFragmentManager();
        PdfViewerTest.settle(activity, () -> fragments.findFragmentByTag("SIGNATURE_DETAILS_FRAGMENT") != null
                && shadowOf(webView(fragments)).getLastLoadDataWithBaseURL() != null);
        WebView web = webView(fragments);
        Document page = Jsoup.parse(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("Ada Signer", page.getElementById("signer_name").text());
        assertEquals("Ada", page.getElementById("pdf_signer_name").text());
        assertEquals("Approved for print", page.getElementById("pdf_reason").text());
        assertEquals("Lisbon", page.getElementById("pdf_location").text());

        // the certificate's link in the page calls the page's bridge
        Element link = page.getElementById("cert_link");
        assertEquals("Ada Signer", link.text());
        Object bridge = shadowOf(web).getJavascriptInterface("jsListener");
        Method showCertDetails = bridge.getClass().getMethod("showCertDetails", String.class, String.class, String.class);
        showCertDetails.setAccessible(true);
        showCertDetails.invoke(bridge, link.attr("data-sig-hash"), link.attr("data-cert-hash"), link.attr("data-cert-type"));
        PdfViewerTest.settle(activity, () -> certificateDetails(fragments) != null);
        TextView message = (TextView) certificateDetails(fragments).getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Ada Signer\n\nAda Signer\n\n"));

        // a certificate handed over as it is still shows once the screen is made again
        certificateDetails(fragments).dismiss();
        PDFCertificate cert = new PDFSignatureCache(activity.getFinalDocument()).findNext(null).getSigningCertificate();
        CertificateDetailsFragment.newInstance(cert).show(fragments, null);
        PdfViewerTest.settle(activity, () -> certificateDetails(fragments) != null);
        PdfViewerActivity again = screen.recreate().get();
        PdfViewerTest.settle(again, () -> certificateDetails(again.getSupportFragmentManager()).getDialog() != null);
        message = (TextView) certificateDetails(again.getSupportFragmentManager()).getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Ada Signer\n\nAda Signer\n\n"));
    }

    private static WebView webView(FragmentManager fragments) {
        return (WebView) fragments.findFragmentByTag("SIGNATURE_DETAILS_FRAGMENT").getView().findViewById(R.id.web_view);
    }

    private static CertificateDetailsFragment certificateDetails(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments())
            if (fragment instanceof CertificateDetailsFragment)
                return (CertificateDetailsFragment) fragment;
        return null;
    }
}
