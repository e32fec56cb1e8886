package com.fenlerel.pdf.signatures;

import android.content.Context;
import android.util.SparseArray;

import com.fenlerel.pdf.PDFLibConstants;
import com.fenlerel.pdf.R;

import java.util.EnumSet;

/**
 * A collection of enums relating to PDF signatures and certificates
 */
public class PDFSignatureConstants {

	/**
	 * Status of a PDF signature
	 */
	public enum SigStatus implements PDFLibConstants.PDFLibConst {
		/**
		 * The signature status is unknown
		 */
		UNKNOWN(0, R.string.pdf_sig_status_unknown, R.string.pdf_sig_status_unknown_long),

		/**
		 * The signature field is not signed
		 */
		NOT_SIGNED(1, R.string.pdf_sig_status_not_signed, R.string.pdf_sig_status_not_signed_long),

		/**
		 * The signature is valid
		 */
		VERIFIED(2, R.string.pdf_sig_status_verified, R.string.pdf_sig_status_verified_long),

		/**
		 * The signature is invalid
		 */
		INVALID(3, R.string.pdf_sig_status_invalid, R.string.pdf_sig_status_invalid_long);

		/**
		 * The library value is what the native code sends and expects back. fromLib looks statuses
		 * up by this value, so each constant needs a distinct one.
		 */
		private final int mLibVal;
		private final int mStrResId;
		/**
		 * Filled on the first getDisplayString call and kept for the life of the enum constant, so
		 * later calls ignore the Context they are given.
		 */
		private String mStrVal = null;

		private final int mStrResIdLong;
		private String mStrValLong = null;

		/**
		 * An enum constructor cannot touch the static lookup map, because the map is still unset
		 * while the constants are being built. That is why the map is filled in a static block
		 * instead.
		 */
		SigStatus(int libVal, int strResId, int strResIdLong) {
			mLibVal = libVal;
			mStrResId = strResId;
			mStrResIdLong = strResIdLong;
		}

		/**
		 * Get the signature status corresponding to the library value given.
		 *
		 * @param libVal the library value
		 * @return The signature status that corresponds to the given library value, or {@code null} if there is none.
		 */
		public static SigStatus fromLib(int libVal) {
			// SparseArray.get without a default returns null for an unmapped value. Unlike most
			// enums here, this one has no fallback to UNKNOWN, so callers must check for null.
			return mLibValueMap.get(libVal);
		}

		/**
		 * This initializer must stay above the static block below. Static initializers run in text
		 * order, so if the block came first it would call put on a null field.
		 */
		private static SparseArray<SigStatus> mLibValueMap = new SparseArray<>();

