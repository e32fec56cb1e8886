/*
 * Holds one content type's default stroke color, opacity, line width and font size as plain
 * mutable fields, serializable with the object. The copy constructor lets a type-specific set
 * start from another set's values.
 */
package com.fenlerel.pdf.content;

import java.io.Serializable;

/**
 * This class is used to store the default values of all the properties 
 * for a type of content objects
 * @see ContentProperties 
 */
public class ContentTypeProperties implements Serializable {
	
	private static final long serialVersionUID = 1L;
	protected int strokeColor = 0xFF0000;
	/**
	 * Written out by ContentProperties masked to one hex byte, so only values 0 to 255 survive a
	 * round trip.
	 */
	protected int opacity = 255;
	protected float lineWidth = 4.0f;
	protected int fontSize = 10;
	
	/**
	 * Default constructor 
	 */
	public ContentTypeProperties() {
		
		
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public float getLineWidth() {
		return lineWidth;
	}
	
	public int getOpacity() {
		return opacity;
	}
	
	public int getStrokeColor() {
		return strokeColor;
	}
	
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	
	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}
	
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	
	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}
	
	/**
	 * Copies all four fields directly from model, which must not be null.
	 */
	public ContentTypeProperties(ContentTypeProperties model) {
        this.strokeColor = model.strokeColor;
        this.opacity = model.opacity;
        this.lineWidth = model.lineWidth;
        this.fontSize = model.fontSize;
	}
}
