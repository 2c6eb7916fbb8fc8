package com.cyrotor.cces.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class BitmapUtils {
	/**
	 * @Title: calculateInSampleSize
	 * @Description: 计算缩放的倍数
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				// The ratio is taken on the shorter side, so a 4000x3000 image asked for 800x600
				// starts at round(3000/600)=5.
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}

			// Keep increasing inSampleSize until the sampled pixel count
			// is no more than twice the requested pixel count.
			final float totalPixels = width * height;
			// Continuing that example, 12,000,000 pixels / 25 = 480,000, which is below the cap of
			// 960,000, so 5 is returned.
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			// A zero requested size makes the cap zero and this loop never ends, so both sizes
			// must be positive.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}

		}
		return inSampleSize;
	}

	/**
	 * @Title: decodeSampledBitmap
	 * @Description: 对文件进行缩放
	 * @param pathName
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static synchronized Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight without allocating pixels; the second
		// pass decodes for real.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// Must be reset, or the second decode would again return null with no pixels.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(pathName, options);
	}

	public static final Drawable createRoundedDrawable(int backColor, int radius, int strokeWidth, int strokeColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(backColor);
		drawable.setCornerRadius(radius);
		if (strokeWidth > 0) {
			drawable.setStroke(strokeWidth, strokeColor);
		}
		return drawable;
	}

	public static class AspectRatio {
		public static final AspectRatio DEFAULT_RATIO = new AspectRatio(16, 9);
		private int width;
		private int height;

		public AspectRatio(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public static int heightForWidth(int width) {
			// Integer division truncates, e.g. a width of 100 gives 900/16 = 56.
			return width * DEFAULT_RATIO.getHeight() / DEFAULT_RATIO.getWidth();
		}

	}
}
