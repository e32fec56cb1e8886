package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.CommonPreferences.OCRLanguage;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test attaches the document database and registers the provider under AUTHORITY, then
 * releases the database afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentSuggestionProviderTest {
    /**
     * Must equal the authority the query URI is built with in search().
     */
    private static final String AUTHORITY = "com.quatetix.bookscanner.DocumentSuggestionProvider";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private int imageCount;

    @Before
    public void attach() {
        DocumentModel.attachDatabase(context);
        Robolectric.setupContentProvider(DocumentSuggestionProvider.class, AUTHORITY);
    }

    @After
    public void release() {
        DocumentModel.releaseDatabase();
    }

    private long newDocument(String name) {
        DocumentInfo d = new DocumentInfo();
        d.setName(name);
        return model.addDocument(d);
    }

    /**
     * A null text leaves the page without recognised content.
     */
    private long addPage(long docId, String text) throws IOException {
        long page = model.addPage(docId, TestImages.jpeg(tmp.getRoot(), "p" + imageCount++ + ".jpg", 8, 8).getPath(),
                false, new PageProperties(model.getDocument(docId)));
        if (text != null) {
            model.setPageRecognizedContent(page, text, OCRLanguage.ENGLISH);
        }
        return page;
    }

    /**
     * The phrase goes in as the only selection argument on the standard suggestion query path.
     */
    private Cursor search(String phrase) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        return context.getContentResolver().query(uri, null, null, new String[] {phrase}, null);
    }

    private static String column(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void suggestionsListNameMatchesThenTextMatches() throws Exception {
        // This document's own page also contains the word, yet it is listed once, by name.
        long named = newDocument("Invoices 2024");
        addPage(named, "invoice inside too");
        long other = newDocument("Letters");
        addPage(other, null);
        long page = addPage(other, "Final INVOICE total");
        assertEquals(OCRLanguage.ENGLISH, model.getPage(page).getRecognizedContentLang());

        // Spaces around the phrase are dropped and matching ignores case. Column 0 holds the
        // document id.
        Cursor c = search(" invoice ");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(named, c.getLong(0));
        assertEquals("Invoices 2024", column(c, SearchManager.SUGGEST_COLUMN_TEXT_1));
        assertNull(column(c, SearchManager.SUGGEST_COLUMN_TEXT_2));
        // Name matches get the document icon and text matches the OCR icon.
        assertEquals(R.drawable.doi_pages_doc, c.getInt(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        c.moveToNext();
        assertEquals(other, c.getLong(0));
        assertEquals("Letters", column(c, SearchManager.SUGGEST_COLUMN_TEXT_1));
        // A text match shows "[matched pages/all pages]" and the page text from the match on. One
        // of Letters' two pages matched, and "Final " is cut.
        assertEquals("[1/2] INVOICE total", column(c, SearchManager.SUGGEST_COLUMN_TEXT_2));
        assertEquals(R.drawable.dab_ocr_icon, c.getInt(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        assertEquals("invoice", column(c, SearchManager.SUGGEST_COLUMN_QUERY));
        c.close();
    }

    @Test
    public void textMatchesCountMatchedPagesAndTitlesMatchToo() throws Exception {
        long doc = newDocument("Notes");
        addPage(doc, "a long text about taxes and more");
        addPage(doc, "TAXES again");
        addPage(doc, "nothing");
        // A page title matches like recognised text. "[1/1] Tax form" is the single page of Other.
        model.setTitleText(addPage(newDocument("Other"), null), "Tax form");

        Cursor c = search("tax");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Notes matched on 2 of its 3 pages, "taxes" and "TAXES".
        String first = column(c, SearchManager.SUGGEST_COLUMN_TEXT_2);
        c.moveToNext();
        String second = column(c, SearchManager.SUGGEST_COLUMN_TEXT_2);
        c.close();
        // The order of the two text matches is not fixed, so either order passes.
        assertTrue(first.equals("[1/1] Tax form") ? second.startsWith("[2/3] ") : first.startsWith("[2/3] ") && second.equals("[1/1] Tax form"));

        // An empty phrase gives no suggestions.
        c = search("");
        assertEquals(0, c.getCount());
        c.close();
    }
}
