package com.quatetix.bookscanner.model;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.quatetix.bookscanner.common.CommonPreferences.OCRLanguage;
import com.quatetix.bookscanner.common.CommonPreferences.PDFImageDensity;
import com.quatetix.bookscanner.common.CommonPreferences.PDFImageQuality;
import com.quatetix.bookscanner.common.CommonPreferences.PageOrientation;
import com.quatetix.bookscanner.common.CommonPreferences.PageSize;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;

/**
 * Properties of a page: its row in the pages table and the document it belongs to.
 */
public class PageProperties {

	/** How the page was cropped (pages.crop_mode). */
	public enum PageCropMode {
		PAGE_CROP_MODE_UNKNOWN(0),
		PAGE_CROP_MODE_QUAD(1),
		PAGE_CROP_MODE_BOOK(2);

		private final int value;

		private PageCropMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * A stored value no constant has reads as PAGE_CROP_MODE_UNKNOWN, the same as 0.
		 */
		public static PageCropMode fromValue(int value) {
			for (PageCropMode m : values()) {
				if (m.value == value)
					return m;
			}
			return PAGE_CROP_MODE_UNKNOWN;
		}
	}

	/** Which pages of a two-page book spread are kept (pages.book_mode_type). */
	public enum PageBookModeType {
		PAGE_BOOK_MODE_TYPE_BOTH_PAGES(0),
		PAGE_BOOK_MODE_TYPE_LEFT_PAGE(1),
		PAGE_BOOK_MODE_TYPE_RIGHT_PAGE(2);

		private final int code;

		private PageBookModeType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * An unknown code reads as both pages, the same as 0.
		 */
		public static PageBookModeType fromCode(int code) {
			for (PageBookModeType t : values()) {
				if (t.code == code)
					return t;
			}
			return PAGE_BOOK_MODE_TYPE_BOTH_PAGES;
		}
	}

	private final DocumentInfo document;
	/**
	 * -1 marks a page or image that is not stored.
	 */
	private long id = -1;
	private long rawImageId = -1;
	private int idxWithinDoc;
	private PageSize size = PageSize.UNDEFINED;
	private float width;
	private float height;
	private PageOrientation orientation = PageOrientation.AUTO;
	private float leftMargin;
	private float rightMargin;
	private float topMargin;
	private float bottomMargin;
	/**
	 * These have no default. The new-page constructor copies them from the document, and the
	 * Bundle and Intent constructors leave them null.
	 */
	private PDFImageQuality imageQuality;
	private PDFImageDensity imageDensity;
	/**
	 * UNDEFINED means no rotation is known, and applyTo then leaves the image's own orientation.
	 */
	private ImageOrientation procImageOrientation = ImageOrientation.UNDEFINED;
	private long procImageId = -1;
	private int imageVersion;
	private boolean hasOrientationData;
	private float orientationDataX;
	private float orientationDataY;
	private float orientationDataZ;
	/**
	 * This holds the location state or the capture flag, whichever was set last.
	 */
	private int hasLocationData;
	private double locationLongitude;
	private double locationLatitude;
	private double locationAltitude;
	private String originalImageName = "";
	private String locationAddress = "";
	private String recognizedContent = "";
	private String recognizedContentSecond = "";
	private OCRLanguage recognizedContentLang = OCRLanguage.UNDEFINED;
	private OCRLanguage recognizedContentSecondLang = OCRLanguage.UNDEFINED;
	private int hasRecognizedContent = -1;
	private long croppedImageId = -1;
	private int hasCropData;
	private float cropDataRatio;
	private String titleText = "";
	private float cropBookDataRatio;
	private PageCropMode cropMode = PageCropMode.PAGE_CROP_MODE_UNKNOWN;
	private PageBookModeType bookModeType = PageBookModeType.PAGE_BOOK_MODE_TYPE_BOTH_PAGES;
	private int hasCropBookData;
	/**
	 * This stays -1 for every page read from a cursor, bundle or intent. Only the copy constructor
	 * passes it on.
	 */
	private long cropSourcePageId = -1;

	/**
	 * A new page of the given document: page size UNDEFINED (the document's settings apply), no
	 * images, no crop data, location still to be read from the image.
	 */
	public PageProperties(DocumentInfo document) {
		// The document must not be null here, because its quality and density become the page's.
		this.document = document;
		imageQuality = document.getImageQuality();
		imageDensity = document.getImageDensity();
	}

