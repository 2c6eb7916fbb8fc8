/*
 * Reads QR codes from bitmaps with ZXing. The pixels are turned into a one-byte-per-pixel
 * grayscale array, binarized with HybridBinarizer and decoded by QRCodeReader. recognizeQrCode
 * decodes an image file in an ApiAsyncTask and hands the text, or "" on any failure, to a
 * callback.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyrotor.bagency.api.Result;
import com.alvafen.task.ApiAsyncTask;

import java.util.Hashtable;

public class QrCodeUtils {

	/**
	 * Any exception from either decode call yields "". That includes ZXing's exception when no
	 * code is found. The hints set UTF-8 for the decoded text.
	 */
	public static String decodeQrCode(Bitmap bitmap) {
		try {

			Hashtable hints = new Hashtable<>();
			hints.put(com.google.zxing.DecodeHintType.CHARACTER_SET, "utf-8");
			BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
			com.google.zxing.BinaryBitmap luminanceBitmap = new com.google.zxing.BinaryBitmap(
					new com.google.zxing.common.HybridBinarizer(source));
			com.google.zxing.qrcode.QRCodeReader reader = new com.google.zxing.qrcode.QRCodeReader();
			reader.decode(luminanceBitmap);
			return reader.decode(luminanceBitmap, hints).getText();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Holds the whole image as luminance, one byte per pixel, row after row, which is the layout
	 * getRow and getMatrix return.
	 */
	private static class BitmapLuminanceSource extends com.google.zxing.LuminanceSource {
		
		private final byte[] grayscale;

		public BitmapLuminanceSource(Bitmap bitmap) {
			super(bitmap.getWidth(), bitmap.getHeight());
	
			// 首先，要取得该图片的像素数组内容
			int[] data = new int[bitmap.getWidth() * bitmap.getHeight()];
			this.grayscale = new byte[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(data, 0, bitmap.getWidth(), 0, 0,
					bitmap.getWidth(), bitmap.getHeight());

			// 将像素内容转换为灰度的YUV格式
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			for (int j = 0; j < height; j++) {
				int offset = j * width;
				for (int i = 0; i < width; i++) {
					int pixel = data[offset + i];
					// Alpha is ignored, and only the RGB channels feed the luminance.
					int r = (pixel >> 16) & 0xff;
					int g = (pixel >> 8) & 0xff;
					int b = pixel & 0xff;

					// Example for the formula: r=200, g=100, b=40 gives (200+200+40)>>2 = 110.
					// Gray pixels get the same value either way, since (4r)>>2 = r. Values above
					// 127 are stored as negative bytes, and ZXing reads them as unsigned.
					if (r == g && g == b) {
						// 如果不需要转换色彩，只需要转换一个分量即可
						grayscale[offset + i] = (byte) r;
					} else {
						// 使用色彩转换公式：Y' = (r+g+g+b) >> 2
						grayscale[offset + i] = (byte) ((r + g + g + b) >> 2);
					}
				}
			}
		}
		
		@Override
		public byte[] getRow(int y, byte[] row) {
			if (y < 0 || y >= getHeight()) {
				throw new IllegalArgumentException(
						"Requested row is outside the image: " + y);
			}
			int width = getWidth();
			// Reuses the caller's buffer when it is large enough and otherwise allocates a new
			// row.
			if (row == null || row.length < width) {
				row = new byte[width];
			}
			System.arraycopy(grayscale, y * width, row, 0, width);
			return row;
		}

		/**
		 * Returns the internal array itself, so callers must not modify it.
		 */
		@Override
		public byte[] getMatrix() {
			return grayscale;
		}

	}
	
	public interface ResultCallback{
		public void onResult(String result);
	}

	/**
	 * Nothing happens, not even a callback, when callback is null or path is empty. The text
	 * travels in the anonymous task's field from runInBackground to onResult, since the Result
	 * returned is null.
	 */
	public static void recognizeQrCode(Context context, final String path, final ResultCallback callback) {
	    
		if(callback != null && !CommonUtils.isEmptyString(path)){
			ApiAsyncTask apiTask = new ApiAsyncTask(context){

			    private String text;
			    
				@Override
				public Result runInBackground(Void... params) {
					// If decoding the file fails, bitmap is null. decodeQrCode then catches the
					// NullPointerException and returns "", and the failing recycle() call is
					// caught below.
					Bitmap bitmap = BitmapUtils.decodeSampledFile(path, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
					text = decodeQrCode(bitmap);
		            try {
		                bitmap.recycle();
		            } catch (Exception e) {
		                // recycling failures are ignored
		            }
					return null;
				}

				@Override
				public void onResult(Result result) {
					callback.onResult(text);
				}
				
			};
			
			apiTask.showDialog("正在识别二维码...", false);
			apiTask.execute();
		}
	}

}
