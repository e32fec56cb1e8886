/*
 * Lays pages side by side in one row, building on PDFView. Its page info scales the first two
 * pages together so their combined width plus one margin fits the maximum page width, and the
 * second page is offset by the first page's scaled width plus the margin. Layout sums page widths
 * into a horizontal content width that sets the scroll range, while the content height is the
 * tallest page. Drawing walks the visible pages left to right, translating the canvas and shifting
 * the clip after each page.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.fenlerel.pdf.PDFRect;

public class DoublePDFView extends PDFView
{
    /**
     * Unscaled width of all pages plus the gaps between them; rebuilt on each layout and
     * multiplied by _scale for scrolling.
     */
    protected float mTotalContentWidth = 0;

    public DoublePDFView(Context context)
    {
        super(context);
    }

    public DoublePDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DoublePDFView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected PdfViewPageInfo createPdfViewPageInfo()
    {
        return new DoubleViewPageInfo();
    }

    private class DoubleViewPageInfo extends PdfViewPageInfo
    {
        public void updateFitScale()
        {
            // With at least two pages and a fitting mode, one scale covers the pair: a maximum
            // page width of 1000, a margin of 20 and widths 400 and 580 give (1000 - 20) / 980 =
            // 1. Any other case uses the single-page rule.
            if (ScaleMode.KEEP_SIZE != _scaleMode && _pages.size() >= 2)
            {
                pageScale = 1;

                PdfViewPageInfo first = _pages.get(0);
                PdfViewPageInfo second = _pages.get(1);

                // Only the first two page infos form the pair; calling this on any other one
                // throws.
                if (first != this && second != this)
                {
                    throw new IllegalStateException("Updating fit scale of DoubleViewPageInfo which is not displayed by hte view");
                }

                float summaryWidth = first.contentWidth + second.contentWidth;

                // A zero total width leaves the scale at 1 rather than dividing by zero.
                if (summaryWidth > 0)
                {
                    pageScale = (mPageSizeProvider.getMaxPageWidth(DoublePDFView.this) - DoublePDFView.this.getPageMargin()) / summaryWidth;
                }

                // FIT_INSIDE then switches to height-based fitting when this page's scaled height
                // would exceed the view.
                if (ScaleMode.FIT_INSIDE == _scaleMode && contentHeight * pageScale > DoublePDFView.this.getHeight())
                {
                    pageScale = mPageSizeProvider.getMaxPageHeight(DoublePDFView.this) / contentHeight;
                }
            }
            else
            {
                super.updateFitScale();
            }
        }
    }

    @Override
    public float getVisiblePageVOffset(VisiblePage visiblePage)
    {
        // Every page sits at the top of the row.
        return 0;
    }

    @Override
    public float getVisiblePageHOffset(VisiblePage visiblePage)
    {
        // Example: a first page scaled to 400 with a margin of 20 puts the second page at 420; any
        // other page gets 0.
        if (_visiblePages.size() >= 2 && visiblePage == _visiblePages.get(1))
        {
            float firstPageWidth = _visiblePages.get(0).getPageInfo().calcScaledWidth();
            return firstPageWidth + getPageMargin();
        }
        else
            return 0;
    }

    protected void updateContentSize(float width, float height)
    {
        super.updateContentSize(width, height);
        // Height is the tallest page rather than a sum, while each page adds its width plus one
        // margin.
        mTotalContentHeight = mMaxPageHeight;
        mTotalContentWidth += width + getPageMargin();
    }

    protected void updateLayout()
    {
        // Restarts the sum at zero. Afterwards one margin is removed because a margin follows
        // every page: widths 400 and 500 with margin 20 total 940, then 920.
        mTotalContentWidth = 0;
        super.updateLayout();
        // Pinned to 0 to match getVisiblePageVOffset.
        _firstVisiblePageVOffset = 0;
        if (mTotalContentWidth > 0)
        {
            mTotalContentWidth -= getPageMargin();
        }
    }

    protected void scrollTo(int pageIndex, PDFRect r)
    {
        scrollTo(pageIndex, r, false);
    }

    public void setCurrentHighlight(int highlight)
    {
        setCurrentHighlight(highlight, false);
    }

    @Override
    protected void updateRenderedPages(float scale, float dy)
    {
        // Rebuilds only when fewer visible pages exist than pages, creating one per page from
        // _firstPageIndex; scale and dy are unused.
        if (_visiblePages.size() < _pages.size()) 
    	{	
        	int i;
    		
    		_visiblePages.clear();
    		for (i = 0; i < _pages.size(); i++)
        	{
    			VisiblePage visiblePage = createVisiblePage(_firstPageIndex + i);
	            _visiblePages.add(visiblePage) ;
    		}
    	}
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Subtracting each page's highlight count gives the next page an index relative to itself:
        // highlight 5, with 3 on the first page, becomes 2 on the second.
        int remainingHighlights = mCurrentHighlight;
        float offsetX = 0;
        _clipRect.set(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        
        drawViewBackground(canvas, _clipRect);
        
        for (VisiblePage page : _visiblePages)
        {
        	page.draw(canvas, remainingHighlights, _clipRect);
            if (page.getWidth() > 0)
            {
                mLastDdrawnPageWidth = page.getScaledWidth();
            }
            remainingHighlights -= page.getHighlightsCount();
			        	    
            loadBackground(page);
            // Fragments are requested at the page's left edge in pixels, rounded to nearest.
            loadFragment(page, (int)(offsetX * _scale + 0.5), 0, VisiblePage.PageLayer.Annotations);
            loadFragment(page, (int)(offsetX * _scale + 0.5), 0, VisiblePage.PageLayer.Content);
             
            // The canvas moves right by the page's scaled width plus a margin and the clip moves
            // left by the same amount, so the next page draws at its own origin.
            float pageXMoveOffset = getPageInfo(page.getPageNumber()).calcScaledWidth() + getPageMargin();
            
            canvas.translate(pageXMoveOffset * _scale, 0);
	        
	        _clipRect.offset(-pageXMoveOffset * _scale, 0);
	        offsetX += pageXMoveOffset;
        }
       
        // Undoes the accumulated translation.
        canvas.translate(-offsetX * _scale, 0);
    }

    @Override
    protected int currentPage(int forVisiblePage)
    {
    	// Returns the row's first page for any argument.
    	return _firstPageIndex;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        // Example: a content width of 920 at scale 1.5 gives 1380.
        return (int) (mTotalContentWidth * _scale + 0.5);
    }

    public int firstVisiblePage()
    {
    	return _firstPageIndex;
    }
    
    public VisiblePage findVisiblePageByPoint(float x, float y)
    {
        x = x + getScrollX();

        if (_visiblePages.size() < 2)
        {
            return super.findVisiblePageByPoint(x, y);
        }

        VisiblePage first = _visiblePages.get(0);
        VisiblePage second = _visiblePages.get(1);

        // A point in the gap between the two pages counts as the second page.
        if (x < first.getScaledWidth())
        {
            return first;
        }
        else
        {
            return second;
        }
    }
}
