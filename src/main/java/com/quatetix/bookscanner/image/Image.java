package com.quatetix.bookscanner.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An image file or in-memory image (JPEG, PNG, ...) with its size and orientation. The pixels are
 * only decoded when a bitmap is asked for.
 */
public class Image {

	/**
	 * NONE decodes at least the requested size (a power-of-two reduction), HARD at most the
	 * requested size.
	 */
	public enum RestrictMemory {
		NONE, HARD
	}

	/** How the image data is encoded. */
	public enum ImageStreamType {
		JPEG, OTHER
	}

	/** The data is not a usable image. */
	public static class ImageException extends Exception {
		public ImageException(String message) {
			super(message);
		}
	}

	/** The data is of a type no image decoder recognises. */
	public static class InvalidImageTypeException extends ImageException {
		public InvalidImageTypeException(String message) {
			super(message);
		}
	}

	/** Stored size (before orientation is applied) and orientation of an image. */
	public static class ImageSize {
		private final int width;
		private final int height;
		private final ImageOrientation orientation;

		ImageSize(int width, int height, ImageOrientation orientation) {
			this.width = width;
			this.height = height;
			this.orientation = orientation;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public ImageOrientation getOrientation() {
			return orientation;
		}
	}

	private final File file;
	private final byte[] data;
	private int width;
	private int height;
	private ImageOrientation orientation;
	private ImageStreamType streamType;

	public Image(File file) throws IOException, ImageException {
		this.file = file;
		this.data = null;
		// A missing path or a directory fails here with FileNotFoundException, before any decoding
		// is tried.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		// Bounds come first, so empty or undecodable data throws an ImageException before the
		// metadata is read.
		readBounds(file.length());
		orientation = toOrientation(new ExifInterface(file.getPath()));
	}

	public Image(byte[] data) throws IOException, ImageException {
		this.file = null;
		this.data = data;
		readBounds(data.length);
		orientation = toOrientation(new ExifInterface(new ByteArrayInputStream(data)));
	}

	private void readBounds(long length) throws ImageException {
		// Zero bytes are rejected up front, so an empty file reports "Empty image" rather than an
		// unknown type.
		if (length == 0) {
			throw new ImageException("Empty image");
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read: no pixels are decoded, but the size and MIME type are filled
		// in.
		o.inJustDecodeBounds = true;
		decode(o);
		// When the decoder does not recognise the data, the sizes are left not positive.
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			throw new InvalidImageTypeException("Unknown image type");
		}
		width = o.outWidth;
		height = o.outHeight;
		// Only image/jpeg counts as JPEG. PNG and every other decodable type are OTHER.
		streamType = "image/jpeg".equals(o.outMimeType) ? ImageStreamType.JPEG : ImageStreamType.OTHER;
	}

	private static ImageOrientation toOrientation(ExifInterface exif) {
		// A missing tag gives UNDEFINED, and so does any mirrored orientation.
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
		case ExifInterface.ORIENTATION_NORMAL:
			return ImageOrientation.NORMAL;
		case ExifInterface.ORIENTATION_ROTATE_90:
			return ImageOrientation.ROTATE_90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return ImageOrientation.ROTATE_180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return ImageOrientation.ROTATE_270;
		default:
			return ImageOrientation.UNDEFINED;
		}
	}

	private Bitmap decode(BitmapFactory.Options o) {
		if (file != null) {
			return BitmapFactory.decodeFile(file.getPath(), o);
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, o);
	}

	public ImageSize getSize() {
		return new ImageSize(width, height, orientation);
	}

	public ImageStreamType getStreamType() {
		return streamType;
	}

	/** The encoded image as it is stored (file or memory). */
	public byte[] getData() throws IOException {
		// This is the in-memory array itself, not a copy, so writing into it changes this image.
		if (data != null) {
			return data;
		}
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return bytes;
	}

	/** Replaces the orientation read from the image's own metadata. */
	public void setOrientation(ImageOrientation orientation) {
		this.orientation = orientation;
	}

	/**
	 * Power-of-two reduction for a bitmap of the requested size, as it is shown (turned by the
	 * orientation). A width or height of 0 asks for the full size.
	 */
	public int getScale(int reqWidth, int reqHeight, RestrictMemory restrict) {
		int w = width;
		int h = height;
		// Odd quarter turns (90 and 270 degrees) swap width and height. UNDEFINED is -1, and -1 %
		// 2 is -1 in Java, so it is not swapped.
		if (orientation.getValue() % 2 == 1) {
			w = height;
			h = width;
		}
		int scale = 1;
		// A width or height of 0 or less keeps the full size.
		if (reqWidth <= 0 || reqHeight <= 0) {
			return scale;
		}
		if (restrict == RestrictMemory.HARD) {
			// Each side, rounded up, must fit inside the request. For 3000x2000 asked at
			// 1000x1000, scale 2 gives 1500x1000 and scale 4 gives 750x500, so the result is 4.
			while ((w + scale - 1) / scale > reqWidth || (h + scale - 1) / scale > reqHeight) {
				scale *= 2;
			}
		} else {
			// This doubles only while the next halving still covers the request. The same
			// 3000x2000 at 1000x1000 gives 2 (1500x1000), because 4 would give 750x500.
			while (w / (scale * 2) >= reqWidth && h / (scale * 2) >= reqHeight) {
				scale *= 2;
			}
		}
		return scale;
	}

	/**
	 * Decodes the image turned by its orientation, reduced by a power of two towards the requested
	 * size (see RestrictMemory).
	 *
	 * @param config bitmap configuration, null for ARGB_8888
	 * @return the bitmap, null when it can not be decoded or turned
	 */
	public Bitmap getScaledBitmap(int reqWidth, int reqHeight, Bitmap.Config config, RestrictMemory restrict) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The decoder divides each side by this power of two.
		o.inSampleSize = getScale(reqWidth, reqHeight, restrict);
		if (config != null) {
			o.inPreferredConfig = config;
		}
		Bitmap bitmap = decode(o);
		// NORMAL and UNDEFINED need no turn, so they are returned as decoded.
		if (bitmap == null || orientation.getValue() <= 0) {
			return bitmap;
		}
		Bitmap rotated = ImageRotator.rotate(bitmap, orientation.getValue() * 90);
		// The decoded bitmap is recycled even when the turn failed; in that case the result is
		// null.
		bitmap.recycle();
		return rotated;
	}
}
