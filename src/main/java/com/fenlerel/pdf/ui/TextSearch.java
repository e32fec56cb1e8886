package com.fenlerel.pdf.ui;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;

/**
 * Finds the search text first among the highlights of the rendered pages, then page by page in the
 * background through FindTextRequest.
 */
public class TextSearch {
    private final DocumentActivity mDocumentActivity;

    private final BasePDFView mPageView;
    protected FindTextRequest mFindTextRequest;

    /**
     * The page an async search has found the text on (or a page fragment shows), so the
     * updateCurrentHighlight call for that page's loaded text recalculates the current
     * highlight; -1 for none.
     */
    private int mUpdateCurrentHighlight = -1;
    

    public TextSearch(BasePDFView pageView, DocumentActivity documentActivity) {
        mPageView = pageView;
        mDocumentActivity = documentActivity;
    }


    private DocumentActivity getDocumentActivity() {
        return mDocumentActivity;
    }

    public void setUpdateCurrentHighlight(int page) {
        mUpdateCurrentHighlight = page;
    }


    public void startSearching() {
        DocumentActivity documentActivity = getDocumentActivity();
        if (documentActivity.getSearchText() == null) {
            stopSearching();
            return;
        }

        // A different search text restarts the whole search on the rendered pages; the same text
        // steps from the current highlight instead.
        if (!documentActivity.getSearchText().equals(mPageView.getHighlightedText())) {
            // stop any running async search
            if (mFindTextRequest != null) {
                mFindTextRequest.cancel();
                mFindTextRequest = null;
            }
            // start a synchronized search
            mPageView.setHighlightedText(documentActivity.getSearchText());
            // Forward search starts at the first highlight and backward at the last, so the first
            // result shown is the one nearest in the chosen direction.
            if (mPageView.getHighlightsCount() > 0) {
                if (documentActivity.getSearchDirection() == DocumentActivity.SearchDirection.FOREWARD) {
                    mPageView.setCurrentHighlight(0);
                } else {
                    mPageView.setCurrentHighlight(mPageView.getHighlightsCount() - 1);
                }
                documentActivity.onSearchFinished(true);
                return;
            }
        } else {
            // check and serve the synchronized search
            if (mFindTextRequest != null)
                return; // skip if the request is running

            // Steps one highlight in the search direction; stepping off either end falls through
            // to the async search on the neighbour page.
            int idxCurrent = mPageView.currentHighlight();
            if (documentActivity.getSearchDirection() == DocumentActivity.SearchDirection.FOREWARD) {
                if (++idxCurrent < mPageView.getHighlightsCount()) {
                    mPageView.setCurrentHighlight(idxCurrent);
                    documentActivity.onSearchFinished(true);
                    return;
                }
            } else {
                if (--idxCurrent >= 0) {
                    mPageView.setCurrentHighlight(idxCurrent);
                    documentActivity.onSearchFinished(true);
                    return;
                }
            }
        }

        // start an async search
        int idxPage = mPageView.currentHighlightPage();
        boolean foreward = documentActivity.getSearchDirection() == DocumentActivity.SearchDirection.FOREWARD;
        if (foreward) {
            if (++idxPage >= documentActivity.getDocument().pageCount()) {
                documentActivity.onSearchFinished(false);
                return;
            }
        } else {
            if (--idxPage < 0) {
                documentActivity.onSearchFinished(false);
                return;
            }
        }
        mFindTextRequest = new FindTextRequest(documentActivity.getDocument(), documentActivity.getSearchText(), idxPage, foreward);
        RequestQueue.post(mFindTextRequest);
    }


    public void stopSearching() {
        mPageView.setHighlightedText(null);

        if (mFindTextRequest != null) {
            mFindTextRequest.cancel();
        }
        mFindTextRequest = null;
    }


