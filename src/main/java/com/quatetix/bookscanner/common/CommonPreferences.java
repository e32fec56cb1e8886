package com.quatetix.bookscanner.common;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Preference keys and the value sets that documents, pages and exports are described with.
 * init must run once (at application start) before a Keys value is read.
 */
public class CommonPreferences {

	private static Context appContext;

	public static void init(Context context) {
		// The application context is kept, so no activity outlives its screen through this field.
		appContext = context.getApplicationContext();
	}

	/**
	 * Keys of the default shared preferences. Values read through getValue are kept as strings
	 * (as preference screens store them).
	 */
	public enum Keys {
		/**
		 * Values are stored under the constant's name, so renaming or removing a constant loses
		 * the value saved under it.
		 */
		DEFAULT_SKU_PRICE_CACHE,
		PROMO_SKU_PRICE_CACHE,
		NO_ADVERTS,
		PREMIUM_ACCOUNT,
		PROMO_NEXT_START,
		PROMO_NEXT_END,
		SPECIAL_PROMO_NEXT_START,
		SPECIAL_PROMO_NEXT_END,
		SPECIAL_PROMO_NEXT_TIME,
		SPECIAL_PROMO_CONTENT,
		SPECIAL_PROMO_TICKER,
		SPECIAL_PROMO_NOTIFICATION_SCHEDULED,
		REFERRER_SOURCE,
		/**
		 * Defaults are text like the stored values: "80" and "150", which fromValue maps back to
		 * MEDIUM.
		 */
		PDF_IMAGE_QUALITY(String.valueOf(PDFImageQuality.MEDIUM.getValue())),
		PDF_IMAGE_DENSITY(String.valueOf(PDFImageDensity.MEDIUM.getValue())),
		NUM_RECENT_DOCUMENTS("10"),
		INSTALLED_BUILD,
		FREE_RESTRICTIONS_LEVEL,
		SHOW_DEPRECATED_UI,
		USE_FIRST_USE,
		DEDICATED_SCAN_LAUNCHER_ICON,
		CAMERA_ROTATE_EXIF_ABSOLUTE,
		BACKUP_BACKGROUND_SERVICE,
		SHOW_CHOOSE_OCR_LANGUAGE,
		OCR_MAIN_LANG,
		QUAD_IN_BOOK_MODE,
		USE_COUNT_PAGE_ENH_ACTIVITY;

		/**
		 * This is null for keys without a default, and then getValue returns null when nothing is
		 * stored.
		 */
		private final String defaultValue;

		private Keys() {
			this(null);
		}

		private Keys(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public String getKey() {
			return name();
		}

		public String getValue() {
			return PreferenceManager.getDefaultSharedPreferences(appContext).getString(getKey(), defaultValue);
		}

		public int getIntValue() {
			// With no stored value and no default, parseInt gets null and throws
			// NumberFormatException. NUM_RECENT_DOCUMENTS falls back to 10.
			return Integer.parseInt(getValue());
		}
	}

	/**
	 * Recognition languages. The value is the persistent id kept in the database; the index is
	 * the position in R.array.pref_ocr_lang_tess_codes (same order as the constants).
	 */
	public enum OCRLanguage {
		/**
		 * The ids are kept in the database, so a constant's id must never change or be reused. New
		 * languages go at the end, since the order also gives the index.
		 */
		UNDEFINED(0),
		ENGLISH(1),
		GERMAN(2),
		FRENCH(3),
		SPANISH(4),
		ITALIAN(5),
		PORTUGUESE(6),
		DUTCH(7),
		DANISH(8),
		SWEDISH(9),
		NORWEGIAN(10),
		FINNISH(11),
		POLISH(12),
		CZECH(13),
		HUNGARIAN(14),
		ROMANIAN(15),
		TURKISH(16),
		GREEK(17),
		RUSSIAN(18),
		UKRAINIAN(19),
		BULGARIAN(20),
		CHINESE_SIMPLIFIED(21),
		CHINESE_TRADITIONAL(22),
		JAPANESE(23),
		KOREAN(24),
		ARABIC(25),
		HEBREW(26),
		HINDI(27),
		BENGALI(28),
		THAI(29),
		VIETNAMESE(30);

		private final int value;

