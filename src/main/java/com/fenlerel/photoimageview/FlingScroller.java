/*
 * Animates a fling along a straight line. start turns the velocity into a unit direction, a
 * duration and a travel distance. Each later update call maps progress t to a position, which the
 * getters then return. Progress runs from 0 to 1 and eases out, so the movement slows toward the
 * end.
 */
package com.fenlerel.photoimageview;

public class FlingScroller {
	private int startX;
	private int startY;
	private int currentX;
	private int currentY;
	private int maxX;
	private int maxY;
	private int minX;
	private int minY;
	private int durationFactor;
	private double dirX;
	private double dirY;
	private int distance;

	private double computeEase(float t) {
		return distance * 4 * 1000 * Math.pow(1 - t, 3) / durationFactor;
	}

	private int computeX(float t) {
		// The bound applies only when moving toward it from inside the range; a start already past
		// that bound is left unclamped.
		int x = (int) Math.round(startX + t * distance * dirX);
		if (dirX > 0 && startX <= maxX)
			return Math.min(x, maxX);
		if (dirX < 0 && startX >= minX)
			return Math.max(x, minX);
		return x;
	}

	private int computeY(float t) {
		int y = (int) Math.round(startY + t * distance * dirY);
		if (dirY > 0 && startY <= maxY)
			return Math.min(y, maxY);
		if (dirY < 0 && startY >= minY)
			return Math.max(y, minY);
		return y;
	}

	public int getCurrentX() {
		return currentX;
	}

	public int getCurrentY() {
		return currentY;
	}

	public int getDuration() {
		return durationFactor;
	}

	public void start(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		this.startX = startX;
		this.startY = startY;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		final double startVelocity = Math.hypot(velocityX, velocityY);
		dirY = velocityY / startVelocity;
		dirX = velocityX / startVelocity;
		// For velocity (3000, 4000) the speed is 5000 and the direction is (0.6, 0.8); the
		// duration is round(cbrt(5000) * 50) = 855 and the distance is round(5000 * 855 / 4000) =
		// 1069.
		durationFactor = (int) Math.round(Math.pow(Math.abs(startVelocity), 1 / 3.0) * 50);
		distance = (int) Math.round(startVelocity * durationFactor / 4.0 / 1000.0);
		computeX(1);
		computeY(1);
	}

	public void update(float t) {
		t = Math.min(t, 1);
		float eased = 1 - (float) Math.pow(1 - t, 4);
		currentX = computeX(eased);
		currentY = computeY(eased);
		computeEase(t);
	}
}
