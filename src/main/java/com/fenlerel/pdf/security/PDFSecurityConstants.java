/*
 * Defines three enums (security type, permission flag and crypt method) that map between values
 * used by the native library, values stored in persisted profiles, and Android string resources
 * shown to the user. Each constant holds a library integer, a persistent integer and a resource
 * id. A static block builds SparseArray lookups that turn those integers back into constants.
 * Display strings are read from resources on first use and then cached on the constant.
 * Permissions are bit flags that can be OR-ed into one mask and split back into an EnumSet.
 * fromLib yields null for an unknown value, while fromPersistent falls back to NONE.
 */
package com.fenlerel.pdf.security;

import android.content.Context;
import android.util.SparseArray;

import com.fenlerel.pdf.PDFLibConstants;
import com.fenlerel.pdf.R;

import java.util.EnumSet;

public class PDFSecurityConstants {

    /**
     * Possible security types
     *
     */
    public static enum SecType implements PDFLibConstants.PDFLibPersConst {
        NONE            (1, 1, R.string.pdf_sec_type_none),
        STANDARD        (2, 2, R.string.pdf_sec_type_standard),
        ;

        /**
         * Cache for the display string, filled by the first getDisplayString call. Later calls
         * return it even when a different Context is passed.
         */
        private String mStrVal = null;
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;

        /**
         * Filled by the static block below. Java runs these initializers after the enum constants
         * exist and before that block, so values() is complete when the block reads it.
         */
        private static SparseArray<SecType> mLibValueMap = new SparseArray<>();
        private static SparseArray<SecType> mPersistentValueMap = new SparseArray<>();

        static {
            // Each constant is keyed by both its library and persistent values. If two constants
            // shared a key, the one declared later would replace the earlier one.
            for (int i = 0, count = values().length; i < count; ++i) {
                final SecType type = values()[i];
                mLibValueMap.put(type.mLibVal, type);
                mPersistentValueMap.put(type.mPersistentVal, type);
            }
        }

        SecType(int libVal, int persistentVal, int strResId) {
            mLibVal = libVal;
            mStrResId = strResId;
            mPersistentVal = persistentVal;
        }

        public String getDisplayString(Context ctx) {
            if (mStrVal == null) {
                mStrVal = ctx.getResources().getString(mStrResId);
            }
            return mStrVal;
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
         * SparseArray.get returns null for a key it does not hold, so callers must handle a null
         * result for unrecognised library values.
         */
        public static SecType fromLib(int libValue) {
            return mLibValueMap.get(libValue);
        }

        public static SecType fromPersistent(int persValue) {
            // Unknown or absent persisted values decode to NONE instead of null. For example,
            // fromPersistent(7) returns NONE.
            return mPersistentValueMap.get(persValue, SecType.NONE);
        }
    }

    /**
     * Possible permissions
     *
     */
    public static enum SecPermission implements PDFLibConstants.PDFLibPersConst {
        /**
         * EMPTY and NONE both use the value 0, so the lookup maps keep NONE, the later one, under
         * key 0, and fromLib(0) returns NONE. EMPTY has resource id 0, so its display string is
         * empty.
         */
        EMPTY                   (0x00,   0x00, 0),
        NONE             (0x00000000, 0x00000000, R.string.pdf_sec_perm_none),
        PRINT_LQ         (0x00000004, 0x00000004, R.string.pdf_sec_perm_print_lq),
        PRINT_HQ         (0x00000800, 0x00000800, R.string.pdf_sec_perm_print_hq),
        EXTRACT_FOR_DISABILITY(0x00000200, 0x00000200, R.string.pdf_sec_perm_extact_for_disability),
        EXTRACT          (0x00000010, 0x00000010, R.string.pdf_sec_perm_extract),
        FORM_FILL_IN     (0x00000100, 0x00000100, R.string.pdf_sec_perm_form_fill_in),
        ANNOT_FORM_FILL_IN(0x00000020,0x00000020, R.string.pdf_sec_perm_annot_form_fill_in),
        DOCUMENT_ASSEMBLY(0x00000400, 0x00000400, R.string.pdf_sec_perm_document_assembly),
        GENERAL_MODIFY   (0x00000008, 0x00000008, R.string.pdf_sec_perm_general_modify),
        ;

