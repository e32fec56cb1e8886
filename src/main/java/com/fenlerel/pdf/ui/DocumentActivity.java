/*
 * Contract between the PDF views and the screen hosting a document. It exposes the open document,
 * its outline, JavaScript engine, signature panel, comments adapter and default annotation
 * properties, and it receives navigation, search, error, revision, signing and context-menu
 * requests. Components register an Observer to hear about annotation, content-mode and document
 * changes, and unregister it when done. Saving goes through requestSaveAs with a
 * SaveDocumentHandler, which reports back through a SaveDocumentObserver.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFOutline;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.signatures.PDFSignatureBuildData;

import java.io.File;

public interface DocumentActivity
{
    int REQUEST_CODE_TRUST_CERT = 0x4333;

    interface SaveDocumentObserver
    {
        void saveDocumentResult(Throwable e, boolean openSaveAs);
    }

    interface SaveDocumentHandler
    {
        void saveDocumentToFile(Context context, PDFDocument document, File to, SaveDocumentObserver observer);
    }

    enum SearchDirection
    {
        FOREWARD,
        BACKWORD
    }

    /**
     * How page content is scaled: at real size, fitting a whole page, or fitting the page width.
     * Observers receive the mode together with the scale in onContentModeChanged.
     */
    enum ContentMode
    {
        REAL_SIZE,
        FIT_PAGE,
        FIT_PAGE_WIDTH;
    }

    interface Observer
    {
        void onAnnotationsChanged(int pageIndex);

        void onContentModeChanged(ContentMode newMode, float scale, boolean animate);

        void onDocumentChanged(PDFDocument newDocument);

        void onDocumentReloaded();
    }

    /**
     * Receives the outcome of a search whose text and direction come from getSearchText and
     * getSearchDirection.
     */
    void onSearchFinished(boolean success);

    SignaturePanel getSignaturePanel();

    String getSearchText();

    SearchDirection getSearchDirection();

    void registerObserver(Observer o);

    void unregisterObserver(Observer o);

    void onGoToPage(int pageNumber);

    void onGoToPage(int pageNumber, PDFObjectIdentifier id, boolean animate);

    ContentMode getContentMode();

    boolean isNightMode();
    void onGoToDest(PDFDestination dest);
    void openDocumentRevision(int revisionIndex, long documentId);

    PDFDocument getDocument();
    PDFDocument getFinalDocument();

    PDFSignatureBuildData getAppBuildData();

    void signField(PDFObjectIdentifier acroField, PDFObjectIdentifier signature, int revision);

    void requestSaveAs(SaveDocumentHandler saveDocumentHandler);

    Drawable getExpandButtonDrawable();

    JSEngine getJSEngine();
    void showError(String msg);
    void showError(Throwable e);

    void onAnnotationsChanged(int pageIndex);

    PDFOutline getOutline();

    boolean hideContextMenu();

    boolean showContextMenu(BasePDFView.ContextMenuType type, Point p);

    CommentsListAdapter getCommentsListAdapter();

    DefaultAnnotationProperties getDefaultAnnotProps();
}
