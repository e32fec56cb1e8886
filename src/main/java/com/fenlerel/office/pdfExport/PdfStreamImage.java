package com.fenlerel.office.pdfExport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * An image whose JPEG data is copied from a stream unchanged.
 */
public class PdfStreamImage extends PdfImage {
	private InputStream is;

	public PdfStreamImage(String name, InputStream is, int w, int h) {
		// With no bitmap, getJpegData below takes the place of compression, and the size comes
		// from the caller.
		super(name, null, 0);
		this.is = is;
		width = w;
		height = h;
	}

	@Override
	protected byte[] getJpegData() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		try {
			// The stream is read to its end and closed here.
			for (int n; (n = is.read(buffer)) > 0; )
				jpeg.write(buffer, 0, n);
			is.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return jpeg.toByteArray();
	}
}
