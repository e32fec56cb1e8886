package com.quatetix.bookscanner.common.util;

/**
 * A point in homogeneous coordinates (x, y, z).
 */
public class HomogeneousPoint {
	public double x;
	public double y;
	public double z;

	public HomogeneousPoint(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
