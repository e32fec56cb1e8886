/*
 * Draws a small grid of tile states scaled up to fill the view. One bitmap holds a cached or
 * uncached tint per tile, and a second bitmap, drawn on top, marks visible tiles. setCacheSize
 * must run first, after the view has layout params, because it creates both bitmaps that the pixel
 * setters, clearOverlay and onDraw use, and it sizes the layout at ten pixels per tile.
 */
package com.fenlerel.photoimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class TileCacheView extends View {

  private Bitmap cacheBitmap;
  private Bitmap overlayBitmap;
  private int cacheWidth;
  private int cacheHeight;
  private Rect bounds = new Rect();
  private Paint paint = new Paint();

  /**
   * Each tint has alpha 50 out of 255, so the overlay lets the cache colour show through;
   * clearTint is fully transparent.
   */
  private int greenTint = Color.argb(50, 0, 255, 0);
  private int redTint = Color.argb(50, 255, 0, 0);
  private int whiteTint = Color.argb(50, 255, 255, 255);
  private int clearTint = Color.argb(0, 255, 255, 255);

  public TileCacheView(Context context) {
    super(context);
    init(context);
  }
  
  public TileCacheView(Context context, AttributeSet attribs) {
    super(context, attribs);
    init(context);
  }
  
  public TileCacheView(Context context, AttributeSet attribs, int defStyle) {
    super(context, attribs, defStyle);
    init(context);
  }
  
  private void init(Context context) {
    
  }
  
  public void setDegrees(int degrees) {
  }
  
  public void setInstanceId(int id) {
  }
  
  /**
   * x and y index tiles, so they must lie within the width and height passed to setCacheSize.
   */
  public void setCachePixel(int x, int y, boolean isCached) {
    cacheBitmap.setPixel(x, y, isCached ? greenTint : redTint);
    invalidate();
  }
  
  public void setOverlayPixel(int x, int y, boolean visible) {
    overlayBitmap.setPixel(x, y, visible ? whiteTint : clearTint);
    invalidate();
  }
  
  public int getCacheHeight() {
    return cacheHeight;
  }
  
  public int getCacheWidth() {
    return cacheWidth;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (cacheBitmap != null && bounds != null) {
      // A null source rect with these bounds stretches each bitmap over the whole view, so a 4 by
      // 3 grid in a 40 by 30 view gives cells of 10 by 10 pixels.
      bounds.set(0, 0, getWidth(), getHeight());
      canvas.drawBitmap(cacheBitmap, null, bounds, paint);
      canvas.drawBitmap(overlayBitmap, null, bounds, paint);   
    }
  }

  public void clearOverlay() {
    for (int x = 0; x < cacheWidth; x++) {
      for (int y = 0; y < cacheHeight; y++) {
        overlayBitmap.setPixel(x, y, clearTint);      
      }
    }    
  }
  
  public void setCacheSize(int cacheWidth, int cacheHeight) {
    this.cacheWidth = cacheWidth;
    this.cacheHeight = cacheHeight;
    cacheBitmap = Bitmap.createBitmap(cacheWidth, cacheHeight, Bitmap.Config.ARGB_8888);
    getLayoutParams().height = this.cacheHeight * 10;
    getLayoutParams().width = this.cacheWidth * 10;
    overlayBitmap = Bitmap.createBitmap(this.cacheWidth, this.cacheHeight, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < cacheWidth; x++) {
      for (int y = 0; y < cacheHeight; y++) {
        cacheBitmap.setPixel(x, y, redTint);
        overlayBitmap.setPixel(x, y, clearTint);      
      }
    }
    invalidate();
  }
}
