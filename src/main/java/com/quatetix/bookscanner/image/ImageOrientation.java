package com.quatetix.bookscanner.image;

import android.content.Context;

/**
 * Rotation of an image, in quarter turns clockwise. The value is what the database stores
 * (pages.proc_image_orientation); UNDEFINED means no rotation is known.
 */
public enum ImageOrientation {
	UNDEFINED(-1),
	NORMAL(0),
	ROTATE_90(1),
	ROTATE_180(2),
	ROTATE_270(3);

	private final int value;

	private ImageOrientation(int value) {
		this.value = value;
	}

	/** Called once at application start; the orientations need no preparation. */
	public static void init(Context context) {
	}

	/** Quarter turns clockwise, -1 for UNDEFINED. */
	public int getValue() {
		return value;
	}

	/** Quarter turns 0..3 give their orientation; anything else is UNDEFINED. */
	public static ImageOrientation fromQuarterTurns(int quarterTurns) {
		// -1 matches UNDEFINED itself, and any other unknown count falls through to UNDEFINED as
		// well.
		for (ImageOrientation o : values()) {
			if (o.value == quarterTurns)
				return o;
		}
		return UNDEFINED;
	}

	/** Degrees clockwise, -90 for UNDEFINED. */
	public int toDegrees() {
		// For example, ROTATE_270 gives 270 and NORMAL gives 0.
		return value * 90;
	}

	/** The orientation of a turn in degrees (any multiple of 90, also negative). */
	public static ImageOrientation fromDegrees(int degrees) {
		// For example, -90 becomes 270, which is 3 quarter turns, so ROTATE_270. A value that is
		// not a multiple of 90 rounds down: 45 gives NORMAL.
		return fromQuarterTurns(normalizeDegrees(degrees) / 90);
	}

	/** The same turn in 0..359 degrees, e.g. -90 gives 270 and 450 gives 90. */
	public static int normalizeDegrees(int degrees) {
		// Java's % keeps the sign of the dividend, so adding 360 and taking % again brings
		// negative turns into 0..359.
		return ((degrees % 360) + 360) % 360;
	}

	/** The same turn for the PDF writer; UNDEFINED is drawn unturned. */
	public com.fenlerel.office.pdfExport.PdfGraphicsContext.ImageOrientation toPdfOrientation() {
		// The PDF writer's constants are indexed by quarter turns, so they must be declared in the
		// order 0, 90, 180 and 270 degrees. UNDEFINED's -1 is clamped to index 0.
		return com.fenlerel.office.pdfExport.PdfGraphicsContext.ImageOrientation.values()[Math.max(value, 0)];
	}
}