        private String mStrVal = null;
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        private static SparseArray<SecPermission> mLibValueMap = new SparseArray<>();
        private static SparseArray<SecPermission> mPersistentValueMap = new SparseArray<>();

        static {
            for (int i = 0, count = values().length; i < count; ++i) {
                final SecPermission perm = values()[i];
                mLibValueMap.put(perm.mLibVal, perm);
                mPersistentValueMap.put(perm.mPersistentVal, perm);
            }
        }

        SecPermission(int libVal, int persistentVal, int strResId) {
            mLibVal = libVal;
            mStrResId = strResId;
            mPersistentVal = persistentVal;
        }

        public String getDisplayString(Context ctx) {
            if (mStrVal == null) {
                // A resource id of 0 would fail in getString, so those constants get an empty
                // string instead.
                if (mStrResId == 0) {
                    mStrVal = ""; //fields with no string resource ID
                }
                else {
                    mStrVal = ctx.getResources().getString(mStrResId);
                }
            }
            return mStrVal;
        }

        @Override
        public int toLib() {
            return mLibVal;
        }

        @Override
        public int toPersistent() {
            return mPersistentVal;
        }

        public static SecPermission fromLib(int libValue) {
            return mLibValueMap.get(libValue);
        }

        public static SecPermission fromPersistent(int persValue) {
            return mPersistentValueMap.get(persValue, SecPermission.NONE);
        }

        /**
         * ORs the library bits of every member. For example, {PRINT_LQ, EXTRACT} gives 0x04 | 0x10
         * = 0x14, and an empty set gives 0.
         */
        public static int toLibSet(EnumSet<SecPermission> set) {
            int res = 0;
            for (SecPermission perm : set) {
                res |= perm.toLib();
            }
            return res;
        }

        /**
         * Adds each constant whose bit is present in the mask. For example, 0x14 yields {PRINT_LQ,
         * EXTRACT}. EMPTY and NONE have value 0, so the AND is always 0 and they are never added.
         * Bits that match no constant are dropped.
         */
        public static EnumSet<SecPermission> fromLibSet(int libSet) {
            EnumSet<SecPermission> result = EnumSet.noneOf(SecPermission.class);
            for (SecPermission perm : values()) {
                int permLibValue = perm.toLib();
                if ((permLibValue & libSet) != 0) {
                    result.add(perm);
                }
            }
            return result;
        }
    }

    /**
     *  Possible crypt methods
     *
     */
    public static enum CryptMethod implements PDFLibConstants.PDFLibPersConst {
        /**
         * Library and persistent values are the same here (1 to 4), so either integer decodes the
         * same way.
         */
        NONE        (1, 1, R.string.pdf_sec_crypt_method_none),
        V2          (2, 2, R.string.pdf_sec_crypt_method_v2),
        AESV2       (3, 3, R.string.pdf_sec_crypt_method_aesv2),
        AESV3        (4, 4, R.string.pdf_sec_crypt_method_aesv3),
        ;

        private static SparseArray<CryptMethod> mLibValueMap = new SparseArray<>();
        private static SparseArray<CryptMethod> mPersistentValueMap = new SparseArray<>();

        static {
            for (int i = 0, count = values().length; i < count; ++i) {
                final CryptMethod method = values()[i];
                mLibValueMap.put(method.mLibVal, method);
                mPersistentValueMap.put(method.mPersistentVal, method);
            }
        }

        private String mStrVal = null;
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;

        CryptMethod(int libVal, int persistentVal, int strResId) {
            mLibVal = libVal;
            mStrResId = strResId;
            mPersistentVal = persistentVal;
        }

        public String getDisplayString(Context ctx) {
            if (mStrVal == null) {
                mStrVal = ctx.getResources().getString(mStrResId);
            }
            return mStrVal;
        }

        @Override
        public int toLib() {
            return mLibVal;
        }

        @Override
        public int toPersistent() {
            return mPersistentVal;
        }

        public static CryptMethod fromLib(int libValue) {
            return mLibValueMap.get(libValue);
        }

        public static CryptMethod fromPersistent(int persValue) {
            // Unknown persisted values fall back to NONE, while fromLib returns null for them.
            return mPersistentValueMap.get(persValue, CryptMethod.NONE);
        }
    }

}