    /**
     * Recalculates the current highlight index for the given page among the rendered pages,
     * if requested or if an update is pending for that page. Nothing happens when the page is not
     * rendered.
     */
    public void updateCurrentHighlight(BasePDFView pageView, int currentHighlightPage, boolean update_if_not_inside) {
        // Without a pending async result for this page or an explicit request, the current
        // highlight is left as it is.
        if (!update_if_not_inside && currentHighlightPage != mUpdateCurrentHighlight)
            return;

        setUpdateCurrentHighlight(-1);

        // search for current page inside rendered pages interval
        int sum = 0;
        for (int i = 0; i < pageView.renderedPagesCount(); ++i) {
            // Highlight indices are counted across all rendered pages, so the index of the target
            // page's first highlight is the sum of the counts of the pages before it. For example,
            // with 3 and 2 highlights on the two earlier pages and 4 on the target, forward gives
            // 5 and backward gives 5 + 4 - 1 = 8.
            if (pageView.firstRenderedPage() + i == currentHighlightPage) {
                if (getDocumentActivity().getSearchDirection() == DocumentActivity.SearchDirection.BACKWORD)
                    sum += pageView.getPageHighlightsCount(currentHighlightPage) - 1;
                pageView.setCurrentHighlight(sum);
                return;
            }
            sum += pageView.getPageHighlightsCount(pageView.firstRenderedPage() + i);
        }
    }


    /**************
     * Asynchronous inner class for the search result
     * employed when next/prev page has still no loaded highlights.
     */
    protected class FindTextRequest extends RequestQueue.DocumentRequest {
        boolean _found = false;
        String _text;
        int _idxPage;
        boolean _foreward;


        FindTextRequest(PDFDocument reqDocument, String text, int idxPage, boolean foreward) {
            super(reqDocument);
            _text = text;
            _idxPage = idxPage;
            _foreward = foreward;
        }

        public String getText() {
            return _text;
        }
        
        public boolean isForeward() {
        	return _foreward;
        }

        @Override
        public void onAsyncExec() {
            PDFPage page = new PDFPage(mReqDocument);
            page.open(_idxPage);
            PDFPoint min = new PDFPoint(), max = new PDFPoint();
            page.getCropBox(min, max);
            PDFRect cropRect = new PDFRect(min, max);
            PDFText pdfText = new PDFText();
            // Text is extracted with an identity matrix and culled to the crop box, so text
            // outside the visible page area does not count as a match.
            page.loadContent(new PDFMatrix(), null, 0, pdfText, 1);

            //optimize
            pdfText.cullSequences(cropRect);
            pdfText.reorderSequencesGeographically(new PDFMatrix());

            //search
            int idxBack = pdfText.indexOf(_text, 0);
            // Only whether the page contains the text is recorded; the highlight position is
            // worked out again after the page is shown.
            _found = idxBack >= 0;
        }

        @Override
        public void onRequestFinished(Throwable e) {
            DocumentActivity documentActivity = getDocumentActivity();
            if (documentActivity == null)
                return;

            // Cleared before the cancel check so a cancelled request never blocks the next
            // startSearching call, which returns early while this field is set.
            if (mFindTextRequest == this)
                mFindTextRequest = null;

            if (isCancelled())
                return;

            if (_found) {
                // The pending page makes the updateCurrentHighlight call for its loaded text select
                // the first or last highlight of the found page.
                setUpdateCurrentHighlight(_idxPage);
                documentActivity.onSearchFinished(true);
                documentActivity.onGoToPage(_idxPage);
            }
            else {
                // search neighbour page
                if (_foreward) {
                    // Moves to the neighbour page in the search direction; running past the first
                    // or last page ends the search as not found rather than wrapping around.
                    if (++_idxPage >= mReqDocument.pageCount()) {
                        documentActivity.onSearchFinished(false);
                        return;
                    }
                } else {
                    if (--_idxPage < 0) {
                        documentActivity.onSearchFinished(false);
                        return;
                    }
                }

                // Each miss posts a new request for the next page, so a search walks the document
                // one page per request until a match or an end is reached.
                mFindTextRequest = new FindTextRequest(mReqDocument, _text, _idxPage, _foreward);
                RequestQueue.post(mFindTextRequest);
            }
        }
    }
}
