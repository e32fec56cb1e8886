/*
 * Holds a quadrilateral in pixel coordinates of a source image of known size, together with an
 * error value and a 4-bit mask saying which edges that error applies to. The list-based
 * constructors copy the points, and every constructor sets a cached surface from corners 0 and 2.
 * Corner order is treated as cyclic, which isEquivalentOf uses to match the same quad listed from
 * another start or in the other direction. Destination corners come from PageGeometry, with a
 * plain rectangle as fallback when rectification throws or gives an implausible ratio.
 */
package com.quatetix.bookscanner.common.util;

import android.graphics.Point;

import com.quatetix.bookscanner.common.PageGeometry;

import java.util.ArrayList;
import java.util.List;

public class QuadInfo
{
	/**
	 * One bit per edge, going clockwise from the top; ALL_EDGES_MASK is their union, 0xF.
	 */
	public static final int TOP_EDGE_MASK = 0x1;
	public static final int RIGHT_EDGE_MASK = 0x2;
	public static final int BOTTOM_EDGE_MASK = 0x4;
	public static final int LEFT_EDGE_MASK = 0x8;
	public static final int ALL_EDGES_MASK = 0xF;

	/**
	 * Expects at least 8 floats as x,y pairs; the int cast drops fractions, so 12.9 becomes 12.
	 */
	public static float[] getGoodDstPoints(float float_points[], int src_width, int src_height) 
	{		
        List<Point> src_points = new ArrayList<Point>();
        for(int i=0; i<4; i++)
            src_points.add(new Point((int)float_points[i*2+0], (int)float_points[i*2+1]));        
		QuadInfo qi = new QuadInfo(src_width, src_height, src_points, 0);
		return qi.getGoodDstPoints(src_points);
	}

	private int mSrcWidth;
	private int mSrcHeight;
	private List<Point> mPoints;
	private int mSurface;
	private double mError;
	private int mEdgeErrorMask;

	public QuadInfo(int srcWidth, int srcHeight, List<Point> points, double error)
	{
		this (srcWidth, srcHeight, points, error, ALL_EDGES_MASK);
	}
	
	public QuadInfo(int srcWidth, int srcHeight, List<Point> points, double error, int error_mask)
	{
		mSrcWidth = srcWidth;
		mSrcHeight = srcHeight;
		setPoints(points);
		mError = error;
		mEdgeErrorMask = error_mask;
	}
	
	public QuadInfo(QuadInfo orig)
	{
		mSrcWidth = orig.mSrcWidth;
		mSrcHeight = orig.mSrcHeight;
		setPoints(orig.getPoints());
		mError = orig.mError;
		mEdgeErrorMask = orig.mEdgeErrorMask;
	}
	/**
	 * Reads 8 ints from points[offset] onward as four x,y pairs, so the array needs at least
	 * offset+8 elements.
	 */
	public QuadInfo(int srcWidth, int srcHeight, int[] points, int offset, double error)
	{
		mSrcWidth = srcWidth;
		mSrcHeight = srcHeight;
		mPoints = new ArrayList<Point>(4);
		mPoints.add(new Point(points[offset + 0], points[offset + 1]));
		mPoints.add(new Point(points[offset + 2], points[offset + 3]));
		mPoints.add(new Point(points[offset + 4], points[offset + 5]));
		mPoints.add(new Point(points[offset + 6], points[offset + 7]));
		init();
		mError = error;
		mEdgeErrorMask = ALL_EDGES_MASK;
	}
	
	private void init()
	{
		// Uses the box spanned by corners 0 and 2 rather than the true quad area: corners (10,20)
		// and (110,70) give |100*50| = 5000.
		int width = mPoints.get(2).x - mPoints.get(0).x;
		int height = mPoints.get(2).y - mPoints.get(0).y;
		mSurface = Math.abs(width*height);
	}
	
	/**
	 * Cyclic step: 3 wraps to 0, and prevQpIndex takes 0 to 3.
	 */
	private static int nextQpIndex(int index)
	{
		return (index + 1) % 4;
	}
	
