package com.quatetix.bookscanner.common.util;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.common.FileUtils;
import com.quatetix.bookscanner.controller.MyApplication;

import java.io.File;

/**
 * The OCR languages whose Tesseract data is installed: a language counts when
 * tesseract-ocr/tessdata/&lt;code&gt;.traineddata is in the OCR data folder.
 */
public class InstalledOcrLanguages {

    private final String[] tessCodes;
    private final File tessData;

    public InstalledOcrLanguages() {
        // The codes are indexed by a language's index, not by its persistent id.
        tessCodes = MyApplication.getAppContext().getResources().getStringArray(R.array.pref_ocr_lang_tess_codes);
        // Resolved once. The folder is the external or the internal one, whichever FileUtils found
        // at construction.
        tessData = new File(FileUtils.getDataDirectory(MyApplication.getAppContext()), TesseractPool.TESSERACT_OCR_SUBFOLDER + "/tessdata");
    }

    /** Whether the language with this persistent id (CommonPreferences.OCRLanguage) is installed. */
    public boolean hasLanguage(int langId) {
        CommonPreferences.OCRLanguage language = CommonPreferences.OCRLanguage.fromValue(langId);
        // Unknown ids and indexes outside the array count as not installed instead of throwing.
        if (language == null || language.getIndex() < 0 || language.getIndex() >= tessCodes.length) {
            return false;
        }
        // isFile: a folder of that name does not count, and the file's size is not checked.
        return new File(tessData, tessCodes[language.getIndex()] + ".traineddata").isFile();
    }
}
