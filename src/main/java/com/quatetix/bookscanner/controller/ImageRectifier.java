/*
 * Warps a photographed page, or a two-page book spread, into an upright rectangular bitmap. Each
 * rectify call stores the source size and size limits in fields, loads the input bitmap if none
 * was supplied, and lets adjustQuad or computeBookBounds fill the point arrays and
 * outputWidth/outputHeight that the native warp then reads. An input bitmap loaded here is
 * recycled after the warp, while one supplied by the caller is not. When saving, the result is
 * streamed to a temporary JPEG at quality 90, the output bitmap is recycled and null is returned.
 */
package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.widget.Toast;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.PageGeometry;
import com.quatetix.bookscanner.common.util.BitmapNative;
import com.quatetix.bookscanner.common.util.PageOutline;
import com.quatetix.bookscanner.common.util.QuadInfo;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageRectifier {
	private final LogHelper logger;
	private Image image;
	private Bitmap inputBitmap;
	private Bitmap outputBitmap;
	private Context context;
	private long mPageId;
	private boolean shouldSave;
	/**
	 * True when the caller supplied the bitmap; only a bitmap loaded by this class is recycled.
	 */
	private boolean hasInputBitmap;
	/**
	 * Source size is the coordinate space of the quad or outline points; output size is set by
	 * adjustQuad or computeBookBounds.
	 */
	private int outputWidth, outputHeight, sourceWidth, sourceHeight;
	private int maxWidth, maxHeight;
	/**
	 * Four corners as x,y pairs (8 floats each), consumed by RectifyNative.
	 */
	float[] srcPoints;
	float[] dstPoints;
	private long currentBitmapHeight = 0;

	/**
	 * Six outline corners as 12 floats, then four edges with two endpoints each as 16 floats, then
	 * one 0/1 flag per edge, all for RectifyBookNative.
	 */
	private float[] bookPoints;
	private float[] bookPageCorners;
	private int[] bookFlags;

	/**
	 * At least one of srcImage and srcBitmap must be non-null, since the log line reads the size
	 * from whichever is present.
	 */
	ImageRectifier(Image srcImage, Bitmap srcBitmap, Context aContext, long aPageId) {
		logger = new LogHelper(this, true);
		mPageId = -1;
		image = srcImage;
		inputBitmap = srcBitmap;
		context = aContext;
		mPageId = aPageId;
		hasInputBitmap = (srcBitmap != null);

		logger.d("Image attributes " + (image != null ? image.getSize().getWidth() : inputBitmap.getWidth()) + "x"
				+ (image != null ? image.getSize().getHeight() : inputBitmap.getHeight()));
	}

	public Bitmap rectify(QuadInfo quadInfo, float cropRatio, boolean useCropMargin, boolean saveToFile)
			throws IOException {
		// Caps the output at 4096x4096 pixels.
		return rectifyWithLimits(quadInfo, cropRatio, useCropMargin, saveToFile, 4096, 4096);
	}

	/**
	 * Returns null for a null quad, failed geometry, failed allocation, or whenever the result is
	 * saved to a file.
	 */
	public Bitmap rectifyWithLimits(QuadInfo quadInfo, float cropRatio, boolean useCropMargin, boolean saveToFile,
			int imageMaxWidth, int imageMaxHeight) throws IOException {
		if (quadInfo == null) {
			return null;
		}
		shouldSave = saveToFile;
		sourceWidth = quadInfo.getSrcWidth();
		sourceHeight = quadInfo.getSrcHeight();
		maxWidth = imageMaxWidth;
		maxHeight = imageMaxHeight;
		logger.d("initRectification with crop ratio: " + cropRatio + ", use crop margin: " + useCropMargin + ", error: "
				+ quadInfo.getError());
		// adjustQuad works on this new object rather than the caller's.
		QuadInfo quadInfoCopy = new QuadInfo(quadInfo);
		// Without a supplied bitmap, the image is decoded at no more than 4096x4096.
		if (inputBitmap == null) {
			inputBitmap = image.getScaledBitmap(4096, 4096, null, Image.RestrictMemory.NONE);
		}
		if (adjustQuad(quadInfoCopy, cropRatio, useCropMargin) == false) {
			return null;
		}
		outputBitmap = createOutputBitmap(outputWidth, outputHeight);
		if (outputBitmap == null) {
			// Only a bitmap loaded here is recycled; a caller's bitmap stays usable by the caller.
			if (!hasInputBitmap) {
				inputBitmap.recycle();
			}
			inputBitmap = null;
			return null;
		}
		String outFileName = null;
		// The compression stream is opened before the warp so the finished pixels can be fed to it
		// directly.
		if (shouldSave) {
			outFileName = AppUtils.createTempImageFile(context).getAbsolutePath();
			BitmapNative.createCompress(outputWidth, outputHeight, 90, outFileName);
		}
		// The output bitmap is not null here, since a failed allocation returned above.
		ImageRectifier.RectifyNative(inputBitmap, outputBitmap, srcPoints, dstPoints);
		if (!hasInputBitmap) {
			inputBitmap.recycle();
		}
		inputBitmap = null;
		// sendBitmap hands the pixels to the open stream; the bitmap is then recycled and nulled,
		// so the method returns null in this branch.
		if (shouldSave) {
			BitmapNative.sendBitmap(outputBitmap);
			outputBitmap.recycle();
			outputBitmap = null;

			int result = BitmapNative.finishCompress();
			// A negative result means the file was not written; the toast is posted through the
			// activity's handler so it runs on that handler's thread.
			if (result < 0) {
				if (context != null && context instanceof PageEnhanceActivity) {
				PageEnhanceActivity enhanceActivity = ((PageEnhanceActivity) context);
				enhanceActivity.handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.error_saving_rectified_image, Toast.LENGTH_LONG).show();
					}
				});
				}
			}
			// Only positive page ids update the model; the cropped file is recorded only on
			// success, but the orientation is reset either way.
			if  (mPageId > 0) {
				DocumentModel model = new DocumentModel();
				if(result  >= 0)
					model.addCroppedImage(mPageId, outFileName, false);
				model.setProcessedImageOrientation(mPageId, ImageOrientation.NORMAL);
			}
		}
		return outputBitmap;
	}

    public Bitmap rectifyBook(PageOutline bookOutline, float cropRatio, boolean useCropMargin, boolean saveToFile, boolean useOuterEdges)
        throws IOException {
	    return rectifyBookWithLimits(bookOutline,cropRatio,useCropMargin,saveToFile,4096,4096,useOuterEdges);
    }

	/**
	 * Same flow as rectifyWithLimits, with computeBookBounds and the book warp in place of
	 * adjustQuad and RectifyNative.
	 */
	public Bitmap rectifyBookWithLimits(PageOutline bookOutline, float cropRatio, boolean useCropMargin, boolean saveToFile, int imageMaxWidth, int imageMaxHeight, boolean useOuterEdges)
		throws IOException {
		if (bookOutline == null)
			return null;
		shouldSave = saveToFile;
		sourceWidth = bookOutline.getWidth();
		sourceHeight = bookOutline.getHeight();
		maxWidth = imageMaxWidth;
		maxHeight = imageMaxHeight;
		logger.d("initBookRectification with crop book ratio: " + cropRatio + ", use crop Bookmargin: " + useCropMargin
				+ ", error: " + bookOutline.getAngle());
		PageOutline bookOutlineCopy = new PageOutline(bookOutline);
		if (inputBitmap == null) {
			inputBitmap = image.getScaledBitmap(4096, 4096, null, Image.RestrictMemory.NONE);
		}
		if (computeBookBounds(inputBitmap, bookOutlineCopy, cropRatio, useCropMargin, useOuterEdges) == false)
			return null;

		outputBitmap = createOutputBitmap(outputWidth, outputHeight);
		if (outputBitmap == null) {
			if (!hasInputBitmap) {
				inputBitmap.recycle();
			}
			inputBitmap = null;
			return null;
		}
		String outFileName = null;
		if (shouldSave) {
			outFileName = AppUtils.createTempImageFile(context).getAbsolutePath();
			BitmapNative.createCompress(outputWidth, outputHeight, 90, outFileName);
		}
		int actionId = AppUtils.getActionId();
		// The outline size gives the native code the coordinate space of the point arrays;
		// useOuterEdges is passed as the isBookgutterClosed argument.
		RectifyBookNative(inputBitmap, outputBitmap, bookPoints, bookPageCorners, bookFlags, bookOutline.getWidth(),
				bookOutline.getHeight(), outputWidth, outputHeight, useOuterEdges, actionId);

		if (!hasInputBitmap) {
			inputBitmap.recycle();
		}
		inputBitmap = null;
		if (shouldSave) {
			BitmapNative.sendBitmap(outputBitmap);
			outputBitmap.recycle();
			outputBitmap = null;
			int result = BitmapNative.finishCompress();
			if (result < 0) {
				if (context != null && context instanceof PageEnhanceActivity) {
				PageEnhanceActivity enhanceActivity = ((PageEnhanceActivity) context);
				enhanceActivity.handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, R.string.error_saving_rectified_image, Toast.LENGTH_LONG).show();
					}
				});
				}
			}
			if (mPageId > 0) {
				DocumentModel model = new DocumentModel();
				if(result  >= 0)
					model.addCroppedImage(mPageId, outFileName, false);
				model.setProcessedImageOrientation(mPageId, ImageOrientation.NORMAL);
			}
		}

		return outputBitmap;
	}

	/**
	 * To compute the dot product (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2)
	 * 
	 * @param P1
	 *            First point.
	 * @param P2
	 *            Second point.
	 * @return Product.
	 */
	private double dotProduct(Point P1, Point P2) {
		// Squared distance between the points; casting to double before multiplying keeps large
		// differences from overflowing int. Example: (0,0) and (3,4) give 9 + 16 = 25, whose
		// square root is 5.
		return (double) (P1.x - P2.x) * (P1.x - P2.x) + (double) (P1.y - P2.y) * (P1.y - P2.y);
	}

	/**
	 * Fills the point arrays passed to the native book rectification and computes the output size.
	 */
	private boolean computeBookBounds(Bitmap bitmap, PageOutline bookOutline, float cropRatio, boolean useCropMargin,
			boolean useOuterEdges) {
		// The outline must hold at least six corners, four edges and four flags, or the get calls
		// below throw.
		List<Point> bookPoints = bookOutline.getCorners();
		List<Point[]> pageEdges = bookOutline.getEdges();
		List<Boolean> flags = bookOutline.getEdgeFlags();

        Point [] pageQuad = null;
		this.bookPoints = new float[] { (float) bookPoints.get(0).x, (float) bookPoints.get(0).y,
				(float) bookPoints.get(1).x, (float) bookPoints.get(1).y, (float) bookPoints.get(2).x,
				(float) bookPoints.get(2).y, (float) bookPoints.get(3).x, (float) bookPoints.get(3).y,
				(float) bookPoints.get(4).x, (float) bookPoints.get(4).y, (float) bookPoints.get(5).x,
				(float) bookPoints.get(5).y };

		bookPageCorners = new float[] { (float) pageEdges.get(0)[0].x, (float) pageEdges.get(0)[0].y,
				(float) pageEdges.get(0)[1].x, (float) pageEdges.get(0)[1].y, (float) pageEdges.get(1)[0].x,
				(float) pageEdges.get(1)[0].y, (float) pageEdges.get(1)[1].x, (float) pageEdges.get(1)[1].y,
				(float) pageEdges.get(2)[0].x, (float) pageEdges.get(2)[0].y, (float) pageEdges.get(2)[1].x,
				(float) pageEdges.get(2)[1].y, (float) pageEdges.get(3)[0].x, (float) pageEdges.get(3)[0].y,
				(float) pageEdges.get(3)[1].x, (float) pageEdges.get(3)[1].y };

		bookFlags = new int[] { flags.get(0) ? 1 : 0, flags.get(1) ? 1 : 0, flags.get(2) ? 1 : 0, flags.get(3) ? 1 : 0 };

		// The output size comes from corners 0, 1, 4, 5 when outer edges are used, otherwise from
		// corners 1, 2, 3, 4.
		pageQuad = new Point[4];
		if (useOuterEdges) {
			pageQuad[0] = bookPoints.get(0);
			pageQuad[1] = bookPoints.get(1);
			pageQuad[2] = bookPoints.get(4);
			pageQuad[3] = bookPoints.get(5);
		} else {
			pageQuad[0] = bookPoints.get(1);
			pageQuad[1] = bookPoints.get(2);
			pageQuad[2] = bookPoints.get(3);
			pageQuad[3] = bookPoints.get(4);
		}

		// Width averages the lengths of sides 0–1 and 2–3, and height those of sides 0–3 and 1–2;
		// sides of 1000 and 1200 give 1100.
		double dstX = (Math.sqrt(dotProduct(pageQuad[0], pageQuad[1])) + Math.sqrt(dotProduct(pageQuad[2], pageQuad[3])))
						/ 2.0;
		double dstY = (Math.sqrt(dotProduct(pageQuad[0], pageQuad[3])) + Math.sqrt(dotProduct(pageQuad[1], pageQuad[2])))
						/ 2.0;
		// Converts outline units to bitmap pixels: an outline 1000 wide over a 2000-pixel bitmap
		// turns 400 into 800.
		dstX = (dstX / (float) bookOutline.getWidth()) * (float) bitmap.getWidth();
		dstY = (dstY / (float) bookOutline.getHeight()) * (float) bitmap.getHeight();
		// clamp to the maximum size, keeping the aspect ratio
		if (dstX > maxWidth) {
			// Keeps the aspect ratio: 5000x3000 with a 4096 limit becomes 4096x2457.6.
			dstY = (dstY / dstX) * maxWidth;
			dstX = maxWidth;
		}
		if (dstY > maxHeight) {
			dstX = (dstX / dstY) * maxHeight;
			dstY = maxHeight;
		}

		outputWidth = (int) dstX;
		outputHeight = (int) dstY;
		// Every path that gets here returns true.
		return true;
	}

	/**
	 * Computes the source and destination points of the page and the output size, scaling the result down until it
	 * fits into the maximum size.
	 */
	private boolean adjustQuad(QuadInfo quadInfo, float cropRatio, boolean useCropMargin) {
		if (inputBitmap == null) {
			inputBitmap = image.getScaledBitmap(4096, 4096, null, Image.RestrictMemory.NONE);
		}
		int widthBitmap = inputBitmap.getWidth();
		int heightBitmap = inputBitmap.getHeight();
		// Sorting a new list leaves the order inside quadInfo untouched.
		List<Point> corners = new ArrayList<Point>(quadInfo.getPoints());
		PageGeometry.sortCorners(corners);
		outputWidth = 0;
		outputHeight = 0;
		Matrix mTransform = new Matrix();
		// The first pass measures the output; if it exceeds the limits, the next pass rebuilds the
		// points and shrinks the destination by the overshoot ratio.
		do {
			srcPoints = new float[] { (float) corners.get(0).x, (float) corners.get(0).y, (float) corners.get(1).x,
					(float) corners.get(1).y, (float) corners.get(2).x, (float) corners.get(2).y, (float) corners.get(3).x,
					(float) corners.get(3).y };
			// A positive ratio uses a fixed template sized by half the smaller source dimension;
			// otherwise the destination comes from the quad itself.
			if (cropRatio > 0) {
				dstPoints = PageGeometry.makeCornerTemplate(cropRatio,
						Math.min(sourceWidth / 2, sourceHeight / 2));
			} else {
				dstPoints = quadInfo.getGoodDstPoints(corners);
			}
			mTransform.reset();
			mTransform.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
			// The destination corners, moved by the per-edge errors, are mapped back through the
			// inverse transform so the source corners move by the same margin.
			if (useCropMargin && quadInfo.getError() > 0.0f) {
				Matrix cropTransform = new Matrix();
				if (mTransform.invert(cropTransform)) {
					logger.d("Old mDstPoints points = " + Arrays.toString(dstPoints));
					float[] newDstPoint = dstPoints.clone();
					newDstPoint[0] += quadInfo.getErrorForEdge(3);
					newDstPoint[1] += quadInfo.getErrorForEdge(0);
					newDstPoint[2] -= quadInfo.getErrorForEdge(1);
					newDstPoint[3] += quadInfo.getErrorForEdge(0);
					newDstPoint[4] -= quadInfo.getErrorForEdge(1);
					newDstPoint[5] -= quadInfo.getErrorForEdge(2);
					newDstPoint[6] += quadInfo.getErrorForEdge(3);
					newDstPoint[7] -= quadInfo.getErrorForEdge(2);
					logger.d("New mDstPoints points = " + Arrays.toString(newDstPoint));
					logger.d("Old mSrcPoints points = " + Arrays.toString(srcPoints));
					cropTransform.mapPoints(srcPoints, newDstPoint);
					logger.d("New mSrcPoints points = " + Arrays.toString(srcPoints));
					// Shrinks the destination width by errors 1 + 3 and height by errors 0 + 2,
					// leaving corner 0 fixed; width 1000 with errors 10 and 20 becomes 970.
					dstPoints[2] = (float) (dstPoints[2] - (quadInfo.getErrorForEdge(1) + quadInfo.getErrorForEdge(3)));
					dstPoints[4] = (float) (dstPoints[4] - (quadInfo.getErrorForEdge(1) + quadInfo.getErrorForEdge(3)));
					dstPoints[5] = (float) (dstPoints[5] - (quadInfo.getErrorForEdge(2) + quadInfo.getErrorForEdge(0)));
					dstPoints[7] = (float) (dstPoints[7] - (quadInfo.getErrorForEdge(2) + quadInfo.getErrorForEdge(0)));
					mTransform.reset();
					mTransform.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
				} else {
					logger.d("Unable to inverse the transform matrix, will apply crop margin later");
				}
			}
			// One factor maps source coordinates to bitmap pixels and is applied to both axes.
			final float widthRatio = widthBitmap / (float) sourceWidth;
			double dimensionRatio = 1.0d;
			// Only later passes have a measured size; the axis that overshoots more sets the
			// ratio, plus 0.005 so the result lands just under the limit. Example: 5000 wide with
			// max 4096 gives 1.2257, and 5000 / 1.2257 ≈ 4079.
			if (outputWidth > 0 || outputHeight > 0) {
				if (outputWidth > maxWidth && outputHeight > maxHeight) {
					if (outputWidth - maxWidth > outputHeight - maxHeight) {
						dimensionRatio = ((double) outputWidth) / maxWidth + 0.005;
					} else {
						dimensionRatio = ((double) outputHeight) / maxHeight + 0.005;
					}
				} else if (outputWidth > maxWidth) {
					dimensionRatio = ((double) outputWidth) / maxWidth + 0.005;
				} else if (outputHeight > maxHeight) {
					dimensionRatio = ((double) outputHeight) / maxHeight + 0.005;
				}
			}
			// Source points scale by widthRatio alone; destination points also divide by
			// dimensionRatio, or reuse the same matrix when it is 1.
			mTransform.reset();
			mTransform.postScale(widthRatio, widthRatio);
			mTransform.mapPoints(srcPoints);
			if (dimensionRatio != 1) {
				mTransform.reset();
				mTransform.postScale((float) (widthRatio / dimensionRatio), (float) (widthRatio / dimensionRatio));
			}
			mTransform.mapPoints(dstPoints);
			logger.d("after mSrcPoints points = " + Arrays.toString(srcPoints));
			logger.d("after mDstPoints points = " + Arrays.toString(dstPoints));
			mTransform.reset();
			mTransform.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);

			// The final transform is checked against the bitmap size; a failed check abandons
			// rectification.
			if (AppUtils.canCrop(mTransform, widthBitmap, heightBitmap)) {
			} else {
				logger.d("cannot crop");
				return false;
			}
			// Width is the distance from corner 0 to 1, height from corner 1 to 2; both must
			// exceed 50 pixels.
			double width1 = PageGeometry.coordDistance(dstPoints[0], dstPoints[1], dstPoints[2], dstPoints[3]);
			double width2 = PageGeometry.coordDistance(dstPoints[2], dstPoints[3], dstPoints[4], dstPoints[5]);
			if (width1 > 50 && width2 > 50) {
				outputWidth = (int) width1;
				outputHeight = (int) width2;
			} else {
				return false;
			}
		} while (outputWidth > maxWidth || outputHeight > maxHeight);
		return true;
	}

	/** This method is used to get output bitmap in which final Image will be built */
	private Bitmap createOutputBitmap(int outputImageWidth, int outputImageHeight) {
		Bitmap result = null;
		try {
			// Returns null when out of memory; callers then return null before the native code
			// runs.
			result = Bitmap.createBitmap(outputImageWidth, outputImageHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			logger.e("Out of Memory error:" + "output rectify bitmap " + outputImageWidth + "x" + outputImageHeight);
		}
		return result;
	}

	/** Native method that warps the input bitmap into the output bitmap by mapping the source points onto the destination points */
	public static native int RectifyNative(Bitmap inputBitmap, Bitmap outputBitmap, float[] mSrcPoints,
			float[] mDstPoints);

	/**
	 * Takes the arrays filled by computeBookBounds together with the outline and output sizes.
	 */
	public static native int RectifyBookNative(Bitmap input, Bitmap output, float[] book_points,
			float[] bookPageCorners, int[] flags, int source_width, int source_height, int output_width,
			int output_height, boolean isBookgutterClosed, int actionId);

	static {
		// Runs at class initialization, before any method of this class can run.
		System.loadLibrary("jpeg-turbo");
	}
}
