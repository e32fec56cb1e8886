/*
 * Computes a PDF page's size and margins in points for an image, taken from the page's properties
 * or, when the page size is UNDEFINED, from its document's defaults. AUTO sizes the page around
 * the image at its density plus margins, while fixed and custom sizes come from stored dimensions.
 * The size is then mapped through the image's orientation matrix. For non-AUTO sizes, the page is
 * also turned between portrait and landscape to match the requested orientation or the image's
 * shape.
 */
package com.quatetix.config.pdf;

import android.graphics.RectF;

import com.quatetix.bookscanner.common.CommonPreferences.MeasurementUnits;
import com.quatetix.bookscanner.common.CommonPreferences.PageOrientation;
import com.quatetix.bookscanner.common.CommonPreferences.PageSize;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageProcessing;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.PageProperties;

public class PageLayout
{
    public float pointsPerInch = 72f;
    /**
     * Length of one inch in the MeasurementUnits base unit; toPoints divides by it.
     */
    private static final float oneInch = MeasurementUnits.convertToBase(1f, MeasurementUnits.INCHES);

    public float width, height, marginLeft, marginTop, marginRight, marginBottom;
    /**
     * Image density from the properties, used as pixels per inch when sizing AUTO pages.
     */
    public int samplingFactor;
    public PageOrientation orientation;

    public PageLayout(PageProperties props, Image.ImageSize copyInfo)
    {
	PageSize pageSize = props.getSize();
	if (pageSize != PageSize.UNDEFINED)
	{
	    orientation = props.getOrientation();
	    marginLeft = toPoints(props.getLeftMargin());
	    marginTop = toPoints(props.getTopMargin());
	    marginRight = toPoints(props.getRightMargin());
	    marginBottom = toPoints(props.getBottomMargin());
	    props.getImageDensity().getValue();
	    samplingFactor = props.getImageDensity().getValue();
	    if (pageSize == PageSize.AUTO)
	    {
		// E.g. a 2480-pixel-wide image at density 300 gives 2480 * 72 / 300 = 595.2 points, plus
		// both side margins.
		width = copyInfo.getWidth() * pointsPerInch / samplingFactor + marginLeft + marginRight;
		height = copyInfo.getHeight() * pointsPerInch / samplingFactor + marginTop + marginBottom;
	    }
	    else if (pageSize == PageSize.CUSTOM)
	    {
		width = toPoints(props.getWidth());
		height = toPoints(props.getHeight());
	    }
	    else
	    {
		width = toPoints(pageSize.getWidth());
		height = toPoints(pageSize.getHeight());
	    }
	}
	else
	{
	    // Same computation as the branch above, but every value comes from the page's DocumentInfo
	    // defaults.
	    DocumentInfo defaultDocumentInfo = props.getDocument();
	    pageSize = defaultDocumentInfo.getPageSize();
	    orientation = defaultDocumentInfo.getPageOrientation();
	    marginLeft = toPoints(defaultDocumentInfo.getLeftMargin());
	    marginTop = toPoints(defaultDocumentInfo.getTopMargin());
	    marginRight = toPoints(defaultDocumentInfo.getRightMargin());
	    marginBottom = toPoints(defaultDocumentInfo.getBottomMargin());
	    defaultDocumentInfo.getImageDensity().getValue();
	    samplingFactor = defaultDocumentInfo.getImageDensity().getValue();
	    if (pageSize == PageSize.AUTO)
	    {
		width = copyInfo.getWidth() * pointsPerInch / samplingFactor + marginLeft + marginRight;
		height = copyInfo.getHeight() * pointsPerInch / samplingFactor + marginTop + marginBottom;
	    }
	    else if (pageSize == PageSize.CUSTOM)
	    {
		width = toPoints(defaultDocumentInfo.getPageWidth());
		height = toPoints(defaultDocumentInfo.getPageHeight());
	    }
	    else
	    {
		width = toPoints(pageSize.getWidth());
		height = toPoints(pageSize.getHeight());
	    }
	}
	RectF rect = new RectF(0, 0, width, height);
	// Width and height become the bounds of the page rectangle after the image's orientation
	// matrix is applied.
	ImageProcessing.getOrientationMatrix(copyInfo.getOrientation()).mapRect(rect);
	width = rect.width();
	height = rect.height();

	// AUTO pages already follow the image's shape, so only fixed and custom sizes may be turned.
	if (pageSize != PageSize.AUTO)
	{
	    rect = new RectF(0, 0, copyInfo.getWidth(), copyInfo.getHeight());
	    ImageProcessing.getOrientationMatrix(copyInfo.getOrientation()).mapRect(rect);
	    boolean horizontal = false;
	    switch (orientation)
	    {
	    case AUTO:
		// The page turns when image and page differ in shape, that is, when the product of their
		// width-minus-height differences is negative. E.g. a 3000x2000 image (+1000) on a 595x842
		// page (-247) gives a negative product, so the page becomes 842x595.
		horizontal = (rect.width() - rect.height()) * (width - height) < 0;
		break;
	    case PORTRAIT:
		horizontal = (height < width);
		break;
	    case LANDSCAPE:
		horizontal = (height > width);
		break;
	    }
	    if (horizontal)
	    {
		float h = width;
		width = height;
		height = h;

		// When the margins no longer fit the turned page, they rotate one step: left moves to top,
		// bottom to left, right to bottom, and top to right.
		if (marginLeft + marginRight >= width || marginTop + marginBottom >= height)
		{
		    float t = marginTop;
		    marginTop = marginLeft;
		    marginLeft = marginBottom;
		    marginBottom = marginRight;
		    marginRight = t;
		}
	    }
	}
    }

    /**
     * Converts a length in base units to whole points, rounding down; a length equal to two inches
     * gives 144.
     */
    private static float toPoints(float dim)
    {
	return (float) Math.floor(dim * 72.0f / oneInch);
    }
}
