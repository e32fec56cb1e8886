/*
 * Translates a widget's scroll geometry between the unrotated axes kept on the native side and a
 * view rotated by 90, 180 or 270 degrees. Native methods read and write content size, visible size
 * and scroll offsets. The rotated helpers choose the axis, and where the view runs against the
 * stored axis they measure the offset from the far end as content minus visible minus scroll. Each
 * rotated setter inverts the matching rotated getter for the same rotation.
 */
package com.fenlerel.pdf.annotation;

/**
 * Class to expose scrolling-related information to clients.
 */
public class WidgetScrollableContent {

  /** Un-managed handle to the native scrollable content */
  private long _handle;

  /**
   * Assigned only in the constructor and returned unchanged by getOwner.
   */
  private WidgetAnnotation mOwner;

  /**
   * Private, so Java callers cannot create instances; WidgetAnnotation gets one from
   * getScrollableContentNative.
   */
  private WidgetScrollableContent(WidgetAnnotation owner) {
    mOwner = owner;
  }

  /**
   * @return The Widget owning these properties.
   */
  public WidgetAnnotation getOwner() {
    return mOwner;
  }

  public native float getContentWidth();
  public native float getContentHeight();

  /**
   * @return The width of the visible area.
   */
  public native float getVisibleWidth();

  /**
   * @return The height of the visible area.
   */
  public native float getVisibleHeight();

  /**
   * @return The horizontal scroll position.
   */
  private native float getScrollX();

  /**
   * @return The vertical scroll position.
   */
  private native float getScrollY();
  public native void setVisibleWidth(float w);
  public native void setVisibleHeight(float h);
  private native void setScrollX(float x);
  private native void setScrollY(float y);
  public native void showChoiceOption(int itemIdx);
  public native void showFirstSelectedChoice();

  /**
   * At 90 or 270 the axes swap. Any other value, including 180 or an unlisted angle, falls to the
   * unrotated width.
   */
  public float getRotatedContentWidth(int rotation) {
    switch (rotation) {
      case 90:
      case 270:
        return getContentHeight();
      default:
        return getContentWidth();
    }
  }

  public float getRotatedContentHeight(int rotation) {
    switch (rotation) {
      case 90:
      case 270:
        return getContentWidth();
      default:
        return getContentHeight();
    }
  }

  public float getRotatedVisibleWidth(int rotation) {
    switch (rotation) {
      case 90:
      case 270:
        return getVisibleHeight();
      default:
        return getVisibleWidth();
    }
  }

  public float getRotatedVisibleHeight(int rotation) {
    switch (rotation) {
      case 90:
      case 270:
        return getVisibleWidth();
      default:
        return getVisibleHeight();
    }
  }

  /**
   * At 90 the view's x runs against stored y. For example, content height 100, visible height 40
   * and scroll y 10 give 100 - 40 - 10 = 50. At 180 x is mirrored the same way using widths.
   */
  public float getRotatedScrollX(int rotation) {
    switch (rotation) {
      case 90:
        return getContentHeight() - getVisibleHeight() - getScrollY();
      case 180:
        return getContentWidth() - getVisibleWidth() - getScrollX();
      case 270:
        return getScrollY();
      default:
        return getScrollX();
    }
  }

  /**
   * At 90 the view's y follows stored x directly. At 180 and 270 it is mirrored from the far end
   * of the height or the width respectively.
   */
  public float getRotatedScrollY(int rotation) {
    switch (rotation) {
      case 90:
        return getScrollX();
      case 180:
        return getContentHeight() - getVisibleHeight() - getScrollY();
      case 270:
        return getContentWidth() - getVisibleWidth() - getScrollX();
      default:
        return getScrollY();
    }
  }

  public void setRotatedVisibleWidth(int rotation, float value) {
    switch (rotation) {
      case 90:
      case 270:
        setVisibleHeight(value);
        break;
      default:
        setVisibleWidth(value);
        break;
    }
  }

  public void setRotatedVisibleHeight(int rotation, float value) {
    switch (rotation) {
      case 90:
      case 270:
        setVisibleWidth(value);
        break;
      default:
        setVisibleHeight(value);
        break;
    }
  }

  /**
   * Inverts getRotatedScrollX. With rotation 90, content height 100 and visible height 40, a value
   * of 50 stores scroll y 100 - 40 - 50 = 10, which reads back as 50.
   */
  public void setRotatedScrollX(int rotation, float value) {
    switch (rotation) {
      case 90:
        setScrollY(getContentHeight() - getVisibleHeight() - value);
        break;
      case 180:
        setScrollX(getContentWidth() - getVisibleWidth() - value);
        break;
      case 270:
        setScrollY(value);
        break;
      default:
        setScrollX(value);
        break;
    }
  }

  /**
   * Inverts getRotatedScrollY, mirroring at 180 and 270 with the current content and visible
   * sizes.
   */
  public void setRotatedScrollY(int rotation, float value) {
    switch (rotation) {
      case 90:
        setScrollX(value);
        break;
      case 180:
        setScrollY(getContentHeight() - getVisibleHeight() - value);
        break;
      case 270:
        setScrollX(getContentWidth() - getVisibleWidth() - value);
        break;
      default:
        setScrollY(value);
        break;
    }
  }
}
