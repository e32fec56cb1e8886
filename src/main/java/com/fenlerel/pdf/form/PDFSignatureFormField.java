package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.signatures.PDFPrivateKeyImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSigningInfo;

public class PDFSignatureFormField extends PDFFormField {

	

	/**
	 * constructor
	 * 
	 * @param handle native handle
	 */
	public PDFSignatureFormField(long handle) {
		super(handle);
	}

	/**
	 * @return null if there is no signature yet (not signed) or signature
	 */
	public PDFSignature getSignature() {
		// A zero handle means the field carries no signature, so null is returned instead of
		// wrapping it.
		long sign = getSignatureHandle();
		if (sign != 0) {
			return new PDFSignature(sign);
		} else {
			return null;
		}
	}

	/**
	 * Check if has content seed object
	 */
	public native boolean hasSeed();

	/**
	 * Check if this field is signed
	 */
	public native boolean isSigned();

	private native long getSignatureHandle();

	/**
	 * Ceates content seed, signature dictionary and sets signature values
	 * 
	 * @param privateKey
	 *            key to use for signing
	 * @param signingInfo
	 *            signing information
	 * @param contentSeed
	 *            content seed
	 * @param c
	 * 			  can be null. used for cancelling
	 */
	public void sign(PDFPrivateKeyImpl privateKey, PDFSigningInfo signingInfo, String contentSeed, PDFCancellationSignal c) {
		// A null key or cancellation signal is passed as handle 0; signingInfo is not null-checked
		// and must be supplied.
		PDFError.throwError(signNative(privateKey != null ? privateKey.getHandle() : 0, signingInfo.getHandle(),
				contentSeed, c != null ? c.getHandle() : 0));
	}

	private native int signNative(long keyHandle, long signingInfoHandle, String content, long cancallable);

}