	/** Reads the current row of a page query (columns _id, page_*, creation_time). */
	public PageProperties(DocumentInfo document, Cursor c) {
		this.document = document;
		// Page and document use separate column prefixes, so one joined row can feed both
		// constructors.
		id = c.getLong(c.getColumnIndex("_id"));
		rawImageId = c.getLong(c.getColumnIndex("page_raw_image_id"));
		idxWithinDoc = c.getInt(c.getColumnIndex("page_idx_within_doc"));
		size = PageSize.fromValue(c.getInt(c.getColumnIndex("page_size")));
		width = c.getFloat(c.getColumnIndex("page_width"));
		height = c.getFloat(c.getColumnIndex("page_height"));
		orientation = PageOrientation.fromCode(c.getInt(c.getColumnIndex("page_orientation")));
		leftMargin = c.getFloat(c.getColumnIndex("page_left_margin"));
		rightMargin = c.getFloat(c.getColumnIndex("page_right_margin"));
		topMargin = c.getFloat(c.getColumnIndex("page_top_margin"));
		bottomMargin = c.getFloat(c.getColumnIndex("page_bottom_margin"));
		imageQuality = PDFImageQuality.fromValue(c.getString(c.getColumnIndex("page_image_quality")));
		imageDensity = PDFImageDensity.fromValue(c.getString(c.getColumnIndex("page_image_density")));
		// A stored -1, or any count outside 0..3, reads as UNDEFINED.
		procImageOrientation = ImageOrientation.fromQuarterTurns(c.getInt(c.getColumnIndex("page_proc_image_orientation")));
		procImageId = c.getLong(c.getColumnIndex("page_proc_image_id"));
		imageVersion = c.getInt(c.getColumnIndex("page_image_version"));
		// Any nonzero value counts as true.
		hasOrientationData = c.getInt(c.getColumnIndex("page_has_orientation_data")) != 0;
		orientationDataX = c.getFloat(c.getColumnIndex("page_orientation_data_x"));
		orientationDataY = c.getFloat(c.getColumnIndex("page_orientation_data_y"));
		orientationDataZ = c.getFloat(c.getColumnIndex("page_orientation_data_z"));
		hasLocationData = c.getInt(c.getColumnIndex("page_has_location_data"));
		locationLongitude = c.getDouble(c.getColumnIndex("page_location_data_long"));
		locationLatitude = c.getDouble(c.getColumnIndex("page_location_data_lat"));
		locationAltitude = c.getDouble(c.getColumnIndex("page_location_data_alt"));
		originalImageName = c.getString(c.getColumnIndex("page_original_image_name"));
		locationAddress = c.getString(c.getColumnIndex("page_location_data_address"));
		recognizedContent = c.getString(c.getColumnIndex("page_recognized_content"));
		recognizedContentSecond = c.getString(c.getColumnIndex("page_recognized_content_second"));
		recognizedContentLang = DocumentInfo.language(c.getInt(c.getColumnIndex("page_recognized_content_lang")));
		recognizedContentSecondLang = DocumentInfo.language(c.getInt(c.getColumnIndex("page_recognized_content_second_lang")));
		hasRecognizedContent = c.getInt(c.getColumnIndex("page_has_recognized_content"));
		croppedImageId = c.getLong(c.getColumnIndex("page_cropped_image_id"));
		hasCropData = c.getInt(c.getColumnIndex("page_has_crop_data"));
		cropDataRatio = c.getFloat(c.getColumnIndex("page_crop_data_ratio"));
		titleText = c.getString(c.getColumnIndex("page_title_text"));
		cropBookDataRatio = c.getFloat(c.getColumnIndex("page_crop_book_data_ratio"));
		cropMode = PageCropMode.fromValue(c.getInt(c.getColumnIndex("page_crop_mode")));
		bookModeType = PageBookModeType.fromCode(c.getInt(c.getColumnIndex("page_book_mode_type")));
		hasCropBookData = c.getInt(c.getColumnIndex("page_has_crop_book_data"));
	}

	/**
	 * A page handed to a screen in its arguments (see saveToBundle), under the page query's column
	 * names; the document is not part of them.
	 */
	public PageProperties(Bundle args) {
		// Pages built this way have no document, and getDocument returns null for them.
		this(null, args);
	}

	/** A page handed to a screen in its intent, with its document (see saveToIntent). */
	public PageProperties(Intent intent) {
		// The intent's extras hold both the doc_* keys and the page keys, so the same extras feed
		// both. The intent must carry extras.
		this(new DocumentInfo(intent), intent.getExtras());
	}

