package com.fenlerel.office.pdfExport;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;

import app.font.fallback.FontConfig;
import app.font.fallback.FontLookup;
import app.font.fallback.FontService;
import app.font.fallback.FontServiceHolder;

/**
 * Draws on the writer's open page. Positions are in page units with the origin at the top left
 * and y growing downwards, as on the screen; the context turns them into PDF's bottom-up space.
 */
public class PdfGraphicsContext {
	/** How a stored image must be turned, clockwise, to be seen upright. */
	public enum ImageOrientation {
		NORMAL, ROTATE_90, ROTATE_180, ROTATE_270
	}

	private final PdfWriter out;

	public PdfGraphicsContext(PdfWriter out) {
		this.out = out;
	}

	/**
	 * Draws text[start, end) as invisible text (render mode 3), so that it can be searched and
	 * copied but not seen. (x, y) is the start of the baseline; the size is the paint's text size.
	 * The family's font file is used, and for a character it lacks, the fallback font that has it.
	 * Nothing is drawn when the family has no font file.
	 */
	public void drawText(String text, int start, int end, float x, float y, Paint paint, String family, int style) {
		String path = FontConfig.getInstance().getFontPath(family, style);
		if (path == null)
			return;
		FontService service = FontServiceHolder.getService();
		PdfAssetCache assetCache = out.getAssetCache();

		out.writeOperator("BT");
		out.writeInt(3);
		out.writeOperator("Tr");
		// Text matrix [1 0 0 1 x y']: no scaling, only a move to the baseline start with y
		// flipped, e.g. y 100 on a 792-high page gives 692.
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(1);
		out.writeFloat(x);
		out.writeFloat(out.getPageHeight() - y);
		out.writeOperator("Tm");
		EmbeddedFont current = null;
		StringBuilder glyphs = new StringBuilder();
		// Steps by code point, so a surrogate pair is handled as one character.
		for (int i = start; i < end; i += Character.charCount(text.codePointAt(i))) {
			int codePoint = text.codePointAt(i);
			String fontPath = path;
			int glyph = service.getGlyphId(codePoint, path);
			// Glyph 0 means the family's font lacks the character, so the fallback is looked up by
			// code point and style.
			if (glyph == 0) {
				String fallback = FontLookup.getInstance().lookup(codePoint, style);
				// With no fallback, glyph 0 of the family's font is kept, and /ToUnicode still
				// maps it to the code point.
				if (fallback != null) {
					fontPath = fallback;
					glyph = service.getGlyphId(codePoint, fallback);
				}
			}
			EmbeddedFont font = assetCache.getFont(fontPath);
			// One Tj shows glyphs of a single font, so a font change first shows the pending run;
			// Tf is written only on a change.
			if (font != current) {
				showGlyphs(glyphs);
				out.getResources().addFont(out, font);
				out.writeFloat(paint.getTextSize());
				out.writeOperator("Tf");
				current = font;
			}
			// Four hex digits per glyph: the two-byte subset id that Identity-H expects.
			glyphs.append(String.format("%04X", font.addGlyph(glyph, codePoint)));
		}
		// Shows the last run; an empty range writes only BT and ET, with no Tf.
		showGlyphs(glyphs);
		out.writeOperator("ET");
	}

	private void showGlyphs(StringBuilder glyphs) {
		if (glyphs.length() > 0) {
			out.writeToken("<" + glyphs + ">");
			out.writeOperator("Tj");
			glyphs.setLength(0);
		}
	}

	/**
	 * Draws a bitmap into the rectangle (left, top, width, height), compressed as JPEG at the given
	 * quality (0 to 100) when the page ends. orientation: how the bitmap is turned, null for upright.
	 */
	public void drawBitmap(Bitmap bitmap, float left, float top, float width, float height, int quality,
			ImageOrientation orientation, String key) {
		drawImage(out.getAssetCache().getImage(key, bitmap, quality), left, top, width, height, orientation);
	}

	/**
	 * Draws JPEG data unchanged into the rectangle (left, top, width, height). The JPEG is
	 * pixelWidth x pixelHeight as stored; orientation says how it is turned into the rectangle.
	 */
	public void drawJpeg(byte[] jpeg, float left, float top, float width, float height, int pixelWidth,
			int pixelHeight, ImageOrientation orientation, String key) {
		drawImage(out.getAssetCache().getStreamImage(new ByteArrayInputStream(jpeg), pixelWidth, pixelHeight, key),
				left, top, width, height, orientation);
	}

	/** Maps the image's unit square onto the rectangle, turned as the orientation says. */
	private void drawImage(PdfImage image, float left, float top, float width, float height,
			ImageOrientation orientation) {
		// y is the rectangle's bottom edge in PDF space: the page height minus its top minus its
		// height.
		float x = left, y = out.getPageHeight() - top - height;
		float[] m;
		// A null orientation is drawn as NORMAL.
		switch (orientation != null ? orientation : ImageOrientation.NORMAL) {
			case ROTATE_90:
				// The image's bottom edge goes down the rectangle's left side and its top-left
				// corner lands at the top-right: a quarter turn clockwise.
				m = new float[] {0, -height, width, 0, x, y + height};
				break;
			case ROTATE_180:
				m = new float[] {-width, 0, 0, -height, x + width, y + height};
				break;
			case ROTATE_270:
				m = new float[] {0, height, -width, 0, x + width, y};
				break;
			default:
				m = new float[] {width, 0, 0, height, x, y};
				break;
		}
		// q and Q keep this cm from affecting whatever is drawn after the image.
		out.writeOperator("q");
		for (float v : m)
			out.writeFloat(v);
		out.writeOperator("cm");
		out.getResources().addXObject(out, image);
		out.writeOperator("Do");
		out.writeOperator("Q");
	}
}
