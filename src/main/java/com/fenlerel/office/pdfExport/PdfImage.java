package com.fenlerel.office.pdfExport;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * An image XObject holding JPEG data (/DCTDecode). A bitmap is compressed when the image is
 * written, at the end of the page that first draws it.
 */
public class PdfImage extends PdfResources.PdfResource {
	private Bitmap bitmap;
	private int quality;
	protected int width, height;

	/** quality: JPEG quality, 0 to 100. */
	public PdfImage(String name, Bitmap bitmap, int quality) {
		super(name);
		this.bitmap = bitmap;
		this.quality = quality;
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
	}

	protected byte[] getJpegData() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The bitmap is compressed only now, at the end of the page, so it must still be usable
		// then.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		return jpeg.toByteArray();
	}

	@Override
	protected void writeBody(PdfWriter out) {
		byte[] jpeg = getJpegData();
		int components = jpegComponents(jpeg);

		out.beginDictionary();
		out.writeType("XObject");
		out.writeName("Subtype");
		out.writeName("Image");
		out.writeName("Width");
		out.writeInt(width);
		out.writeName("Height");
		out.writeInt(height);
		out.writeName("BitsPerComponent");
		out.writeInt(8);
		out.writeName("ColorSpace");
		// One component means gray, four mean CMYK, and any other count is written as RGB.
		out.writeName(components == 1 ? "DeviceGray" : components == 4 ? "DeviceCMYK" : "DeviceRGB");
		if (components == 4) {
			// Adobe's CMYK JPEGs store inverted values
			out.writeName("Decode");
			out.writeToken("[1 0 1 0 1 0 1 0]");
		}
		out.writeStream(jpeg, "DCTDecode");
	}

	/** The number of colour components in the JPEG's frame header (SOFn), 3 if none is found. */
	static int jpegComponents(byte[] jpeg) {
		// Skips the two-byte SOI. Each segment is FF, a marker, then a big-endian length that
		// counts itself but not the marker.
		int i = 2;
		// i + 9 < length keeps the read of byte i + 9 in bounds; a byte other than FF ends the
		// scan and gives 3.
		while (i + 9 < jpeg.length && (jpeg[i] & 0xff) == 0xff) {
			int marker = jpeg[i + 1] & 0xff;
			// C0 to CF are frame headers except C4, C8 and CC, which share the range.
			if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc)
				return jpeg[i + 9] & 0xff;
			i += 2 + ((jpeg[i + 2] & 0xff) << 8 | (jpeg[i + 3] & 0xff));
		}
		return 3;
	}
}
