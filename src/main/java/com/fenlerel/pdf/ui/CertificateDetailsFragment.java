package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureCache;

import java.util.Arrays;

/**
 * Shows one certificate of a signature's chain: subject, issuer, validity and status. The
 * certificate is given, or found in the document by the signature's and its own data hash.
 */
public class CertificateDetailsFragment extends DialogFragment
{
	private static final String SIG_HASH = "SIG_HASH";
	private static final String CERT_HASH = "CERT_HASH";
	private static final String CERT_TYPE = "CERT_TYPE";

	private PDFCertificate mCertificate;

	public static CertificateDetailsFragment newInstance(PDFCertificate certificate)
	{
		CertificateDetailsFragment fragment = new CertificateDetailsFragment();
		fragment.mCertificate = certificate;
		// the certificate can't go into arguments, so the fragment itself outlives a recreation
		fragment.setRetainInstance(true);
		return fragment;
	}

	/**
	 * certType is BaseSignatureWebViewFragment's "sig" (the signer's chain) or "ts" (the time
	 * stamp's chain).
	 */
	public static CertificateDetailsFragment newInstance(byte[] sigHash, byte[] certHash, String certType)
	{
		CertificateDetailsFragment fragment = new CertificateDetailsFragment();
		Bundle args = new Bundle();
		args.putByteArray(SIG_HASH, sigHash);
		args.putByteArray(CERT_HASH, certHash);
		args.putString(CERT_TYPE, certType);
		fragment.setArguments(args);
		return fragment;
	}

	private PDFCertificate findCertificate()
	{
		Bundle args = getArguments();
		DocumentActivity host = Utils.getDocumentActivity(getActivity());
		PDFDocument document = host != null ? host.getFinalDocument() : null;
		if (args == null || document == null)
			return null;
		PDFSignature signature = new PDFSignatureCache(document).find(args.getByteArray(SIG_HASH));
		if (signature == null)
			return null;
		PDFCertificate cert = "ts".equals(args.getString(CERT_TYPE)) && signature.getSigningTimeStamp() != null
				? signature.getSigningTimeStamp().getTimeStampCertificate() : signature.getSigningCertificate();
		byte[] certHash = args.getByteArray(CERT_HASH);
		while (cert != null && !Arrays.equals(cert.getCertificateDataHash(), certHash))
			cert = cert.getIssuerCert();
		return cert;
	}

	@Override
	public void onDestroyView()
	{
		// the old dialog's dismissal, handled after the recreation, would remove the retained fragment
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (mCertificate == null)
			mCertificate = findCertificate();
		StringBuilder text = new StringBuilder();
		if (mCertificate != null)
		{
			text.append(mCertificate.getSubjectName()).append("\n\n")
					.append(mCertificate.getIssuerName()).append("\n\n")
					.append(Utils.formatDateTime(getActivity(), mCertificate.getValidFrom(), Utils.TimeFormatStyle.LONG))
					.append(" - ")
					.append(Utils.formatDateTime(getActivity(), mCertificate.getValidTo(), Utils.TimeFormatStyle.LONG));
			if (mCertificate.getStatus() != null)
				text.append("\n\n").append(mCertificate.getStatus().getDisplayString(getActivity()));
		}
		return new AlertDialog.Builder(getActivity()).setMessage(text).setPositiveButton(android.R.string.ok, null).create();
	}
}
