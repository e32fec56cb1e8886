package com.quatetix.bookscanner.controller;

import com.quatetix.bookscanner.common.util.LineSegment;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;

import java.util.List;

/**
 * Told by EdgeDetector what it found on a page: the line segments, then the page's quad, or in
 * book mode the outline of the open book (null when none was found).
 */
interface PageEditListener {
    /** The segments, in coordinates of a bitmap usedBitmapWidth wide. */
    void onEdgeInfoAvailable(List<LineSegment> edges, int usedBitmapWidth);

    void onQuadInfoAvailable(QuadInfo quadInfo);

    void onBookQuadInfoAvailable(PageOutline pageOutline);
}
