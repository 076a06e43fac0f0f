/*
 * Resizes a bitmap through Bitmap.createScaledBitmap with filtering, and works out a missing side
 * from the source's aspect ratio.
 */
package com.ximalaya.ting.android.library.util;

import android.graphics.Bitmap;

public class BitmapUtils {
	/**
	 * Scales src to width by height; a side given as 0 keeps src's aspect ratio, and both 0 give
	 * src as it is.
	 */
	public static Bitmap extractBitmap(Bitmap src, int width, int height) {
		if (width == 0 && height == 0) {
			return src;
		}
		if (width == 0) {
			// Multiplying before dividing keeps precision: a 200x100 source at height 50 gets
			// width 200*50/100 = 100.
			width = src.getWidth() * height / src.getHeight();
		} else if (height == 0) {
			height = src.getHeight() * width / src.getWidth();
		}
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
