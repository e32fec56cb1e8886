package com.quatetix.bookscanner.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatetix.bookscanner.model.DocumentModel;

// Provides document search results for the search phrase
public class DocumentSuggestionProvider extends ContentProvider
{
    private DocumentModel model;

    @Override
    public boolean onCreate()
    {
        model = new DocumentModel();
        return true; // Assume it's always successful
    }

    /**
     * Missing or empty selectionArgs give an empty phrase. The phrase is trimmed, and results are
     * sorted newest first.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // This is where we expect the search phrase in selectionArgs[0]
        // Return all the documents that contain the search phrase
        Cursor cursor;
        String searchPhrase = (selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "");
        cursor = model.searchDocuments(searchPhrase.trim(), DocumentModel.DocListSortBy.TIME,
                DocumentModel.SortOrder.DESC, 0, -1);

        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return "vnd.android.cursor.item/vnd.com.quatetix.bookscanner.documents";
    }

    /**
     * Read-only provider: insert returns null, and delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