		static {
			// values() lists the constants in declaration order. If two constants shared a library
			// value, the later one would overwrite the earlier in the map.
			for (SigStatus item : SigStatus.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * Get the human readable string representation of this status.
		 *
		 * @param context The context used for getting the resources.
		 * @return the status in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			// The resource string is read once and cached. A locale or configuration change after
			// the first call is not reflected here.
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Get the human readable long string representation of this status.
		 *
		 * @param context The context used for getting the resources.
		 * @return the long status in human readable form.
		 */
		public String getDisplayStringLong(Context context) {
			// The long form is cached separately from the short one, so each resource is read at
			// most once.
			if (mStrValLong == null)
				mStrValLong = context.getResources().getString(mStrResIdLong);
			return mStrValLong;
		}
	}

	/**
	 * What fields to lock after the signature is created
	 */
	public enum FieldLockAction implements PDFLibConstants.PDFLibPersConst {
		/**
		 * No fields are locked
		 */
		NONE(0, 0, R.string.pdf_field_lock_action_none),
		/**
		 * All form fields are locked
		 */
		ALL(1, 1, R.string.pdf_field_lock_action_all),
		/**
		 * Only the specified fields are locked
		 */
		INCLUDE(2, 2, R.string.pdf_field_lock_action_include),
		/**
		 * All fields except the specified ones are locked
		 */
		EXCLUDE(3, 3, R.string.pdf_field_lock_action_exclude);

		/**
		 * The library value and the persistent value are kept apart even though they are equal
		 * today. The persistent value is the one stored by the app, so it must not change when the
		 * library numbering does.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		/**
		 * Stored values are read back through fromPersistent, so changing a constant's persistent
		 * value breaks settings that were saved earlier.
		 */
		private final int mPersistentVal;

		FieldLockAction(int libVal, int persistentVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
			mPersistentVal = persistentVal;
		}

		/**
		 * Get the field lock action corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return the field lock action corresponding to the library value given. If the library value given
		 * has no FieldLockAction, then {@link FieldLockAction#NONE FieldLockAction.NONE} will be returned.
		 */
		public static FieldLockAction fromLib(int libVal) {
			// An unmapped library value falls back to NONE, so an unrecognised action reads as
			// "lock nothing" rather than null.
			return mLibValueMap.get(libVal, NONE);
		}

		/**
		 * Get the field lock action corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return the field lock action corresponding to the persistent value given.
		 */
		public static FieldLockAction fromPersistent(int persistentVal) {
			// An unknown or stale persistent value also falls back to NONE.
			return mPersistentValueMap.get(persistentVal, NONE);
		}

		/**
		 * Both map initializers must stay above the static block that fills them, for the same
		 * text-order reason as in SigStatus.
		 */
		private static SparseArray<FieldLockAction> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<FieldLockAction> mLibValueMap = new SparseArray<>();

		static {
			// Both maps are filled in one pass. Duplicate values within either numbering would
			// make the later constant win.
			for (FieldLockAction item : FieldLockAction.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * Get the field lock action in a human readable form
		 *
		 * @param context the Context used for getting the resources.
		 * @return The field lock action in a human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}
	}

	/**
	 * Which PDF Signature subfilter to use
	 */
	public enum SubFilter implements PDFLibConstants.PDFLibPersConst {
		/**
		 * No subfilter is selected
		 */
		UNKNOWN(0, 0, R.string.pdf_subfilter_unknown),
		/**
		 * The subfilter should be "adbe.x509.rsa-sha1"
		 */
		ADBE_X509_RSA_SHA1(1, 1, R.string.pdf_subfilter_x509_sha1),
		/**
		 * The subfilter should be "adbe.pkcs7.detached"
		 */
		ADBE_PKCS7_DETACHED(2, 2, R.string.pdf_subfilter_pkcs7_detached),
		/**
		 * The subfilter should be "adbe.pkcs7.sha1"
		 */
		ADBE_PKCS7_SHA1(4, 4, R.string.pdf_subfilter_pkcs7_sha1),
		/**
		 * The subfilter should be "ETSI.CAdES.detached"
		 */
		ETSI_CADES_DETACHED(8, 8, R.string.pdf_subfilter_etsi_cades_detached),
		/**
		 * The subfilter should be "ETSI.RFC3161"
		 */
		ETSI_RFC3161(16, 16, R.string.pdf_subfilter_etsi_rfc3161);

		/**
		 * The values are single bits (1, 2, 4, 8, 16), so they can be combined into a mask.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		private final int mPersistentVal;

		SubFilter(int libVal, int persistentVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
			mPersistentVal = persistentVal;
		}

		/**
		 * Get the subfilter corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return the subfilter corresponding to the library value given. If the library value given
		 * has no SubFilter, then {@link SubFilter#UNKNOWN SubFilter.UNKNOWN} will be returned.
		 */
		public static SubFilter fromLib(int libVal) {
			// Only single-bit values map to a constant. A combined mask such as 3 (X509 plus PKCS7
			// detached) is not in the map and yields UNKNOWN.
			return mLibValueMap.get(libVal, UNKNOWN);
		}

		/**
		 * Get the subfilter corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return the subfilter corresponding to the persistent value given.
		 */
		public static SubFilter fromPersistent(int persistentVal) {
			// An unmapped persistent value, including a combined mask, yields UNKNOWN.
			return mPersistentValueMap.get(persistentVal, UNKNOWN);
		}

		/**
		 * These must be declared above the static block that fills them.
		 */
		private static SparseArray<SubFilter> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<SubFilter> mLibValueMap = new SparseArray<>();

		static {
			// Each single-bit value gets its own entry. No entry is made for a combination of
			// bits.
			for (SubFilter item : SubFilter.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * @param context the Context used for getting the resources.
		 * @return The subfilter in a human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Mask with all subfilter bits set
		 */
		public static final int ALL = 0x7FFFFFFF;

		/**
		 * Represents No subfilter value
		 */
		public static final int NONE = 0;
	}

	/**
	 * Encryption algorithm
	 */
	public enum EncryptAlgorithm implements PDFLibConstants.PDFLibPersConst {
		/**
		 * Unknown encryption
		 */
		UNKNOWN(0, 0, R.string.pdf_encrypt_algorithm_unknown, null),
		/**
		 * The algorithm should be "RSA"
		 */
		RSA(1, 1, R.string.pdf_encrypt_algorithm_rsa, "RSA"),
		/**
		 * The algorithm should be "DSA"
		 */
		DSA(2, 2, R.string.pdf_encrypt_algorithm_dsa, "DSA"),
		/**
		 * The algorithm should be "DH"
		 */
		DH(4, 4, R.string.pdf_encrypt_algorithm_dh, null),
		/**
		 * The algorithm should be "EC"
		 */
		EC(8, 8, R.string.pdf_encrypt_algorithm_ec, null),
		/**
		 * The algorithm should be "DSA2"
		 */
		DSA2(16, 16, R.string.pdf_encrypt_algorithm_dsa2, null),
		/**
		 * The algorithm should be "GOST_R3410_94"
		 */
		GOST_R3410_94(32, 32, R.string.pdf_encrypt_algorithm_gost_r_34_11_94, null),
		/**
		 * The algorithm should be "GOST_R3410_2001"
		 */
		GOST_R3410_2001(64, 64, R.string.pdf_encrypt_algorithm_gost_r_34_11_2001, null),
		/**
		 * The algorithm should be "GOST_R3410_94_CC"
		 */
		GOST_R3410_94_CC(128, 128, R.string.pdf_encrypt_algorithm_gost_34_10_94_CC, null),
		/**
		 * The algorithm should be "GOST_R3410_2001_CC"
		 */
		GOST_R3410_2001_CC(256, 256, R.string.pdf_encrypt_algorithm_gost_34_10_2001_CC, null);

		private final int mLibVal;
		private final int mStrResId;
		private final int mPersistentVal;
		private String mStrVal = null;
		/**
		 * This is null for every algorithm except RSA and DSA. getKeyType and getKeyTypesStr pass
		 * that null on to the caller.
		 */
		private String mKeyType;

		EncryptAlgorithm(int libVal, int persistentVal, int strResId, String keyType) {
			mLibVal = libVal;
			mStrResId = strResId;
			mPersistentVal = persistentVal;
			mKeyType = keyType;
		}

		/**
		 * Get the encryption algorithm corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return the encryption algorithm corresponding to the library value given. If the library value given
		 * has no EncryptAlgorithm, then {@link EncryptAlgorithm#UNKNOWN EncryptAlgorithm.UNKNOWN} will be returned.
		 */
		public static EncryptAlgorithm fromLib(int libVal) {
			// A combined bit mask, for example 3 for RSA plus DSA, has no entry and yields
			// UNKNOWN.
			return mLibValueMap.get(libVal, UNKNOWN);
		}

		/**
		 * Get the encryption algorithm corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return the encryption algorithm corresponding to the persistent value given.
		 */
		public static EncryptAlgorithm fromPersistent(int persistentVal) {
			// An unknown stored value yields UNKNOWN instead of null.
			return mPersistentValueMap.get(persistentVal, UNKNOWN);
		}

		/**
		 * Keep these above the static block so the maps exist before it runs.
		 */
		private static SparseArray<EncryptAlgorithm> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<EncryptAlgorithm> mLibValueMap = new SparseArray<>();

		static {
			// All values are distinct powers of two (0 to 256), so neither map has collisions.
			for (EncryptAlgorithm item : EncryptAlgorithm.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * @param context The Context used for getting the resources.
		 * @return The encryption algorithm in a human readable form
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Get the key type corresponding to the enum
		 *
		 * @return the key type
		 */
		public String getKeyType() {
			// The result can be null. Only RSA and DSA carry a key type string.
			return mKeyType;
		}

		/**
		 * Get the key types of the given algorithms
		 *
		 * @return the array of the key types, in the set's iteration order
		 */
		public static String[] getKeyTypesStr(EnumSet<EncryptAlgorithm> algorithmSet) {
			// The array length equals the set size, so an empty set gives an empty array.
			// Algorithms without a key type leave a null slot rather than being skipped.
			String[] types = new String[algorithmSet.size()];
			int i = 0;
			// EnumSet iterates in declaration order, not insertion order. For example, {EC, RSA}
			// gives ["RSA", null].
			for (EncryptAlgorithm algorithm : algorithmSet) {
				types[i] = algorithm.getKeyType();
				i++;
			}
			return types;
		}

		/**
		 * Mask with all encryption algorithm bits set
		 */
		public static final int ALL = 0x7FFFFFFF;

		/**
		 * Represents No use of encryption algorithm values
		 */
		public static final int NONE = 0;
	}

	/**
	 * Digest algorithm
	 */
	public enum DigestAlgorithm implements PDFLibConstants.PDFLibPersConst {
		/**
		 * Unknown digest algorithm
		 */
		UNKNOWN(0, 0, R.string.pdf_digest_algorithm_unknown),
		/**
		 * The algorithm should be "SHA-256"
		 */
		SHA256(2, 2, R.string.pdf_digest_algorithm_sha256),
		/**
		 * The algorithm should be "SHA-384"
		 */
		SHA384(4, 4, R.string.pdf_digest_algorithm_sha384),
		/**
		 * The algorithm should be "SHA-512"
		 */
		SHA512(8, 8, R.string.pdf_digest_algorithm_sha512),
		/**
		 * The algorithm should be "SHA1"
		 */
		SHA1(1, 1, R.string.pdf_digest_algorithm_sha1),
		/**
		 * The algorithm should be "RIPEMD160"
		 */
		RIPEMD160(16, 16, R.string.pdf_digest_algorithm_ripemd160),
		/**
		 * The algorithm should be "MD2"
		 */
		MD2(32, 32, R.string.pdf_digest_algorithm_md2),
		/**
		 * The algorithm should be "MD4"
		 */
		MD4(64, 64, R.string.pdf_digest_algorithm_md4),
		/**
		 * The algorithm should be "MD5"
		 */
		MD5(128, 128, R.string.pdf_digest_algorithm_md5),
		/**
		 * The algorithm should be "MDC2"
		 */
		MDC2(256, 256, R.string.pdf_digest_algorithm_mdc2),
		/**
		 * The algorithm should be "SHA"
		 */
		SHA(512, 512, R.string.pdf_digest_algorithm_sha),
		/**
		 * The algorithm should be "GOST_R3411_94"
		 */
		GOST_R3411_94(1024, 1024, R.string.pdf_digest_algorithm_gost_r_34_11_1994);

		/**
		 * SHA1 is declared after SHA512 although its value is the lowest (1). Ordinal order
		 * therefore differs from bit order, and EnumSet iteration follows declaration order.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private final int mPersistentVal;
		private String mStrVal = null;

		DigestAlgorithm(int libVal, int persistentVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
			mPersistentVal = persistentVal;
		}

		/**
		 * Get the digest algorithm corresponding to the library value given.
		 *
		 * @param libVal The library value.
		 * @return The digest algorithm corresponding to the library value given. If the library value given
		 * has no DigestAlgorithm, then {@link DigestAlgorithm#UNKNOWN DigestAlgorithm.UNKNOWN} will be returned.
		 */
		public static DigestAlgorithm fromLib(int libVal) {
			// Only a single-bit value maps. A mask such as 6 (SHA-256 plus SHA-384) yields
			// UNKNOWN.
			return mLibValueMap.get(libVal, UNKNOWN);
		}

		/**
		 * Get the digest algorithm corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return The digest algorithm corresponding to the persistent value given.
		 */
		public static DigestAlgorithm fromPersistent(int persistentVal) {
			// An unknown stored value yields UNKNOWN.
			return mPersistentValueMap.get(persistentVal, UNKNOWN);
		}

		/**
		 * Keep these above the static block that fills them.
		 */
		private static SparseArray<DigestAlgorithm> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<DigestAlgorithm> mLibValueMap = new SparseArray<>();

		static {
			// Every value is a distinct bit from 1 to 1024, so each constant gets its own entry in
			// both maps.
			for (DigestAlgorithm item : DigestAlgorithm.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The digest algorithm in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Mask with all digest algorithm bits set
		 */
		public static final int ALL = 0x7FFFFFFF;

		/**
		 * Represents No use of digest algorithm values
		 */
		public static final int NONE = 0;
	}

	/**
	 * Filter
	 */
	public enum Filter implements PDFLibConstants.PDFLibPersConst {
		/**
		 * Unknown filter
		 */
		UNKNOWN(0, 0, R.string.pdf_filter_unknown),
		/**
		 * The filter should be "Adobe.PPKLite"
		 */
		ADOBE_PPKLITE(1, 1, R.string.pdf_filter_adobe_ppklite);

		private final int mLibVal;
		private final int mStrResId;
		private final int mPersistentVal;
		private String mStrVal = null;

		Filter(int libVal, int persistentVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
			mPersistentVal = persistentVal;
		}

		/**
		 * Get the filter corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The filter corresponding to the library value given. If the library value given
		 * has no Filter, then {@link Filter#UNKNOWN Filter.UNKNOWN} will be returned.
		 */
		public static Filter fromLib(int libVal) {
			// Any value other than 1 yields UNKNOWN, because ADOBE_PPKLITE is the only real
			// filter.
			return mLibValueMap.get(libVal, UNKNOWN);
		}

		/**
		 * Get the filter corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return The filter corresponding to the persistent value given.
		 */
		public static Filter fromPersistent(int persistentVal) {
			return mPersistentValueMap.get(persistentVal, UNKNOWN);
		}

		/**
		 * These must be declared before the static block.
		 */
		private static SparseArray<Filter> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<Filter> mLibValueMap = new SparseArray<>();

		static {
			for (Filter item : Filter.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * @param context The context used for getting the resources.
		 * @return the filter in a human readable form
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Mask with all filter bits set
		 */
		public static final int ALL = 0x7FFFFFFF;

		/**
		 * Represents No use of filter values
		 */
		public static final int NONE = 0;
	}

	/**
	 * MDP Permissions
	 */
	public enum MDPPermissions implements PDFLibConstants.PDFLibPersConst {
		/**
		 * No permissions up to now
		 */
		UNKNOWN(0, 0, R.string.pdf_mdp_permissions_unknown),
		/**
		 * No changes to the document are permitted; any change to the document invalidates the signature.
		 */
		NONE(1, 1, R.string.pdf_mdp_permissions_none),
		/**
		 * Permitted changes are filling in forms, instantiating page templates, and signing; other changes invalidate the signature.
		 */
		LEVEL2(2, 2, R.string.pdf_mdp_permissions_level2),
		/**
		 * Permitted changes are the same as for level 2, as well as annotation creation, deletion, and modification; other changes invalidate the signature.
		 */
		LEVEL3(3, 3, R.string.pdf_mdp_permissions_level3);

		/**
		 * merge compares ordinals, so the declaration order NONE, LEVEL2, LEVEL3 is what defines
		 * "more restrictive". Reordering these constants changes the result of merge.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private final int mPersistentVal;
		private String mStrVal = null;

		MDPPermissions(int libVal, int persistentVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
			mPersistentVal = persistentVal;
		}

		/**
		 * Get the MDP permissions corresponding to the library value given.
		 *
		 * @param libVal The library value.
		 * @return The MDP permissions corresponding to the library value given. If the library value given
		 * has no MDPPermissions, then {@link MDPPermissions#UNKNOWN MDPPermissions.UNKNOWN} will be returned.
		 */
		public static MDPPermissions fromLib(int libVal) {
			// An unmapped value yields UNKNOWN, which merge treats as "no restriction known".
			return mLibValueMap.get(libVal, UNKNOWN);
		}

		/**
		 * Get the MDP permissions corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return The MDP permissions corresponding to the persistent value given.
		 */
		public static MDPPermissions fromPersistent(int persistentVal) {
			// An unknown stored value yields UNKNOWN.
			return mPersistentValueMap.get(persistentVal, UNKNOWN);
		}

		/**
		 * Keep these above the static block that fills them.
		 */
		private static SparseArray<MDPPermissions> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<MDPPermissions> mLibValueMap = new SparseArray<>();

		static {
			for (MDPPermissions item : MDPPermissions.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The MDP permissions in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Merge two MDP permissions
		 *
		 * @param other The other MDP permissions to merge with.
		 * @return The more restrictive MDP permissions of the two, ignoring UNKNOWN. E.g. MDPPermissions.NONE and MDPPermissions.LEVEL2 will return MDPPermissions.NONE.
		 */
		public MDPPermissions merge(MDPPermissions other) {
			// UNKNOWN never wins a merge. For example, UNKNOWN.merge(LEVEL2) gives LEVEL2, and
			// UNKNOWN.merge(UNKNOWN) gives UNKNOWN.
			if (this == UNKNOWN)
				return other;
			// The lower ordinal is the stricter permission. NONE.merge(LEVEL3) gives NONE, and
			// LEVEL3.merge(LEVEL2) gives LEVEL2. For equal values, other is returned, which is the
			// same constant.
			if (other == UNKNOWN)
				return this;
			else if (this.ordinal() < other.ordinal())
				return this;
			else
				return other;
		}
	}

	/**
	 * Type of PDF Signature
	 */
	public enum SigType implements PDFLibConstants.PDFLibPersConst {
		/**
		 * Unknown signature type
		 */
		UNKNOWN(0, 0, R.string.pdf_sig_type_unknown, R.string.pdf_sig_type_unknown),
		/**
		 * The signature type is "Certification"
		 */
		CERTIFICATION(1, 1, R.string.pdf_sig_type_certification, R.string.pdf_sig_type_certified_by),
		/**
		 * The signature type is "Approval"
		 */
		APPROVAL(2, 2, R.string.pdf_sig_type_approval, R.string.pdf_sig_type_approved_by),
		/**
		 * The signature type is "Usage Rights"
		 */
		USAGE_RIGHTS(4, 4, R.string.pdf_sig_type_usage_rights, R.string.pdf_sig_type_usage_rights_by),
		/**
		 * The signature type is "Timestamp"
		 */
		TIME_STAMP(8, 8, R.string.pdf_sig_type_timestamp, R.string.pdf_sig_type_timestamped_by);

		/**
		 * Each type has two display forms: a noun form ("Certification") and an attribution form
		 * ("Certified by"). UNKNOWN uses the same resource for both.
		 */
		private final int mLibVal;
		private final int mStrResId;
		/**
		 * This is the attribution-form resource, cached separately in mStrVal2.
		 */
		private final int mStrResId2;
		private final int mPersistentVal;
		private String mStrVal = null;
		private String mStrVal2 = null;

		SigType(int libVal, int persistentVal, int strResId, int strResId2) {
			mLibVal = libVal;
			mStrResId = strResId;
			mStrResId2 = strResId2;
			mPersistentVal = persistentVal;
		}

		/**
		 * Get the signature type corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The signature type corresponding to the library value given. If the library value given
		 * has no SigType, then {@link SigType#UNKNOWN SigType.UNKNOWN} will be returned.
		 */
		public static SigType fromLib(int libVal) {
			// The values are single bits (1, 2, 4, 8). A combined mask yields UNKNOWN.
			return mLibValueMap.get(libVal, UNKNOWN);
		}

		/**
		 * Get the signature type corresponding to the persistent value given.
		 *
		 * @param persistentVal The persistent value given.
		 * @return The signature type corresponding to the persistent value given.
		 */
		public static SigType fromPersistent(int persistentVal) {
			// An unknown stored value yields UNKNOWN.
			return mPersistentValueMap.get(persistentVal, UNKNOWN);
		}

		/**
		 * These must be declared before the static block.
		 */
		private static SparseArray<SigType> mPersistentValueMap = new SparseArray<>();
		private static SparseArray<SigType> mLibValueMap = new SparseArray<>();

		static {
			for (SigType item : SigType.values()) {
				mPersistentValueMap.put(item.mPersistentVal, item);
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		@Override
		public int toPersistent() {
			return mPersistentVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The signature type in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The signature type in human readable form, the form this is used is "Certified by", "Approved by" and so on.
		 */
		public String getDisplayString2(Context context) {
			// This is cached independently of mStrVal, so each form is read at most once.
			if (mStrVal2 == null)
				mStrVal2 = context.getResources().getString(mStrResId2);
			return mStrVal2;
		}
	}

	/**
	 * Signature specific status returned by the library
	 */
	public enum SigSignStatus implements PDFLibConstants.PDFLibConst {
		/**
		 * The signature status is unknown
		 */
		UNKNOWN(0, R.string.pdf_sig_sign_status_unknown, SigStatus.UNKNOWN),
		/**
		 * The signature status is OK
		 */
		OK(1, R.string.pdf_sig_sign_status_ok, SigStatus.VERIFIED),
		/**
		 * The signature status is not supported
		 */
		NOT_SUPPORTED(2, R.string.pdf_sig_sign_status_not_supported, SigStatus.INVALID),
		/**
		 * The signature status is unexpected
		 */
		UNEXPECTED(3, R.string.pdf_sig_sign_status_unexpected, SigStatus.INVALID),
		/**
		 * There was a failure on the digest
		 */
		DIGEST_FAILURE(4, R.string.pdf_sig_sign_status_digest_failure, SigStatus.INVALID),
		/**
		 * There was a failure on the signature
		 */
		SIGNATURE_FAILURE(5, R.string.pdf_sig_sign_status_signature_failure, SigStatus.INVALID),
		/**
		 * There was a failure on the certificate
		 */
		CERTIFICATE_FAILURE(6, R.string.pdf_sig_sign_status_certificate_failure, SigStatus.INVALID);

		/**
		 * Each library status carries the SigStatus it collapses to. Every failure code maps to
		 * INVALID, and only OK maps to VERIFIED.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;
		/**
		 * This is set once in the constructor and never changed afterwards.
		 */
		private SigStatus mSigStatus;

		SigSignStatus(int libVal, int strResId, SigStatus sigStatus) {
			mLibVal = libVal;
			mStrResId = strResId;
			mSigStatus = sigStatus;
		}

		/**
		 * Get the signature status corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The signature status corresponding to the library value given. If the library value given
		 * has no SigSignStatus, then {@code null} will be returned.
		 */
		public static SigSignStatus fromLib(int libVal) {
			// This returns null, not UNKNOWN, for an unmapped library value.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<SigSignStatus> mLibValueMap = new SparseArray<>();

		static {
			for (SigSignStatus item : SigSignStatus.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The signature status in human readable form
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Convert the signature status to {@link SigStatus}
		 *
		 * @return the signature status corresponding to one of the {@link SigStatus} values
		 */
		public SigStatus toSigStatus() {
			// Several distinct failures reduce to the same SigStatus.INVALID, so the detail is
			// kept only in this enum.
			return mSigStatus;
		}
	}

	/**
	 * PDF Signature modification specific status returned by the library
	 */
	public enum SigModStatus implements PDFLibConstants.PDFLibConst {
		/**
		 * The modification status is unknown
		 */
		UNKNOWN(0, R.string.pdf_sig_mod_status_unknown, SigStatus.UNKNOWN),
		/**
		 * The modification status is OK
		 */
		OK(1, R.string.pdf_sig_mod_status_ok, SigStatus.VERIFIED),
		/**
		 * The modification status is failure
		 */
		FAILURE(2, R.string.pdf_sig_mod_status_failure, SigStatus.INVALID),
		/**
		 * The modification status is unexpected
		 */
		UNEXPECTED(3, R.string.pdf_sig_mod_status_unexpected, SigStatus.INVALID),
		/**
		 * The modification status is invalid revision
		 */
		INVALID_REVISION(4, R.string.pdf_sig_mod_status_invalid_revision, SigStatus.INVALID);

		/**
		 * Only OK maps to VERIFIED and UNKNOWN to UNKNOWN. Every other modification status maps to
		 * INVALID.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;
		private SigStatus mSigStatus;

		SigModStatus(int libVal, int strResId, SigStatus sigStatus) {
			mLibVal = libVal;
			mStrResId = strResId;
			mSigStatus = sigStatus;
		}

		/**
		 * Get the signature modification status corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The signature modification status corresponding to the library value given. If the library value given
		 * has no SigModStatus, then {@code null} will be returned.
		 */
		public static SigModStatus fromLib(int libVal) {
			// This returns null for an unmapped value. There is no fallback to UNKNOWN.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<SigModStatus> mLibValueMap = new SparseArray<>();

		static {
			for (SigModStatus item : SigModStatus.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The signature modification status in human readable form
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Convert the signature modification status to {@link SigStatus}
		 *
		 * @return the signature modification status corresponding to one of the {@link SigStatus} values
		 */
		public SigStatus toSigStatus() {
			// The SigStatus returned is fixed per constant by its constructor argument.
			return mSigStatus;
		}
	}

	/**
	 * Time stamp specific status returned by the library
	 */
	public enum TimeStampStatus implements PDFLibConstants.PDFLibConst {
		/**
		 * The timestamp status is unknown.
		 */
		UNKNOWN(0, R.string.pdf_ts_status_unknown, SigStatus.UNKNOWN),
		/**
		 * The timestamp status is ok.
		 */
		OK(1, R.string.pdf_ts_status_ok, SigStatus.VERIFIED),
		/**
		 * The timestamp status is unexpected.
		 */
		UNEXPECTED(2, R.string.pdf_ts_status_unexpected, SigStatus.INVALID),
		/**
		 * The timestamp certificate has an error.
		 */
		CERTIFICATE_ERROR(3, R.string.pdf_ts_status_certificate_error, SigStatus.INVALID),
		/**
		 * The timestamp signature has an error.
		 */
		SIGNATURE_ERROR(4, R.string.pdf_ts_status_signature_error, SigStatus.INVALID),
		/**
		 * The timestamp digest has an error.
		 */
		DIGEST_ERROR(5, R.string.pdf_ts_status_digest_error, SigStatus.INVALID),
		/**
		 * The timestamp result is invalid.
		 */
		INVALID_RESULT(6, R.string.pdf_ts_status_invalid_result, SigStatus.INVALID),
		/**
		 * The timestamp has a problem with its authority name.
		 */
		AUTHORITY_NAME_ERROR(7, R.string.pdf_ts_status_authority_name_error, SigStatus.INVALID);

		/**
		 * As with signature statuses, every timestamp error code collapses to INVALID.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;
		private SigStatus mSigStatus;

		TimeStampStatus(int libVal, int strResId, SigStatus sigStatus) {
			mLibVal = libVal;
			mStrResId = strResId;
			mSigStatus = sigStatus;
		}

		/**
		 * Get the timestamp status corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The timestamp status corresponding to the library value given. If the library value given
		 * has no TimeStampStatus, then {@code null} will be returned.
		 */
		public static TimeStampStatus fromLib(int libVal) {
			// This returns null for an unmapped value.
			return mLibValueMap.get(libVal);
		}

		/**
		 * This must be declared before the static block.
		 */
		private static SparseArray<TimeStampStatus> mLibValueMap = new SparseArray<>();

		static {
			for (TimeStampStatus item : TimeStampStatus.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The timestamp status in human readable form
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Convert the timestamp status to {@link SigStatus}
		 *
		 * @return the timestamp status corresponding to one of the {@link SigStatus} values
		 */
		public SigStatus toSigStatus() {
			// The detail of which timestamp check failed is lost in this conversion.
			return mSigStatus;
		}
	}

	/**
	 * Certificate specific status returned by the library
	 */
	public enum CertStatus implements PDFLibConstants.PDFLibConst {
		/**
		 * The certificate status is unknown
		 */
		UNKNOWN(0, R.string.pdf_cert_status_unknown, SigStatus.UNKNOWN),
		/**
		 * The certificate status is OK
		 */
		OK(1, R.string.pdf_cert_status_ok, SigStatus.VERIFIED),
		/**
		 * The certificate status is unexpected
		 */
		UNEXPECTED(2, R.string.pdf_cert_status_unexpected, SigStatus.INVALID),
		/**
		 * The certificate status is unknown CA
		 */
		UNKNWON_CA(3, R.string.pdf_cert_status_unknown_ca, SigStatus.INVALID),
		/**
		 * The certificate status is Time Invalid
		 */
		TIME_INVALID(4, R.string.pdf_cert_status_time_invalid, SigStatus.INVALID),
		/**
		 * The certificate status is invalid
		 */
		INVALID(5, R.string.pdf_cert_status_invalid, SigStatus.INVALID),
		/**
		 * The certificate status is revoked
		 */
		REVOKED(6, R.string.pdf_cert_status_revoked, SigStatus.INVALID),
		/**
		 * The certificate status is for an invalid purpose
		 */
		INVALID_PURPOSE(7, R.string.pdf_cert_status_invalid_purpose, SigStatus.INVALID),
		/**
		 * The certificate status is signature failure
		 */
		SIGNATURE_FAILURE(8, R.string.pdf_cert_status_signature_failure, SigStatus.INVALID),
		/**
		 * The certificate status is CRL error
		 */
		CRL_ERROR(9, R.string.pdf_cert_status_crl_error, SigStatus.INVALID),
		/**
		 * The certificate status is not trusted
		 */
		NOT_TRUSTED(10, R.string.pdf_cert_status_not_trusted, SigStatus.INVALID);

		/**
		 * Every code other than OK and UNKNOWN maps to INVALID, including NOT_TRUSTED and
		 * UNKNWON_CA.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;
		private SigStatus mSigStatus;

		CertStatus(int libVal, int strResId, SigStatus sigStatus) {
			mLibVal = libVal;
			mStrResId = strResId;
			mSigStatus = sigStatus;
		}

		/**
		 * Get the certificate status corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The certificate status corresponding to the library value given. If the library value given
		 * has no CertStatus, then {@code null} will be returned.
		 */
		public static CertStatus fromLib(int libVal) {
			// This returns null for an unmapped value.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<CertStatus> mLibValueMap = new SparseArray<>();

		static {
			for (CertStatus item : CertStatus.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The certificate status in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}

		/**
		 * Convert the certificate status to {@link SigStatus}
		 *
		 * @return the certificate status corresponding to one of the {@link SigStatus} values
		 */
		public SigStatus toSigStatus() {
			// The SigStatus returned is fixed per constant by its constructor argument.
			return mSigStatus;
		}
	}

	/**
	 * Certificate key usage
	 */
	public enum CertKeyUsage implements PDFLibConstants.PDFLibConst {
		/**
		 * Certificate key usage is digital signature
		 */
		DIGITAL_SIGNATURE(1, R.string.pdf_cert_key_usage_digital_signature),
		/**
		 * Certificate key usage is non repudiation
		 */
		NON_REPUDIATION(2, R.string.pdf_cert_key_usage_non_repudiation),
		/**
		 * Certificate key usage is key encipherment
		 */
		KEY_ENCIPHERMENT(4, R.string.pdf_cert_key_usage_key_encipherment),
		/**
		 * Certificate key usage is data encipherment
		 */
		DATA_ENCIPHERMENT(8, R.string.pdf_cert_key_usage_data_encipherment),
		/**
		 * Certificate key usage is key agreement
		 */
		KEY_AGREEMENT(16, R.string.pdf_cert_key_usage_key_agreement),
		/**
		 * Certificate key usage is key certificate signing
		 */
		KEY_CERT_SIGN(32, R.string.pdf_cert_key_usage_key_cert_sign),
		/**
		 * Certificate key usage is CRL signing
		 */
		CRL_SIGN(64, R.string.pdf_cert_key_usage_crl_sign),
		/**
		 * Certificate key usage is encipher only
		 */
		ENCIPHER_ONLY(128, R.string.pdf_cert_key_usage_encipher_only),
		/**
		 * Certificate key usage is decipher only
		 */
		DECIPHER_ONLY(256, R.string.pdf_cert_key_usage_decipher_only);

		/**
		 * The values are single bits from 1 to 256, and no constant has value 0.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		private CertKeyUsage(int libVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
		}

		/**
		 * Get the certificate key usage corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The certificate key usage corresponding to the library value given. If the library value given
		 * has no CertKeyUsage, then {@code null} will be returned.
		 */
		public static CertKeyUsage fromLib(int libVal) {
			// Only single bits map. 0 and combined masks such as 3 return null, so a caller
			// holding a usage mask must test each bit separately.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<CertKeyUsage> mLibValueMap = new SparseArray<>();

		static {
			for (CertKeyUsage item : CertKeyUsage.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The certificate key usage in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}
	}

	/**
	 * Certificate extended key usage extension
	 */
	public enum CertXKeyUsage implements PDFLibConstants.PDFLibConst {
		/**
		 * The extension type is server authentication
		 */
		SERVER_AUTH(1, R.string.pdf_cert_xkey_usage_server_auth),
		/**
		 * The extension type is client authentication
		 */
		CLIENT_AUTH(2, R.string.pdf_cert_xkey_usage_client_auth),
		/**
		 * The extension type is email protection
		 */
		EMAIL_PROTECTION(4, R.string.pdf_cert_xkey_usage_email_protection),
		/**
		 * The extension type is code signing
		 */
		CODE_SIGN(8, R.string.pdf_cert_xkey_usage_code_sign),
		/**
		 * The extension type is SGC
		 */
		SGC(16, R.string.pdf_cert_xkey_usage_sgc),
		/**
		 * The extension type is OCSP signing
		 */
		OCSP_SIGN(32, R.string.pdf_cert_xkey_usage_ocsp_sign),
		/**
		 * The extension type is timestamp
		 */
		TIMESTAMP(64, R.string.pdf_cert_xkey_usage_timestamp),
		/**
		 * The extension type is DVCS
		 */
		DVCS(128, R.string.pdf_cert_xkey_usage_dvcs);

		/**
		 * The values are single bits from 1 to 128, and there is no zero or UNKNOWN constant.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		private CertXKeyUsage(int libVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
		}

		/**
		 * Get the certificate extended key usage extension corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The certificate extended key usage extension corresponding to the library value given. If the library value given
		 * has no CertXKeyUsage, then {@code null} will be returned.
		 */
		public static CertXKeyUsage fromLib(int libVal) {
			// 0 and combined masks return null. Test each bit of a mask on its own.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<CertXKeyUsage> mLibValueMap = new SparseArray<>();

		static {
			for (CertXKeyUsage item : CertXKeyUsage.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The certificate extended key usage in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}
	}

	/**
	 * Document modification detection reason
	 */
	public enum MDReason implements PDFLibConstants.PDFLibConst {
		/**
		 * Unknown modification detection reason
		 */
		UNKNOWN(0, R.string.pdf_sig_md_reason_unknown),
		/**
		 * Root object is the reason for the modification detection
		 */
		ROOT_OBJ(1, R.string.pdf_sig_md_reason_root_obj),
		/**
		 * Catalog is the reason for the modification detection
		 */
		CATALOG(2, R.string.pdf_sig_md_reason_catalog),
		/**
		 * Trailing dictionary is the reason for the modification detection
		 */
		TRAILING_DICT(3, R.string.pdf_sig_md_reason_trailing_dict),
		/**
		 * Additional action is the reason for the modification detection
		 */
		ADDITIONAL_ACTIONS(4, R.string.pdf_sig_md_reason_additional_actions),
		/**
		 * Legal is the reason for the modification detection
		 */
		LEGAL(5, R.string.pdf_sig_md_reason_legal),
		/**
		 * Perms is the reason for the modification detection
		 */
		PERMS(6, R.string.pdf_sig_md_reason_perms),
		/**
		 * Pages is the reason for the modification detection
		 */
		PAGES(7, R.string.pdf_sig_md_reason_pages),
		/**
		 * Names is the reason for the modification detection
		 */
		NAMES(8, R.string.pdf_sig_md_reason_names),
		/**
		 * Info dictionary is the reason for the modification detection
		 */
		INFO_DICT(9, R.string.pdf_sig_md_reason_info_dict),
		/**
		 * Page template name is the reason for the modification detection
		 */
		PAGE_TEMPLATE_NAME(10, R.string.pdf_sig_md_reason_page_template_name),
		/**
		 * Spawn template is the reason for the modification detection
		 */
		SPAWN_TEMPLATE(11, R.string.pdf_sig_md_reason_spawn_template),
		/**
		 * Page is the reason for the modification detection
		 */
		PAGE(12, R.string.pdf_sig_md_reason_page),
		/**
		 * Page mismatch is the reason for the modification detection
		 */
		PAGE_MISMATCH(13, R.string.pdf_sig_md_reason_page_mismatch),
		/**
		 * Page add is the reason for the modification detection
		 */
		PAGE_ADD(14, R.string.pdf_sig_md_reason_page_add),
		/**
		 * Page no template is the reason for the modification detection
		 */
		PAGE_NO_TEMPLATE(15, R.string.pdf_sig_md_reason_page_no_template),
		/**
		 * Annotations is the reason for the modification detection
		 */
		ANNOTATIONS(16, R.string.pdf_sig_md_reason_annotations),
		/**
		 * Annotation create is the reason for the modification detection
		 */
		ANNOTATION_CREATE(17, R.string.pdf_sig_md_reason_annotation_create),
		/**
		 * Annotation delete is the reason for the modification detection
		 */
		ANNOTATION_DELETE(18, R.string.pdf_sig_md_reason_annotation_delete),
		/**
		 * Annotation modify is the reason for the modification detection
		 */
		ANNOTATION_MODIFY(19, R.string.pdf_sig_md_reason_annotation_modify),
		/**
		 * Annotation modify type is the reason for the modification detection
		 */
		ANNOTATION_MODIFY_TYPE(20, R.string.pdf_sig_md_reason_annotation_modify_type),
		/**
		 * Form field add is the reason for the modification detection
		 */
		FORM_FIELD_ADD(21, R.string.pdf_sig_md_reason_form_field_add),
		/**
		 * Form field delete is the reason for the modification detection
		 */
		FORM_FIELD_DELETE(22, R.string.pdf_sig_md_reason_form_field_delete),
		/**
		 * Form field fill in is the reason for the modification detection
		 */
		FORM_FIELD_FILL_IN(23, R.string.pdf_sig_md_reason_form_field_fill_in),
		/**
		 * Form field modify is the reason for the modification detection
		 */
		FORM_FIELD_MODIFY(24, R.string.pdf_sig_md_reason_form_field_modify),
		/**
		 * Signature add is the reason for the modification detection
		 */
		SIGNATURE_ADD(25, R.string.pdf_sig_md_reason_signature_add),
		/**
		 * Signature sign is the reason for the modification detection
		 */
		SIGNATURE_SIGN(26, R.string.pdf_sig_md_reason_signature_sign),
		/**
		 * Signature clear is the reason for the modification detection
		 */
		SIGNATURE_CLEAR(27, R.string.pdf_sig_md_reason_signature_clear),
		/**
		 * Signature modify is the reason for the modification detection
		 */
		SIGNATURE_MODIFY(28, R.string.pdf_sig_md_reason_signature_modify),
		/**
		 * Embedded files is the reason for the modification detection
		 */
		EMBEDDED_FILES(29, R.string.pdf_sig_md_reason_embedded_files),
		/**
		 * Templates is the reason for the modification detection
		 */
		TEMPLATES(30, R.string.pdf_sig_md_reason_templates);

		/**
		 * The values run 0 to 30 in sequence. They are plain codes, not bits.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		MDReason(int libVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
		}

		/**
		 * Get the MD Reason corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The MD Reason corresponding to the library value given. If the library value given
		 * has no MDReason, then {@code null} will be returned.
		 */
		public static MDReason fromLib(int libVal) {
			// This returns null for any value outside 0 to 30.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<MDReason> mLibValueMap = new SparseArray<>();

		static {
			for (MDReason item : MDReason.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * Get the human readable string of the MD reason
		 *
		 * @param context The context used for getting the resources
		 * @return The MD reason in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}
	}

	/**
	 * Document modification detection status
	 */
	public enum MDStatus implements PDFLibConstants.PDFLibConst {
		/**
		 * Unknown modification detection status
		 */
		UNKNOWN(0, R.string.pdf_sig_md_status_unknown),
		/**
		 * Unmodified modification detection status
		 */
		UNMODIFIED(1, R.string.pdf_sig_md_status_unmodified),
		/**
		 * Modified legal modification detection status
		 */
		MODIFIED_LEGAL(2, R.string.pdf_sig_md_status_modified_legal),
		/**
		 * Modified illegal modification detection status
		 */
		MODIFIED_ILLEGAL(3, R.string.pdf_sig_md_status_modified_illegal);

		/**
		 * The values run 0 to 3 in sequence, as plain codes.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		MDStatus(int libVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
		}

		/**
		 * Get the MD status corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The MD status corresponding to the library value given. If the library value given
		 * has no MDStatus, then {@code null} will be returned.
		 */
		public static MDStatus fromLib(int libVal) {
			// This returns null for a value outside 0 to 3.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<MDStatus> mLibValueMap = new SparseArray<>();

		static {
			for (MDStatus item : MDStatus.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * Get the human readable string of the MD status
		 *
		 * @param context The context used for getting the resources.
		 * @return The MD status in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}
	}

	/**
	 * Type of certificate extension
	 */
	public enum CertExtensionType implements PDFLibConstants.PDFLibConst {
		/**
		 * Unknown certificate extension
		 */
		UNKNOWN(0, R.string.pdf_cert_extn_type_unknown),
		/**
		 * Authority key identifier certificate extension
		 */
		AUTHORITY_KEY_IDENTIFIER(1, R.string.pdf_cert_extn_type_authority_key_identifier),
		/**
		 * Subject key identifier certificate extension
		 */
		SUBJECT_KEY_IDENTIFIER(2, R.string.pdf_cert_extn_type_subject_key_identifier),
		/**
		 * Key usage certificate extension
		 */
		KEY_USAGE(3, R.string.pdf_cert_extn_type_key_usage),
		/**
		 * Certificate policies certificate extension
		 */
		CERTIFICATE_POLICIES(4, R.string.pdf_cert_extn_type_certificate_policies),
		/**
		 * Policy mappings certificate extension
		 */
		POLICY_MAPPINGS(5, R.string.pdf_cert_extn_type_policy_mappings),
		/**
		 * Subject alternative name certificate extension
		 */
		SUBJECT_ALTERNATIVE_NAME(6, R.string.pdf_cert_extn_type_subject_alternative_name),
		/**
		 * Issuer alternative name certificate extension
		 */
		ISSUER_ALTERNATIVE_NAME(7, R.string.pdf_cert_extn_type_issuer_alternative_name),
		/**
		 * Subject directory attributes certificate extension
		 */
		SUBJECT_DIRECTORY_ATTRIBUTES(8, R.string.pdf_cert_extn_type_subject_directory_attributes),
		/**
		 * Basic constraints certificate extension
		 */
		BASIC_CONSTRAINTS(9, R.string.pdf_cert_extn_type_basic_constraints),
		/**
		 * Name constraints certificate extension
		 */
		NAME_CONSTRAINTS(10, R.string.pdf_cert_extn_type_name_constraints),
		/**
		 * Policy constraints certificate extension
		 */
		POLICY_CONSTRAINTS(11, R.string.pdf_cert_extn_type_policy_constraints),
		/**
		 * Extended key usage certificate extension
		 */
		EXTENDED_KEY_USAGE(12, R.string.pdf_cert_extn_type_extended_key_usage),
		/**
		 * CRL distribution points certificate extension
		 */
		CRL_DISTRIBUTION_POINTS(13, R.string.pdf_cert_extn_type_crl_distribution_points),
		/**
		 * Inhibit any policy certificate extension
		 */
		INHIBIT_ANY_POLICY(14, R.string.pdf_cert_extn_type_inhibit_any_policy),
		/**
		 * Freshest CRL certificate extension
		 */
		FRESHEST_CRL(15, R.string.pdf_cert_extn_type_freshest_crl),
		/**
		 * Authority information access certificate extension
		 */
		AUTHORITY_INFORMATION_ACCESS(16, R.string.pdf_cert_extn_type_authority_information_access),
		/**
		 * Subject information access certificate extension
		 */
		SUBJECT_INFORMATION_ACCESS(17, R.string.pdf_cert_extn_type_subject_information_access);

		/**
		 * The values run 0 to 17 in sequence, as plain codes.
		 */
		private final int mLibVal;
		private final int mStrResId;
		private String mStrVal = null;

		CertExtensionType(int libVal, int strResId) {
			mLibVal = libVal;
			mStrResId = strResId;
		}

		/**
		 * Get the certificate extension type corresponding to the library value given.
		 *
		 * @param libVal The library value
		 * @return The certificate extension type corresponding to the library value given. If the library value given
		 * has no CertExtensionType, then {@code null} will be returned.
		 */
		public static CertExtensionType fromLib(int libVal) {
			// This returns null for a value outside 0 to 17.
			return mLibValueMap.get(libVal);
		}

		/**
		 * Keep this above the static block.
		 */
		private static SparseArray<CertExtensionType> mLibValueMap = new SparseArray<>();

		static {
			for (CertExtensionType item : CertExtensionType.values()) {
				mLibValueMap.put(item.mLibVal, item);
			}
		}

		@Override
		public int toLib() {
			return mLibVal;
		}

		/**
		 * @param context The context used for getting the resources
		 * @return The certificate extension type in human readable form.
		 */
		@Override
		public String getDisplayString(Context context) {
			if (mStrVal == null)
				mStrVal = context.getResources().getString(mStrResId);
			return mStrVal;
		}
	}
}
