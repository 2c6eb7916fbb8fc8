/*
 * Downloads an image to a local file on a background task and decodes it at reduced resolution for
 * a listener. doInBackground passes the URL and local path to fetchBitmap, which downloads only
 * when the file is missing or under 1 KB, then decodes through decodeScaledBitmap.
 * computeInSampleSize picks the sampling and calculateSampleSize rounds it. onPostExecute hands
 * the bitmap, null if decoding failed, to notifyBitmapLoaded.
 */
package com.cyrotor.cces.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.cyrotor.cces.view.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class BitmapLoadTask extends BaseTask<String, Integer, Bitmap> {

	private DefaultHttpClient httpClient;
	private int width, height, timeout;
	private boolean useLocalFile;
	private OnBitmapLoadListener listener;

	public BitmapLoadTask(Context context) {
		super(context);
		// The target size defaults to the display in pixels; setWidth and setHeight replace it and
		// must be called before the task runs.
		DisplayMetrics metrics = ViewUtils.getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}

	/**
	 * Rounds the raw sample size up to a power of two when it is at most 8, else up to a multiple
	 * of 8: 3 becomes 4, 5 becomes 8, 9 becomes 16 and 17 becomes 24; raw values of 1 or less give
	 * 1.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	public static final Bitmap loadScaledBitmap(String pathName, int sampleW,
			int sampleH) {
		Bitmap scaledBitmap = decodeScaledBitmap(pathName, sampleW, sampleH);
		return scaledBitmap;
	}

	/**
	 * lowerBound keeps the pixel count within maxNumOfPixels, upperBound keeps both sides at least
	 * minSideLength, and -1 disables either; when they conflict lowerBound wins. Example: a
	 * 4000x3000 image for a 1080x1920 screen gives lowerBound ceil(sqrt(12000000/2073600)) = 3 and
	 * upperBound min(3, 2) = 2, so 3 is returned and rounded to 4, decoding at 1000x750.
	 */
	private static int computeInSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double height = options.outHeight;
		double width = options.outWidth;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(width * height / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(width / minSideLength), Math.floor(height
						/ minSideLength));
		return upperBound >= lowerBound ? (maxNumOfPixels == -1 && minSideLength == -1) ? 1
				: (minSideLength == -1) ? lowerBound : upperBound
				: lowerBound;
	}

	public static final Bitmap decodeScaledBitmap(String path, int reqW,
			int reqH) {
		Bitmap decodedBitmap = null;
		BitmapFactory.Options options = null;
		// With either requested side zero or negative the options stay null and the file decodes
		// at full resolution.
		boolean limit = reqW > 0 && reqH > 0;
		if (limit) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This first pass reads only the bounds, so the sample size is known before any pixels
			// are decoded.
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = calculateSampleSize(options,
					Math.min(reqW, reqH), reqW * reqH);
			options.inJustDecodeBounds = false;
			options.inInputShareable = true;
			options.inPurgeable = true;
		}
		try {
			decodedBitmap = BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedBitmap;
	}

	/**
	 * params[0] is the URL and params[1] the local path. A failed download is not reported here,
	 * so decoding still runs on whatever file is at that path.
	 */
	public Bitmap fetchBitmap(String... params) {
		File file = new File(params[1]);
		if (!file.exists() || file.length() < 1024)// 小于1K按没下载过处理
			downloadFile(params[0], params[1]);
		Bitmap bitmap = null;
		bitmap = useLocalFile ? BitmapFactory.decodeFile(params[1])
				: loadScaledBitmap(params[1], width, height);
		return bitmap;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void notifyBitmapLoaded(Bitmap result) {
		if (listener != null)
			listener.onBitmapLoaded(result);
	}

	public void setListener(OnBitmapLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies into localPath plus ".temp" and renames only after the stream ends, so a partial body
	 * is never renamed to localPath. A non-200 status throws into the same handler, so every
	 * failure is only printed; the client made for this call is shut down in finally.
	 */
	public void downloadFile(String url, String localPath) {
		InputStream is = null;
		FileOutputStream fos = null;
		httpClient = new DefaultHttpClient();
		try {
			if (timeout > 0)
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = httpResponse.getEntity().getContent();
				// 写入临时文件，成功后重命名
				File file = new File(localPath + ".temp");
				if (!file.getParentFile().exists())
					file.getParentFile().mkdirs();
				if (!file.exists())
					file.createNewFile();
				int bufSize;
				byte[] buf = new byte[1024 * 4];
				fos = new FileOutputStream(file);
				while ((bufSize = is.read(buf)) != -1) {
					fos.write(buf, 0, bufSize);
				}
				// Progress is published once, as 100, after the whole copy rather than per buffer.
				toPublishProgress(100);
				fos.flush();
				file.renameTo(new File(localPath));// 下载完成则重命名
			} else {
				throw new RuntimeException("请求出错了！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();
		}

	}

	public static interface OnBitmapLoadListener {
		public void onBitmapLoaded(Bitmap bitmap);
	}

	public void reportProgress(Integer... progress) {

	}

	@Override
	public Bitmap doInBackground(String... params) {

		return fetchBitmap(params);
	}

	@Override
	public void onPostExecute(Bitmap bitmap) {

		notifyBitmapLoaded(bitmap);
	}

	@Override
	public void onProgressUpdate(Integer... values) {

		reportProgress(values);
	}

}