		private OCRLanguage(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** Position in R.array.pref_ocr_lang_tess_codes, -1 for UNDEFINED. */
		public int getIndex() {
			// ENGLISH, ordinal 1, has index 0.
			return ordinal() - 1;
		}

		/** The language with this persistent id, null if there is none. */
		public static OCRLanguage fromValue(int value) {
			for (OCRLanguage l : values()) {
				if (l.value == value)
					return l;
			}
			return null;
		}

		/** ISO 639-1 code of the language ("en"), null where there is none (UNDEFINED). */
		public String getCode() {
			for (String code : Locale.getISOLanguages()) {
				// The English name is matched against the constant's first word, so
				// CHINESE_SIMPLIFIED and CHINESE_TRADITIONAL both give the code of "Chinese". All
				// ISO codes are scanned on each call.
				if (new Locale(code).getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(name().split("_")[0]))
					return code;
			}
			return null;
		}

		/** The language at this position of R.array.pref_ocr_lang_tess_codes. */
		public static OCRLanguage fromIndex(int index) {
			// Index -1 gives UNDEFINED. An index past the last language throws
			// ArrayIndexOutOfBoundsException.
			return values()[index + 1];
		}
	}

	/** Sizes in millimetres (the base unit, see MeasurementUnits). */
	public enum PageSize {
		/**
		 * UNDEFINED, AUTO and CUSTOM carry no size (0 x 0).
		 */
		UNDEFINED(-1, 0f, 0f),
		AUTO(0, 0f, 0f),
		CUSTOM(1, 0f, 0f),
		/**
		 * This is 8.5 x 11 inches: 8.5 x 25.4 = 215.9.
		 */
		LETTER(2, 215.9f, 279.4f),
		LEGAL(3, 215.9f, 355.6f),
		A3(4, 297f, 420f),
		A4(5, 210f, 297f),
		A5(6, 148f, 210f),
		B5(7, 176f, 250f);

		private final int value;
		private final float width;
		private final float height;

		private PageSize(int value, float width, float height) {
			this.value = value;
			this.width = width;
			this.height = height;
		}

		public int getValue() {
			return value;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}

		public static PageSize fromValue(int value) {
			for (PageSize s : values()) {
				if (s.value == value)
					return s;
			}
			// An unknown value gives UNDEFINED, not null.
			return UNDEFINED;
		}
	}

	public enum PageOrientation {
		AUTO(0),
		PORTRAIT(1),
		LANDSCAPE(2);

		private final int code;

		private PageOrientation(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static PageOrientation fromCode(int code) {
			for (PageOrientation o : values()) {
				if (o.code == code)
					return o;
			}
			// An unknown code gives AUTO.
			return AUTO;
		}
	}

	/** Lengths are kept in millimetres. */
	public enum MeasurementUnits {
		MILLIMETERS(1f),
		INCHES(25.4f);

		private final float baseUnits;

		private MeasurementUnits(float baseUnits) {
			this.baseUnits = baseUnits;
		}

		public static float convertToBase(float value, MeasurementUnits unit) {
			// 11 inches gives 11 x 25.4 = 279.4 mm, the LETTER height.
			return value * unit.baseUnits;
		}
	}

	/** JPEG quality (0..100) of page images. */
	public enum PDFImageQuality {
		LOW(60),
		MEDIUM(80),
		HIGH(95);

		private final int value;

		private PDFImageQuality(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The quality with this value (a number as text); MEDIUM if there is none. */
		public static PDFImageQuality fromValue(String value) {
			for (PDFImageQuality q : values()) {
				// The values are compared as text: "80" gives MEDIUM, and "080", a blank or null
				// also end at MEDIUM.
				if (String.valueOf(q.value).equals(value))
					return q;
			}
			return MEDIUM;
		}
	}

	/** Pixels of the page image per inch of the page. */
	public enum PDFImageDensity {
		LOW(100),
		/**
		 * At this density, an 8.5 inch wide page is 1275 pixels across.
		 */
		MEDIUM(150),
		HIGH(200);

		private final int value;

		private PDFImageDensity(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The density with this value (a number as text); MEDIUM if there is none. */
		public static PDFImageDensity fromValue(String value) {
			for (PDFImageDensity d : values()) {
				if (String.valueOf(d.value).equals(value))
					return d;
			}
			return MEDIUM;
		}
	}
}
