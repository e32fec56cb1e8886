package com.quatetix.bookscanner.model;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.quatetix.bookscanner.common.CommonPreferences.OCRLanguage;
import com.quatetix.bookscanner.common.CommonPreferences.PDFImageDensity;
import com.quatetix.bookscanner.common.CommonPreferences.PDFImageQuality;
import com.quatetix.bookscanner.common.CommonPreferences.PageOrientation;
import com.quatetix.bookscanner.common.CommonPreferences.PageSize;

/**
 * Properties of a document: its row in the documents table plus the page count.
 */
public class DocumentInfo {

	/**
	 * -1 marks a document that is not stored yet.
	 */
	private long id = -1;
	private String name = "";
	private long modifiedTime;
	private PageSize pageSize = PageSize.AUTO;
	private float pageWidth;
	private float pageHeight;
	private PageOrientation pageOrientation = PageOrientation.AUTO;
	private float leftMargin;
	private float rightMargin;
	private float topMargin;
	private float bottomMargin;
	private PDFImageQuality imageQuality = PDFImageQuality.MEDIUM;
	private PDFImageDensity imageDensity = PDFImageDensity.MEDIUM;
	private int numPages;
	private int favoriteRank;
	/**
	 * -1 means there is no title page.
	 */
	private long titlePageId = -1;
	private OCRLanguage recognizedContentLang = OCRLanguage.UNDEFINED;
	private OCRLanguage recognizedContentSecondLang = OCRLanguage.UNDEFINED;

	/**
	 * A new document with default settings. An empty name makes DocumentModel.addDocument name
	 * it "Scan" followed by its ID.
	 */
	public DocumentInfo() {
	}

	/** Reads the current row of a document query (columns _id, doc_*). */
	public DocumentInfo(Cursor c) {
		// The query must select every one of these columns.
		id = c.getLong(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("doc_name"));
		modifiedTime = c.getLong(c.getColumnIndex("doc_last_modification_time"));
		pageSize = PageSize.fromValue(c.getInt(c.getColumnIndex("doc_page_size")));
		pageWidth = c.getFloat(c.getColumnIndex("doc_page_width"));
		pageHeight = c.getFloat(c.getColumnIndex("doc_page_height"));
		pageOrientation = PageOrientation.fromCode(c.getInt(c.getColumnIndex("doc_page_orientation")));
		leftMargin = c.getFloat(c.getColumnIndex("doc_page_left_margin"));
		rightMargin = c.getFloat(c.getColumnIndex("doc_page_right_margin"));
		topMargin = c.getFloat(c.getColumnIndex("doc_page_top_margin"));
		bottomMargin = c.getFloat(c.getColumnIndex("doc_page_bottom_margin"));
		imageQuality = PDFImageQuality.fromValue(c.getString(c.getColumnIndex("doc_image_quality")));
		imageDensity = PDFImageDensity.fromValue(c.getString(c.getColumnIndex("doc_image_density")));
		numPages = c.getInt(c.getColumnIndex("doc_num_pages"));
		favoriteRank = c.getInt(c.getColumnIndex("doc_favorite_rank"));
		titlePageId = c.getLong(c.getColumnIndex("doc_title_page_id"));
		// Language codes that OCRLanguage does not know read as UNDEFINED.
		recognizedContentLang = language(c.getInt(c.getColumnIndex("doc_recognized_content_lang")));
		recognizedContentSecondLang = language(c.getInt(c.getColumnIndex("doc_recognized_content_second_lang")));
	}

	/** A document handed to a screen: the id, name and page count that writeToIntent puts in. */
	public DocumentInfo(Intent intent) {
		// Only id, name and page count travel in the intent. Every other setting keeps the field
		// defaults, so this object does not describe the whole document.
		id = intent.getLongExtra("doc_id", -1);
		// An intent without doc_name gives an empty name rather than null.
		name = intent.hasExtra("doc_name") ? intent.getStringExtra("doc_name") : "";
		numPages = intent.getIntExtra("doc_num_pages", 0);
	}

	static OCRLanguage language(int value) {
		OCRLanguage l = OCRLanguage.fromValue(value);
		// A null from fromValue becomes UNDEFINED, so the language fields are never null.
		return l != null ? l : OCRLanguage.UNDEFINED;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Last modification time, seconds since 1970. */
	public long getModifiedTime() {
		return modifiedTime;
	}

	public PageSize getPageSize() {
		return pageSize;
	}

	/** Width of a CUSTOM page size. */
	public float getPageWidth() {
		return pageWidth;
	}

	/** Height of a CUSTOM page size. */
	public float getPageHeight() {
		return pageHeight;
	}

	public PageOrientation getPageOrientation() {
		return pageOrientation;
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

	public int getNumPages() {
		return numPages;
	}


	public int getFavoriteRank() {
		return favoriteRank;
	}

	public long getTitlePageId() {
		return titlePageId;
	}


	public OCRLanguage getRecognizedContentLang() {
		return recognizedContentLang;
	}

	public OCRLanguage getRecognizedContentSecondLang() {
		return recognizedContentSecondLang;
	}

	/** The language the document's text is recognised in. */
	public void setOcrLanguage(OCRLanguage language) {
		// Only the first language changes. The second keeps its value.
		recognizedContentLang = language;
	}

	/** Puts the document's id, name and page count into an intent (doc_id, doc_name, doc_num_pages). */
	public void writeToIntent(Intent intent) {
		// These keys must match the ones the Intent constructor reads.
		intent.putExtra("doc_id", id);
		intent.putExtra("doc_name", name);
		intent.putExtra("doc_num_pages", numPages);
	}

	/** The same values as writeToIntent, into a task's arguments. */
	public void saveToBundle(Bundle bundle) {
		// The keys are the same as writeToIntent's, so both forms hold the same three values.
		bundle.putLong("doc_id", id);
		bundle.putString("doc_name", name);
		bundle.putInt("doc_num_pages", numPages);
	}
}
