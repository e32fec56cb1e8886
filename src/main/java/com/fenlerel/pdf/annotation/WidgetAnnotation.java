package com.fenlerel.pdf.annotation;

import android.graphics.Bitmap;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.actions.PDFAction;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFFormField;

/**
 * Class for widget annotations.
 */
public class WidgetAnnotation extends Annotation {

  /**
   * One rectangle is reused for every call, so getContentBox always returns the same object.
   */
  private PDFRect mContentBox = new PDFRect(0, 0, 0, 0);
  private WidgetScrollableContent mScrollableContent;

  /**
   * The native side refills the shared rectangle on each call; callers that keep the result see
   * later updates.
   */
  public PDFRect getContentBox() {
    getContentBoxNative(mContentBox);
    return mContentBox;
  }

  /**
   * Widget's scroll data. Can be null if the widget cannot be scrolled.
   * @return Instance of {@link com.fenlerel.pdf.annotation.WidgetScrollableContent} or null.
   */
  public WidgetScrollableContent getScrollableContent() {
    // Only a non-null result is cached, so a widget that cannot scroll asks the native side again
    // on every call.
    if (mScrollableContent != null) {
      return mScrollableContent;
    }

    mScrollableContent = getScrollableContentNative();
    return mScrollableContent;
  }

  /**
   * Decided by the type of the field, not by a native flag; a null field gives false.
   */
  public boolean isButton() {
    return getField() instanceof PDFButtonField;
  }
  public native boolean isComboBox();
  public native boolean isEditableComboBox();
  public native boolean isPushButton();
  public native int getRotation();
  public native int getBgrColor();
  public native int getBorderColor();
  public native float getFontSize();
  public native int getMaxLen();
  public native int getFirstSelectedChoice();
  public native boolean isBoxChecked();
  public native PDFFormField getField();
  public native PDFAction getAction();
  public native PDFAction getActionDown();
  public native PDFAction getActionUp();

  /**
   * Loads the widget's background and converts it into a {@link Bitmap}.
   * @param matrix Transformation used for drawing.
   * @param width The bitmap's width.
   * @param height The bitmap's height.
   * @return A new bitmap.
   */
  public Bitmap loadBackgroundBitmap(PDFMatrix matrix, int width, int height) {
    // The pixel array is filled row by row with width as the stride, so width times height must
    // fit in an int.
    int[] bitmap = new int[width * height];
    // A failed draw throws before any bitmap is created.
    PDFError.throwError(drawBackground(matrix, bitmap, width));
    // The pixels are read as ARGB_8888 colors.
    return Bitmap.createBitmap(bitmap, width, height, Bitmap.Config.ARGB_8888);
  }

  private native int drawBackground(PDFMatrix matrix, int[] bitmap, int bitmapSz);

  /**
   * Forces reloading the widget's field value.
   */
  public void reloadFieldValue() {
    // A nonzero native result becomes an exception.
    PDFError.throwError(reloadFieldValueNative());
  }

  /**
   * Scrollable content is first scrolled to the first selected choice, so the saved appearance
   * shows that choice.
   */
  @Override
  public void serialize() {
    // Show the first selected choice before serializing.
    final WidgetScrollableContent content = getScrollableContent();
    if (content != null) {
      content.showFirstSelectedChoice();
    }

    // The superclass serialization runs after scrolling, so it captures the adjusted view.
    super.serialize();
  }

  /**
   * Sets the appearance stream for the annotation with the specified object number and generation number.
   * @param objectNumber The stream's object number.
   * @param generationNumber The stream's generation number.
   */
  public void setAppearanceStream(int objectNumber, int generationNumber) {
    // The object and generation numbers together identify the stream; a failure becomes an
    // exception.
    PDFError.throwError(setAppearanceStreamNative(objectNumber, generationNumber));
  }

  /**
   * Fills the given rectangle in place.
   */
  private native void getContentBoxNative(PDFRect rect);
  /**
   * May return null when the widget cannot scroll.
   */
  private native WidgetScrollableContent getScrollableContentNative();
  private native int reloadFieldValueNative();
  private native int setAppearanceStreamNative(int objectNumber, int generationNumber);
}
