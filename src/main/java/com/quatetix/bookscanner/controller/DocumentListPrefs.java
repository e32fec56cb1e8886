package com.quatetix.bookscanner.controller;

import android.os.Bundle;

import com.quatetix.bookscanner.model.DocumentModel;

/**
 * What the document list shows: the text filter and the sort. Saved with the fragment's state;
 * the filter provider works on a copy.
 */
class DocumentListPrefs {
    private String query = "";
    private DocumentModel.DocListSortBy sortBy = DocumentModel.DocListSortBy.TIME;
    private DocumentModel.SortOrder sortOrder = DocumentModel.SortOrder.DESC;

    DocumentListPrefs() {
    }

    DocumentListPrefs(Bundle savedInstanceState) {
        // A missing key gives null, which setQuery turns into "".
        setQuery(savedInstanceState.getString("dlp_query"));
        // Sort and order are stored by enum ordinal. Reordering the constants changes what saved
        // state means, and an ordinal past the end throws.
        sortBy = DocumentModel.DocListSortBy.values()[savedInstanceState.getInt("dlp_sort_by", sortBy.ordinal())];
        sortOrder = DocumentModel.SortOrder.values()[savedInstanceState.getInt("dlp_sort_order", sortOrder.ordinal())];
    }

    /**
     * All fields are immutable, so later changes to either copy never reach the other.
     */
    DocumentListPrefs(DocumentListPrefs other) {
        query = other.query;
        sortBy = other.sortBy;
        sortOrder = other.sortOrder;
    }

    /**
     * The keys must match those read by the Bundle constructor.
     */
    void saveTo(Bundle outState) {
        outState.putString("dlp_query", query);
        outState.putInt("dlp_sort_by", sortBy.ordinal());
        outState.putInt("dlp_sort_order", sortOrder.ordinal());
    }

    /** The filter text; never null. */
    String getQuery() {
        return query;
    }

    void setQuery(String query) {
        this.query = query != null ? query : "";
    }

    DocumentModel.DocListSortBy getSortBy() {
        return sortBy;
    }

    void setSortBy(DocumentModel.DocListSortBy sortBy) {
        this.sortBy = sortBy;
    }

    DocumentModel.SortOrder getSortOrder() {
        return sortOrder;
    }

    void setSortOrder(DocumentModel.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