	private PageProperties(DocumentInfo document, Bundle args) {
		this.document = document;
		// Missing id keys give -1, the same as a page that is not stored. Missing int keys give 0.
		id = args.getLong("_id", -1);
		rawImageId = args.getLong("page_raw_image_id", -1);
		idxWithinDoc = args.getInt("page_idx_within_doc");
		// The default of -1 makes a missing key UNDEFINED rather than NORMAL, which is 0.
		procImageOrientation = ImageOrientation.fromQuarterTurns(args.getInt("page_proc_image_orientation", -1));
		imageVersion = args.getInt("page_image_version");
		// Only the first recognition language is carried. The second stays UNDEFINED.
		recognizedContentLang = DocumentInfo.language(args.getInt("page_recognized_content_lang"));
		hasCropData = args.getInt("page_has_crop_data");
		cropDataRatio = args.getFloat("page_crop_data_ratio");
		// A missing or null title gives an empty string.
		titleText = args.getString("page_title_text", "");
		cropBookDataRatio = args.getFloat("page_crop_book_data_ratio");
		cropMode = PageCropMode.fromValue(args.getInt("page_crop_mode"));
		bookModeType = PageBookModeType.fromCode(args.getInt("page_book_mode_type"));
		hasCropBookData = args.getInt("page_has_crop_book_data");
	}

	/** A copy of all the page's values. */
	public PageProperties(PageProperties p) {
		// The document is shared with the source page, not copied.
		document = p.document;
		id = p.id;
		rawImageId = p.rawImageId;
		idxWithinDoc = p.idxWithinDoc;
		size = p.size;
		width = p.width;
		height = p.height;
		orientation = p.orientation;
		leftMargin = p.leftMargin;
		rightMargin = p.rightMargin;
		topMargin = p.topMargin;
		bottomMargin = p.bottomMargin;
		imageQuality = p.imageQuality;
		imageDensity = p.imageDensity;
		procImageOrientation = p.procImageOrientation;
		procImageId = p.procImageId;
		imageVersion = p.imageVersion;
		hasOrientationData = p.hasOrientationData;
		orientationDataX = p.orientationDataX;
		orientationDataY = p.orientationDataY;
		orientationDataZ = p.orientationDataZ;
		hasLocationData = p.hasLocationData;
		locationLongitude = p.locationLongitude;
		locationLatitude = p.locationLatitude;
		locationAltitude = p.locationAltitude;
		originalImageName = p.originalImageName;
		locationAddress = p.locationAddress;
		recognizedContent = p.recognizedContent;
		recognizedContentSecond = p.recognizedContentSecond;
		recognizedContentLang = p.recognizedContentLang;
		recognizedContentSecondLang = p.recognizedContentSecondLang;
		hasRecognizedContent = p.hasRecognizedContent;
		croppedImageId = p.croppedImageId;
		hasCropData = p.hasCropData;
		cropDataRatio = p.cropDataRatio;
		titleText = p.titleText;
		cropBookDataRatio = p.cropBookDataRatio;
		cropMode = p.cropMode;
		bookModeType = p.bookModeType;
		hasCropBookData = p.hasCropBookData;
		cropSourcePageId = p.cropSourcePageId;
	}

	/** The values the crop and threshold screens read, for PageProperties(Bundle). */
	public void saveToBundle(Bundle args) {
		// These keys match the page query's column names. Size, margins, quality, location and
		// recognised text are not carried, so a page read back from them keeps its field defaults.
		args.putLong("_id", id);
		args.putLong("page_raw_image_id", rawImageId);
		args.putInt("page_idx_within_doc", idxWithinDoc);
		// UNDEFINED is written as -1 and reads back as UNDEFINED.
		args.putInt("page_proc_image_orientation", procImageOrientation.getValue());
		args.putInt("page_image_version", imageVersion);
		args.putInt("page_recognized_content_lang", recognizedContentLang.getValue());
		args.putInt("page_has_crop_data", hasCropData);
		args.putFloat("page_crop_data_ratio", cropDataRatio);
		args.putString("page_title_text", titleText);
		args.putFloat("page_crop_book_data_ratio", cropBookDataRatio);
		args.putInt("page_crop_mode", cropMode.getValue());
		args.putInt("page_book_mode_type", bookModeType.getCode());
		args.putInt("page_has_crop_book_data", hasCropBookData);
	}

	/** The same values as saveToBundle, as intent extras (the document is written separately). */
	public void saveToIntent(Intent intent) {
		Bundle args = new Bundle();
		saveToBundle(args);
		// The page keys differ from DocumentInfo.writeToIntent's doc_* keys, so both can go into
		// the same intent in either order.
		intent.putExtras(args);
	}

	/**
	 * Gives the image the rotation stored for the page. A page without one keeps the image's own
	 * orientation.
	 */
	public void applyTo(Image image) {
		// UNDEFINED is not passed on, so the image keeps the orientation from its own metadata.
		if (procImageOrientation != ImageOrientation.UNDEFINED) {
			image.setOrientation(procImageOrientation);
		}
	}

