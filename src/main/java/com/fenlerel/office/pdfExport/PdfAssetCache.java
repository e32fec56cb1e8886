/*
 * Deduplicates images and fonts for one export: each lookup returns the cached object or creates
 * one under the next sequential resource name. Bitmap images are keyed by resource, stream images
 * by their ref string, and fonts by name.
 */
package com.fenlerel.office.pdfExport;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.io.InputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class PdfAssetCache {
	private Map<Object, PdfImage> images;
	private int imageCount;
	private Map<String, EmbeddedFont> fonts;

	public PdfAssetCache() {
		super();

		new SparseArray<>();
		images = new IdentityHashMap<>();
		new HashMap<>();
		fonts = new HashMap<>(64);
		new IdentityHashMap<>();
	}

	public PdfImage getImage(Object resource, Bitmap bitmap, int dpi) {
		PdfImage image = images.get(resource);
		// With no cache hit and no bitmap, null is returned and nothing is stored.
		if (image == null && bitmap != null) {
			image = new PdfImage(nextImageName(), bitmap, dpi);
			images.put(resource, image);
		}
		return image;
	}

	public PdfImage getStreamImage(InputStream is, int w, int h, String ref) {
		// images is an IdentityHashMap, so a ref matches only when the very same String object is
		// passed again.
		PdfImage image = images.get(ref);
		if (image == null) {
			image = new PdfStreamImage(nextImageName(), is, w, h);
			images.put(ref, image);
		}
		return image;
	}

	private String nextImageName() {
		// Post-increment gives Img0 first, then Img1; both image kinds share this counter, so
		// their names never collide.
		return "Img" + imageCount++;
	}

	public EmbeddedFont getFont(String name) {
		EmbeddedFont fnt = fonts.get(name);
		if (fnt == null) {
			// Fonts are never removed, so size() yields F0, F1, F2 in creation order.
			fnt = new EmbeddedFont("F" + fonts.size(), name);
			fonts.put(name, fnt);
		}
		return fnt;
	}
}
