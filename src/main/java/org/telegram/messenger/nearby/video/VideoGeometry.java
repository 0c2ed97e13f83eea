/*
 * Computes rotation angles and 3x3 transform matrices for showing camera and decoded video frames.
 * The angle helpers work in degrees folded into 0..359 by normalize. decodedMatrix and
 * cameraPreviewMatrix both hand off to one center-crop builder, which rotates by a right angle and
 * scales the source until it covers the surface.
 */
package org.telegram.messenger.nearby.video;

public abstract class VideoGeometry {
	/**
	 * Java's % keeps the sign, so -90 stays -90 and is shifted to 270.
	 */
	public static int normalize(int degrees) {
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	public static int encodedRotation(int deviceRotation, int sensorOrientation, boolean frontCamera) {
		// Front cameras subtract the sensor angle and back cameras add it; device 90 with sensor
		// 270 on a front camera gives -180, normalized to 180.
		return normalize(deviceRotation + (frontCamera ? -sensorOrientation : sensorOrientation));
	}

	public static int stableDeviceRotation(int reported, int current) {
		// A negative reading keeps the current rotation.
		if (reported < 0) {
			return current;
		}
		int delta = Math.abs(normalize(reported) - normalize(current));
		// A reading within 50 degrees of current, measured the short way round, keeps it;
		// otherwise the reading snaps to the nearest multiple of 90. Reported 130 with current 0
		// gives (175/90)*90 = 90, while 320 is only 40 away and stays 0.
		return Math.min(delta, 360 - delta) < 50 ? current : normalize(((reported + 45) / 90) * 90);
	}

	public static float[] decodedMatrix(int width, int height, int rotation, int surfaceWidth, int surfaceHeight) {
		return centerCropMatrix(width, height, rotation, surfaceWidth, surfaceHeight);
	}

	public static float[] cameraPreviewMatrix(int width, int height, int sensorOrientation, int displayRotation, int surfaceWidth, int surfaceHeight) {
		// A sensor mounted at 90 or 270 delivers sideways frames, so width and height swap before
		// the display rotation is undone.
		boolean swap = normalize(sensorOrientation) % 180 != 0;
		int sourceWidth = swap ? height : width;
		int sourceHeight = swap ? width : height;
		return centerCropMatrix(sourceWidth, sourceHeight, -displayRotation, surfaceWidth, surfaceHeight);
	}

	// Row-major 3x3 affine matrix that rotates the source and scales it to fill the surface around its center.
	private static float[] centerCropMatrix(int sourceWidth, int sourceHeight, int rotation, int surfaceWidth, int surfaceHeight) {
		if (sourceWidth <= 0 || sourceHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0 || rotation % 90 != 0) {
			throw new IllegalArgumentException("Invalid video geometry");
		}
		rotation = normalize(rotation);
		float xx = rotation == 0 ? 1f : rotation == 180 ? -1f : 0f;
		float xy = rotation == 90 ? 1f : rotation == 270 ? -1f : 0f;
		float yx = -xy;
		float yy = xx;
		boolean swap = rotation % 180 != 0;
		float targetWidth = swap ? sourceHeight : sourceWidth;
		float targetHeight = swap ? sourceWidth : sourceHeight;
		// The larger ratio makes the rotated source cover the surface and crops the overflow:
		// 1280x720 at rotation 0 onto 720x1280 gives max(0.5625, 1.78) ≈ 1.78.
		float scale = Math.max((float) surfaceWidth / targetWidth, (float) surfaceHeight / targetHeight);
		float sx = xx * scale * sourceWidth / surfaceWidth;
		float sy = yx * scale * sourceHeight / surfaceHeight;
		float rx = xy * scale * sourceWidth / surfaceWidth;
		float ry = yy * scale * sourceHeight / surfaceHeight;
		float halfWidth = surfaceWidth / 2f;
		float halfHeight = surfaceHeight / 2f;
		// The translation terms keep the surface center fixed: mapping (halfWidth, halfHeight)
		// returns the same point.
		return new float[] { sx, sy, halfWidth - sx * halfWidth - sy * halfHeight, rx, ry, halfHeight - rx * halfWidth - ry * halfHeight, 0f, 0f, 1f };
	}
}