	public DocumentInfo getDocument() {
		return document;
	}

	public long getId() {
		return id;
	}

	public long getRawImageId() {
		return rawImageId;
	}

	/** 1-based position of the page in its document. */
	public int getIdxWithinDoc() {
		return idxWithinDoc;
	}



	/** UNDEFINED: the document's page settings apply. */
	public PageSize getSize() {
		return size;
	}

	/** Width of a CUSTOM page size. */
	public float getWidth() {
		return width;
	}

	/** Height of a CUSTOM page size. */
	public float getHeight() {
		return height;
	}

	public PageOrientation getOrientation() {
		return orientation;
	}

	public float getLeftMargin() {
		return leftMargin;
	}

	public float getRightMargin() {
		return rightMargin;
	}

	public float getTopMargin() {
		return topMargin;
	}

	public float getBottomMargin() {
		return bottomMargin;
	}

	public PDFImageQuality getImageQuality() {
		return imageQuality;
	}

	public PDFImageDensity getImageDensity() {
		return imageDensity;
	}

	public ImageOrientation getProcImageOrientation() {
		return procImageOrientation;
	}

	/** Whether the page's rotation is known (detected or set by the user). */
	public boolean isOrientationSet() {
		// This is the same test applyTo uses before it sets the image's orientation.
		return procImageOrientation != ImageOrientation.UNDEFINED;
	}

	public long getProcImageId() {
		return procImageId;
	}

	/** 0 raw image, 1 processed image, 2 cropped image. */
	public int getImageVersion() {
		return imageVersion;
	}

	public boolean hasOrientationData() {
		return hasOrientationData;
	}

	public void setHasOrientationData(boolean hasOrientationData) {
		this.hasOrientationData = hasOrientationData;
	}

	public float getOrientationDataX() {
		return orientationDataX;
	}

	public void setOrientationDataX(float orientationDataX) {
		this.orientationDataX = orientationDataX;
	}

	public float getOrientationDataY() {
		return orientationDataY;
	}

	public void setOrientationDataY(float orientationDataY) {
		this.orientationDataY = orientationDataY;
	}

	public float getOrientationDataZ() {
		return orientationDataZ;
	}

	public void setOrientationDataZ(float orientationDataZ) {
		this.orientationDataZ = orientationDataZ;
	}

	/** 0 unknown (read from the image when the page is added), 1 known, -1 none to read. */
	public int getHasLocationData() {
		return hasLocationData;
	}

	public void setHasLocationData(int hasLocationData) {
		this.hasLocationData = hasLocationData;
	}

	public double getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public double getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public double getLocationAltitude() {
		return locationAltitude;
	}

	public void setLocationAltitude(double locationAltitude) {
		this.locationAltitude = locationAltitude;
	}

	public String getOriginalImageName() {
		return originalImageName;
	}

	public String getLocationAddress() {
		return locationAddress;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
	}

	public String getRecognizedContent() {
		return recognizedContent;
	}

	public String getRecognizedContentSecond() {
		return recognizedContentSecond;
	}

	public OCRLanguage getRecognizedContentLang() {
		return recognizedContentLang;
	}

	public void setRecognizedContent(String recognizedContent) {
		this.recognizedContent = recognizedContent;
	}

	public void setRecognizedContentLang(OCRLanguage recognizedContentLang) {
		this.recognizedContentLang = recognizedContentLang;
	}

	public OCRLanguage getRecognizedContentSecondLang() {
		return recognizedContentSecondLang;
	}

	/** 1 recognised, -1 unknown. */
	public int getHasRecognizedContent() {
		return hasRecognizedContent;
	}

	public long getCroppedImageId() {
		return croppedImageId;
	}

	public int getHasCropData() {
		return hasCropData;
	}

	public float getCropDataRatio() {
		return cropDataRatio;
	}

	public String getTitleText() {
		return titleText;
	}

	public float getCropBookDataRatio() {
		return cropBookDataRatio;
	}

	public PageCropMode getCropMode() {
		return cropMode;
	}

	public PageBookModeType getBookModeType() {
		return bookModeType;
	}

	public int getHasCropBookData() {
		return hasCropBookData;
	}

	/** Page whose crop data a new page copies, -1 for none. */
	public long getCropSourcePageId() {
		return cropSourcePageId;
	}

	/**
	 * Marks a camera capture: -1 when the shot is to be deleted after use, 0 otherwise. Kept in
	 * the page's location flag (see DocumentModel.addPageFromCustomCamera).
	 */
	public void setCaptureFlag(int captureFlag) {
		// This shares the field with setHasLocationData, so each overwrites what the other set.
		hasLocationData = captureFlag;
	}
}
