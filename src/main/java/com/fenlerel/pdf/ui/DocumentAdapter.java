/*
 * Feeds document pages to a view pager as fragments, choosing the fragment kind and item count
 * from the view mode. Continuous and reflow modes use one fragment for the whole document,
 * single-page mode uses one per page, and the two double-page modes use one per pair of pages. The
 * adapter tracks the fragment the pager makes primary, so that text search reaches it. As the
 * pager moves, it calls onPageDeactivate on the previous page fragment and onPageActivate on the
 * new one. The current page fragment is also stored in, and restored from, the pager's saved
 * state.
 */
package com.fenlerel.pdf.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.ui.reflow.ReflowFragment;

public class DocumentAdapter extends FragmentStatePagerAdapter
{
    public enum EViewMode
    {
        CONTINUOUS,
        SINGLE_PAGE,
        DOUBLE_PAGE,
        DOUBLE_PAGE_WITH_TITLE,
        REFLOW
    }

    /**
     * mCurrentPageFragment is the page fragment now shown; mActivePageFragment is the one last
     * sent onPageActivate, so the next change deactivates exactly that one.
     */
    protected PageFragment mCurrentPageFragment;
    private PageFragment mActivePageFragment;
    protected ReflowFragment mCurrentReflowFragment;
    protected EViewMode mViewMode;
    protected PDFDocument mDocument;
    /**
     * Used to put and get the current fragment in the saved-state bundle.
     */
    FragmentManager mFm;

    public DocumentAdapter(FragmentManager fm, PDFDocument document, EViewMode viewMode)
    {
        super(fm);
        mFm = fm;
        mDocument = document;
        mViewMode = viewMode;
    }
    
    public Fragment createPage()
    {
    	// Reflow mode gets a ReflowFragment and every other mode a PageFragment, matching the
    	// casts in getItem.
    	if (mViewMode == EViewMode.REFLOW) return new ReflowFragment();
    	else return new PageFragment();
    }

    public int getCount()
    {
        // The pager shows nothing until a document is set.
        if (mDocument == null) return 0;
        if (mViewMode == EViewMode.CONTINUOUS || mViewMode == EViewMode.REFLOW) return 1;

        int totalPages;
        // The page count is read under the document lock, which finally releases even if pageCount
        // throws.
        mDocument.onLock(0);
        try
        {
            totalPages = mDocument.pageCount();
            if (mViewMode == EViewMode.DOUBLE_PAGE)
            {
                // Pairs rounded up: 5 pages give 2 + 1 = 3 items, the last holding one page.
                return totalPages / 2 +
                        ((totalPages % 2 == 1) ? 1 : 0);
            } else if (mViewMode == EViewMode.DOUBLE_PAGE_WITH_TITLE)
            {
                // The cover stands alone and the rest pair up: 5 pages give 1 + 2 + 0 = 3 items, 6
                // pages give 1 + 2 + 1 = 4, and 0 pages give 0.
                return totalPages == 0 ? 0 : 1 + // first cover page
                        (totalPages - 1) / 2 +
                        ((totalPages - 1) % 2 == 1 ? 1 : 0);
            }
            return totalPages;
        }
        finally
        {
            mDocument.onUnlock(0);
        }
    }

    public PageFragment getCurrentPageFragment()
    {
        return mCurrentPageFragment;
    }

    public ReflowFragment getCurrentReflowFragment()
    {
        return mCurrentReflowFragment;
    }

    public Fragment getItem(int position)
    {
        if (mDocument == null)
        {
            throw new RuntimeException("Unexpected page index");
        }
        
        Fragment page = createPage();
        
        // position is a pager index as counted by getCount, so in the double modes it indexes
        // pairs, and CONTINUOUS and REFLOW accept only 0.
        switch (mViewMode)
        {
            case CONTINUOUS:
                if (position != 0) throw new RuntimeException("Unexpected page index");
                // The single fragment becomes current at once, before the pager calls
                // setPrimaryItem.
                mCurrentPageFragment = (PageFragment) page;
                break;
            case REFLOW:
                if (position != 0) throw new RuntimeException("Unexpected page index");
                mCurrentReflowFragment = (ReflowFragment)page;
                break;
            case SINGLE_PAGE:
                PageFragment singlePageFragment = (PageFragment) page;
                singlePageFragment.setArguments(position, PageFragment.EViewType.PDF_VIEW);
                break;
            case DOUBLE_PAGE:
                PageFragment doublePageFragment = (PageFragment) page;
                doublePageFragment.setArguments(position, PageFragment.EViewType.DOUBLE_PDF_VIEW);
                break;
            case DOUBLE_PAGE_WITH_TITLE:
                PageFragment doublePageWithTitleFragment = (PageFragment) page;
                // Differs from DOUBLE_PAGE only by setHasCover(true).
                doublePageWithTitleFragment.setHasCover(true);
                doublePageWithTitleFragment.setArguments(position, PageFragment.EViewType.DOUBLE_PDF_VIEW);
                break;
            default:
                break;
        }

        return page;
    }

    public TextSearch getTextSearch()
    {
        // A page fragment is preferred over a reflow fragment; null when neither has been set.
        if (mCurrentPageFragment != null) return mCurrentPageFragment.getTextSearch();
        else if (mCurrentReflowFragment != null) return mCurrentReflowFragment.getTextSearch();
        return null;
    }

    public EViewMode getViewMode()
    {
        return mViewMode;
    }

    static final String CURRENT_PAGE_FRAGMENT_KEY = "DocumentAdapter.CURRENT_PAGE_FRAGMENT";

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        super.restoreState(state, loader);
        if (state instanceof Bundle)
        {
            // Only the current page fragment is restored and mActivePageFragment stays null, so
            // the next setPrimaryItem activates the restored fragment.
            mCurrentPageFragment = (PageFragment) mFm.getFragment((Bundle) state, CURRENT_PAGE_FRAGMENT_KEY);
        }
    }

    @Override
    public Parcelable saveState()
    {
        Parcelable ret = super.saveState();
        if (ret instanceof Bundle)
        {
            // Saved only when the base class returns a Bundle and a page fragment is current;
            // reflow fragments are not saved here.
            if (mCurrentPageFragment != null)
            {
                mFm.putFragment((Bundle) ret, CURRENT_PAGE_FRAGMENT_KEY, mCurrentPageFragment);
            }
        }
        return ret;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
        // The pager may report the same item repeatedly; nothing changes when it is already both
        // current and activated.
        if (object == mCurrentPageFragment && object == mActivePageFragment) return;

        if (mActivePageFragment != null)
        {
            // Deactivating before switching keeps at most one page fragment active.
            mActivePageFragment.onPageDeactivate();
        }

        mCurrentPageFragment = null;
        mCurrentReflowFragment = null;

        if (object instanceof PageFragment)
        {
            mCurrentPageFragment = (PageFragment) object;
        }
        else if (object instanceof ReflowFragment)
        {
            mCurrentReflowFragment = (ReflowFragment)object;
        }

        if (mCurrentPageFragment != null)
        {
            mCurrentPageFragment.onPageActivate();
        }
        // For a reflow fragment this becomes null, so no deactivation follows later.
        mActivePageFragment = mCurrentPageFragment;
    }
    
    public void startTextSearch()
    {
    	
    }
    
    public void stopTextSearch()
    {
    	
    }
}
