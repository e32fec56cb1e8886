/*
 * Immutable link target holding a destination type, a page index and optional left, top, right,
 * bottom and zoom values. A bit mask records which optional values are present. One constructor
 * takes the mask and stores absent values as NaN; the other derives the mask from which values are
 * not NaN. The has* methods test these bits.
 */
package com.fenlerel.pdf;

import android.content.Context;
import android.util.SparseArray;

public class PDFDestination {

    public enum Type implements PDFLibConstants.PDFLibConst {
	UNDEFINED(0), NAMED(1), XYZ(2), FIT(3), FITH(4), FITV(5), FITR(6), FITB(7), FITBH(8), FITBV(
		9), XYZRH(-1);
	/**
	 * Maps library integer codes back to constants; the static block fills it once from each
	 * constant's code.
	 */
	private static SparseArray<Type> mLibValueMap = new SparseArray<Type>();

	static {
	    for (int i = 0, n = values().length; i < n; ++i) {
		Type t = values()[i];
		mLibValueMap.put(t.mLibVal, t);
	    }
	}

	/**
	 * An unknown code returns null, which is what SparseArray.get gives for a missing key.
	 */
	public static Type fromLib(int i) {
	    return mLibValueMap.get(i);
	}

	private final int mLibVal;

	private Type(int libVal) {
	    mLibVal = libVal;
	}

	@Override
	public String getDisplayString(Context ctx) {
	    return toString();
	}

	public int toLib() {
	    return mLibVal;
	}
    }

    protected static final int FLG_BOTTOM = 2;
    protected static final int FLG_LEFT = 4;
    protected static final int FLG_RIGHT = 8;
    protected static final int FLG_TOP = 1;
    protected static final int FLG_ZOOM = 16;

    protected final float mBottom;
    protected final float mLeft;
    protected final int mMask;
    protected final int mPage;
    protected final float mRight;
    protected final float mTop;
    protected final Type mType;
    protected final float mZoom;
    // Values whose flag is missing from the mask are stored as NaN
    public PDFDestination(int type, int pageIndex, float left, float top,
	    float right, float bottom, float zoom, int mask) {
	mType = Type.fromLib(type);
	mPage = pageIndex;
	// Example: mask 5 (FLG_TOP | FLG_LEFT) keeps left and top, and sets right, bottom and zoom to
	// NaN.
	mLeft = (mask & FLG_LEFT) == 0 ? Float.NaN : left;
	mTop = (mask & FLG_TOP) == 0 ? Float.NaN : top;
	mRight = (mask & FLG_RIGHT) == 0 ? Float.NaN : right;
	mBottom = (mask & FLG_BOTTOM) == 0 ? Float.NaN : bottom;
	mZoom = (mask & FLG_ZOOM) == 0 ? Float.NaN : zoom;
	mMask = mask;
    }

    public PDFDestination(Type t, int page, float left, float top,
	    float right, float bottom, float zoom) {
	mType = t;
	mPage = page;
	mLeft = left;
	mTop = top;
	mRight = right;
	mBottom = bottom;
	mZoom = zoom;
	// Example: left 10 and zoom 2, with the rest NaN, give mask 4 | 16 = 20.
	int mask = 0;
	if (!Float.isNaN(left)) {
	    mask |= FLG_LEFT;
	}
	if (!Float.isNaN(top)) {
	    mask |= FLG_TOP;
	}
	if (!Float.isNaN(right)) {
	    mask |= FLG_RIGHT;
	}
	if (!Float.isNaN(bottom)) {
	    mask |= FLG_BOTTOM;
	}
	if (!Float.isNaN(zoom)) {
	    mask |= FLG_ZOOM;
	}
	mMask = mask;
    }

    public float getBottom() {
	return mBottom;
    }

    public float getLeft() {
	return mLeft;
    }

    public int getPage() {
	return mPage;
    }

    public float getRight() {
	return mRight;
    }

    public float getTop() {
	return mTop;
    }

    public Type getType() {
	return mType;
    }

    public float getZoom() {
	return mZoom;
    }

    /**
     * The has* methods read only the mask, not the stored value.
     */
    public boolean hasBottom() {
	return (mMask & FLG_BOTTOM) != 0;
    }

    public boolean hasLeft() {
	return (mMask & FLG_LEFT) != 0;
    }

    public boolean hasRight() {
	return (mMask & FLG_RIGHT) != 0;
    }

    public boolean hasTop() {
	return (mMask & FLG_TOP) != 0;
    }

    public boolean hasZoom() {
	return (mMask & FLG_ZOOM) != 0;
    }
}
