/*
 * Static integer helpers that clamp a value to a range and find the power-of-two exponent just
 * above or below a float.
 */
package com.fenlerel.photoimageview;

public class BitMath {
	public static int clamp(final int value, final int min, final int max) {
		return value > max ? max : value < min ? min : value;
	}

	public static int ceilLog2(float s) {
		int ceilLog2;

		for (ceilLog2 = 0; ceilLog2 < 31; ++ceilLog2) {
			if ((1 << ceilLog2) >= s) {
				break;
			}
		}

		return ceilLog2;
	}

	/**
	 * For s = 5 the loop stops at 8, giving 3 - 1 = 2; any s below 1 gives -1.
	 */
	public static int floorLog2(float s) {
		int floorLog2;

		for (floorLog2 = 0; floorLog2 < 31; ++floorLog2) {
			if ((1 << floorLog2) > s) {
				break;
			}
		}

		return floorLog2 - 1;
	}
}
