package com.fenlerel.pdf.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The library's UI helpers: finding the host, formatting, errors and page geometry.
 */
public class Utils
{
	public enum TimeFormatStyle
	{
		SHORT, LONG
	}

	/**
	 * The context is not read; a null date gives an empty string.
	 */
	public static String formatDateTime(Context context, Date date, TimeFormatStyle style)
	{
		if (date == null)
			return "";
		// Date and time share the one style.
		int dateStyle = style == TimeFormatStyle.SHORT ? DateFormat.SHORT : DateFormat.LONG;
		return DateFormat.getDateTimeInstance(dateStyle, dateStyle).format(date);
	}

	/**
	 * A duration in milliseconds as seconds, e.g. 1500 gives "1.5 s".
	 */
	public static String formatTimeAccuracy(Context context, long ms)
	{
		return String.format(Locale.getDefault(), "%.3g s", ms / 1000.0);
	}

	public static String getYesNoString(Context context, boolean yes)
	{
		return context.getString(yes ? android.R.string.yes : android.R.string.no);
	}

	/**
	 * The activity the context belongs to, unwrapping context wrappers; null when there is none.
	 */
	public static Activity scanForActivity(Context context)
	{
		// Stops at the first context that is not a wrapper, such as the application context, and
		// then gives null.
		while (context instanceof ContextWrapper)
		{
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * The host that shows the document: the activity itself, or what the application's
	 * DocumentActivityProvider gives for the context.
	 */
	public static DocumentActivity getDocumentActivity(Context context)
	{
		if (context == null)
			return null;
		Activity activity = scanForActivity(context);
		// An activity that is itself a DocumentActivity wins over the application's provider.
		if (activity instanceof DocumentActivity)
			return (DocumentActivity) activity;
		if (context.getApplicationContext() instanceof DocumentActivityProvider)
			return ((DocumentActivityProvider) context.getApplicationContext()).get(context);
		return null;
	}

	public static String getErrorMessage(Context context, Throwable error)
	{
		// PDF errors show the generic dialog title with their numeric code, not the exception's
		// own message.
		if (error instanceof PDFError)
			return context.getString(R.string.pdf_error_dialog_title) + " (" + ((PDFError) error).errorCode() + ")";
		String message = error.getLocalizedMessage();
		return message != null ? message : error.toString();
	}

	public static void showError(Context context, Throwable error)
	{
		DocumentActivity host = getDocumentActivity(context);
		// The host shows the error when there is one; otherwise a long toast, and nothing for a
		// null context.
		if (host != null)
			host.showError(error);
		else if (context != null)
			Toast.makeText(context, getErrorMessage(context, error), Toast.LENGTH_LONG).show();
	}

	public static void showError(Context context, int messageRes)
	{
		DocumentActivity host = getDocumentActivity(context);
		if (host != null)
			host.showError(context.getString(messageRes));
		else if (context != null)
			Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show();
	}

	/**
	 * Whether a point in screen coordinates lies on the view.
	 */
	public static boolean isPointInsideView(float rawX, float rawY, View view)
	{
		// Views that are invisible or gone never contain a point. Right and bottom edges are
		// exclusive: for a view at screen x 100 and width 50, x 150 is outside.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return false;
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return rawX >= location[0] && rawX < location[0] + view.getWidth()
				&& rawY >= location[1] && rawY < location[1] + view.getHeight();
	}

	/**
	 * Adds the quadrilateral, mapped through the matrix, to the path as a closed shape; a
	 * quadrilateral wholly outside clip is left out.
	 */
	public static void quadraterialToPath(Path path, PDFQuadrilateral quad, PDFMatrix matrix, RectF clip)
	{
		// Fresh points are mapped, so quad keeps its own coordinates.
		PDFPoint[] points = { new PDFPoint(quad.x1, quad.y1), new PDFPoint(quad.x2, quad.y2),
				new PDFPoint(quad.x3, quad.y3), new PDFPoint(quad.x4, quad.y4) };
		RectF bounds = null;
		for (PDFPoint point : points)
		{
			point.convert(matrix);
			if (bounds == null)
				bounds = new RectF(point.x, point.y, point.x, point.y);
			else
				bounds.union(point.x, point.y);
		}
		// The test uses the bounding box of the mapped corners, so a tilted quadrilateral whose
		// box meets clip is still added; boxes that only share an edge do not intersect.
		if (clip != null && !RectF.intersects(bounds, clip))
			return;
		path.moveTo(points[0].x, points[0].y);
		for (int i = 1; i < points.length; i++)
			path.lineTo(points[i].x, points[i].y);
		path.close();
	}

	/**
	 * The combo box's expand button: a square as high as the field at its right end (its bottom
	 * end when the page is turned a quarter).
	 */
	public static Drawable getExpandButtonImgAndBox(Context context, WidgetAnnotation widget, int rotation, Rect fieldBox, Rect outBox)
	{
		DocumentActivity host = getDocumentActivity(context);
		Drawable drawable = host != null ? host.getExpandButtonDrawable() : null;
		if (drawable == null)
			drawable = context.getResources().getDrawable(android.R.drawable.arrow_down_float);
		cornerBox(rotation, fieldBox, outBox);
		return drawable;
	}

	/**
	 * The signature field's icon, in a square at the field's start.
	 */
	public static Drawable getSigFieldIconImgAndBox(Context context, WidgetAnnotation widget, int rotation, Rect fieldBox, Rect outBox)
	{
		// Turning the rotation half round puts the square at the opposite end: the field's start
		// instead of its end.
		cornerBox((rotation + 180) % 360, fieldBox, outBox);
		return context.getResources().getDrawable(R.drawable.sig_type_sign);
	}

	private static void cornerBox(int rotation, Rect fieldBox, Rect outBox)
	{
		// Quarter turns take a square as wide as the field, from its bottom at 90 and its top at
		// 270. Every other value takes a square as high as the field, from its right end at 0 and
		// its left end otherwise. A 200x40 field at the origin with rotation 0 gives (160, 0, 200,
		// 40).
		if (rotation == 90 || rotation == 270)
		{
			int size = fieldBox.width();
			int top = rotation == 90 ? fieldBox.bottom - size : fieldBox.top;
			outBox.set(fieldBox.left, top, fieldBox.right, top + size);
		}
		else
		{
			int size = fieldBox.height();
			int left = rotation == 0 ? fieldBox.right - size : fieldBox.left;
			outBox.set(left, fieldBox.top, left + size, fieldBox.bottom);
		}
	}
}