	private static int prevQpIndex(int index)
	{
		return (index + 4 - 1) % 4;
	}
	
	public float[] getDstPoints(List<Point> srcPoints)
	{
		return PageGeometry.rectifyCorners(srcPoints, mSrcWidth, mSrcHeight);
	}
	
	public int getEdgeErrorMask()
	{
		return mEdgeErrorMask;
	}
	
	public double getError()
	{
		return mError;
	}
	
	public double getErrorForEdge(int mask)
	{
		// mask is a bit index, not one of the mask constants: 2 tests bit 0x4, the bottom edge;
		// the result is 0 when that bit is cleared.
		return (mEdgeErrorMask & (1<<mask)) != 0 ? mError : 0;
	}
	
	public List<Point> getPoints()
	{
		// Returns the internal list; changing it does not update the surface.
		return mPoints;
	}
	
	public int getSrcHeight()
	{
		return mSrcHeight;
	}
	
	public int getSrcWidth()
	{
		return mSrcWidth;
	}
	
	/**
	 * 
	 * @return surface of quad
	 */
	public int getSurface()
	{
		return mSurface;
	}
	
	/**
	 * test of equivalent quadrangles
	 */
	public boolean isEquivalentOf(QuadInfo other)
	{
		// Anchors on the first of this quad's points that equals the other's first point; e.g.
		// this ABCD and other CDAB match going forward from index 2, and CBAD matches going
		// backward.
		int index = -1;
		List<Point> opoints = other.getPoints();
		for(int i=0; i<4; ++i)
		{
			if(mPoints.get(i).equals(opoints.get(0)))
			{
				index = i;
				break;
			}
		}
		//no common first point: not equivalent
		if(index<0) return false;
		//clockwise search
		int idx = nextQpIndex(index);
		if(mPoints.get(idx).equals(opoints.get(1)) && mPoints.get(idx = nextQpIndex(idx)).equals(opoints.get(2)) && mPoints.get(idx = nextQpIndex(idx)).equals(opoints.get(3)))
			return true; //equals if all is equals
		//counterclockwise search
		idx = prevQpIndex(index);
		if(mPoints.get(idx).equals(opoints.get(1)) && mPoints.get(idx = prevQpIndex(idx)).equals(opoints.get(2)) && mPoints.get(idx = prevQpIndex(idx)).equals(opoints.get(3)))
			return true; //equals if all is equals
		//not equivalent
		return false;
	}
	
	public void maskErrorForEdges(int edges)
	{
		// Clears the given bits: mask 0xF with edges 0x5 (top and bottom) leaves 0xA.
		mEdgeErrorMask &= ~edges;
	}
	
	public float[] getGoodDstPoints(List<Point> srcPoints) 
	{
		// Ignores the stored points and uses srcPoints with the stored image size; the rectangle
		// fallback receives the longer side, e.g. 3000 for a 3000x2000 image.
		float fPoints[];
		try
		{
			fPoints = PageGeometry.rectifyCorners(srcPoints, mSrcWidth, mSrcHeight);
			// An implausible ratio is sent through the same catch as a rectification failure.
			if (!PageGeometry.isPlausibleRatio(srcPoints, fPoints, Math.max(mSrcWidth, mSrcHeight)))
				throw new RuntimeException();
		}
		catch (RuntimeException e)
		{
			fPoints = PageGeometry.getRectangleCorners(srcPoints, Math.max(mSrcWidth, mSrcHeight));
		}
		return fPoints;
	}
	
	public void setEdgeErrorMask(int mask)
	{
		mEdgeErrorMask = mask;
	}
	
	public void setError(double value)
	{
		mError = value;
	}
	
	public void setPoints(List<Point> points)
	{
		// Copies each Point, so later changes to the caller's list or points do not reach this
		// quad.
		mPoints = new ArrayList<Point>(points.size());
		for (Point p: points)
		{
			mPoints.add(new Point(p));
		}
		init();
	}
}
