/*
 * Serves document search results through a read-only content provider. query takes the first
 * selection argument as the search text, trims it, and returns the model's matching documents
 * sorted by time, newest first. insert, update and delete change nothing and report no rows.
 */
package com.fenlerel.quickpdf.samsung.oneoff.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatetix.bookscanner.model.DocumentModel;

public class DocumentSuggestionProvider extends ContentProvider {
    private DocumentModel documentModel;

    @Override
    public boolean onCreate() {
        // One model is built here and shared by every later query.
        documentModel = new DocumentModel();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String query = "";
        // Without selection arguments the search runs on an empty string, and surrounding
        // whitespace never reaches the model.
        if (selectionArgs != null && selectionArgs.length > 0) {
            query = selectionArgs[0];
        }

        query = query.trim();

        return documentModel.searchDocuments(query, DocumentModel.DocListSortBy.TIME, DocumentModel.SortOrder.DESC, 0, -1);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.com.quatetix.bookscanner.documents";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
