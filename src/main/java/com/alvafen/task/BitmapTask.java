/*
 * Loads a bitmap for a URL and a local file path on a background thread. A missing file, or one
 * under 1 KB, is downloaded first when the network is up, and then the file is decoded. Downloads
 * go to a ".temp" file that is renamed to the target path once fully written. Decoding is sampled
 * down to the screen size unless decodeOriginal is set; computeRatio and getSampleSize choose a
 * power-of-two or multiple-of-eight inSampleSize. On completion the decoded bitmap, which may be
 * null, is handed to the BitmapCallback.
 */
package com.alvafen.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alvafen.util.NetworkUtil;
import com.alvafen.util.ScreenUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The AsyncTask to load bitmap from the disk, and download from the network when
 * it doesn't exist locally.
 */
public class BitmapTask extends AsyncTask<String, Integer, Bitmap> {

    /**
     * Screen size is read once at construction and used as the decode bound in loadBitmap.
     */
    private int screenWidth;
    private int screenHeight;
    private BitmapCallback callback;
    private DefaultHttpClient httpClient;
    private Context context;
    //是否decode原图，false的话decodeSampled
    private boolean decodeOriginal;

    public BitmapTask(Context context) {
        this.context = context;
        screenWidth = ScreenUtil.getScreenWidth();
        screenHeight = ScreenUtil.getScreenHeight();
    }

    /**
     * maxDim gives a ratio from the shorter side (each side divided by maxDim and floored, taking
     * the smaller result). targetSize gives a lower bound that keeps the pixel count within
     * targetSize, and -1 disables either one. Example: 2000x1500 with maxDim 480 and targetSize
     * 384000 gives a side ratio of min(4,3)=3 and a bound of
     * ceil(sqrt(3000000/384000))=ceil(2.80)=3, so 3 is returned.
     */
    private static int computeRatio(BitmapFactory.Options options, int maxDim,
                                    int targetSize) {
        double bmpWidth = options.outWidth;
        double bmpHeight = options.outHeight;

        //按最小边长计算的采样比例
        double minSideLength = maxDim == -1 ? 128 : (int) Math.min(Math.floor(bmpWidth / maxDim),
                Math.floor(bmpHeight / maxDim));
        //按最大像素数计算的采样比例
        double lowerBound = (targetSize == -1) ? 1 : (int) Math.ceil(Math.sqrt(bmpWidth * bmpHeight
                / targetSize));

        // With both limits disabled the ratio is 1. When only targetSize is given, minSideLength
        // holds the 128 placeholder, so lowerBound is what comes back on either path.
        if (minSideLength >= lowerBound) {
            return (maxDim == -1 && targetSize == -1) ? 1
                    : (maxDim == -1) ? (int) lowerBound
                    : (int) minSideLength;
        }
        return (int) lowerBound;
    }

    // 不大于8时取不小于初始值的2的幂，否则向上取8的倍数
    public static int getSampleSize(BitmapFactory.Options options,
                                    int minSideLength, int maxNumOfPixels) {
        // Example: a ratio of 3 rounds up to 4 below, while a ratio of 10 becomes (10+7)/8*8=16.
        int initialSize = computeRatio(options, minSideLength, maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                // Doubles through 1, 2, 4, 8 until it reaches initialSize, so 3 becomes 4 and 5
                // becomes 8.
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * 图片解码
     *
     * @param pathName  图片文件路径
     * @param maxWidth  最大图片宽度
     * @param maxHeight 最大图片高度
     * @return 解码后的Bitmap，失败时为null
     */
    public static final Bitmap decode(String pathName, int maxWidth,
                                      int maxHeight) {
        return decodeSampled(pathName, maxWidth, maxHeight);
    }

    /**
     * 压缩图像方法
     *
     * @param pathName  图像名字(绝对路径名)
     * @param maxWidth  要求的最大宽度(如果你不知道，用屏幕宽度)
     * @param maxHeight 最大高度
     * @return 解码后的Bitmap，失败时为null
     */
    public static final Bitmap decodeSampled(String pathName, final int maxWidth,
                                             final int maxHeight) {
        Bitmap result = null;
        BitmapFactory.Options options = null;
        // With a non-positive bound, options stays null and the file is decoded at full size.
        if (maxWidth > 0 && maxHeight > 0) {
            options = new BitmapFactory.Options();
            // This first pass reads only outWidth and outHeight and allocates no pixels, so
            // getSampleSize can pick the ratio. Example: a 2000x1500 file on a 480x800 screen gets
            // sample size 4 and yields a 500x375 bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);

            //maxNumOfPixels = inWidth * inHeight，想要最大宽高为200*300，
            //则像素数maxNumOfPixels = 200*300
            options.inSampleSize = getSampleSize(options, Math.min(maxWidth, maxHeight), maxWidth * maxHeight);
            // The second pass must decode pixels, so the bounds-only flag is switched off.
            options.inJustDecodeBounds = false;
            options.inInputShareable = true; // 与inPurgeable配合，可共享输入数据的引用
            options.inPurgeable = true; // bitmapfactory创建的bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收
        }

        try {
            result = BitmapFactory.decodeFile(pathName, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * [params[0]:url][params[1]:filePath]
     */
    @Override
    public Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }

    public Bitmap loadBitmap(String... params) {
        // params[0] is the URL and params[1] the local path; passing fewer than two entries
        // throws.
        File file = new File(params[1]);
        //当图片文件不小于1k时我们就认为是个正确的图片
        boolean needDownload = !file.exists() || file.length() < (1 * 1024);
        // Without a network, a missing or small file is still passed on to decoding, which returns
        // null if nothing readable is there.
        if (needDownload && NetworkUtil.isNetworkAvailable(context)) {
            downloadFile(params[0], params[1]);
        }

        return decodeOriginal ? BitmapFactory.decodeFile(params[1]) :
                BitmapTask.decode(params[1], screenWidth, screenHeight);
    }

    @Override
    public void onPostExecute(Bitmap result) {
        // Runs on the main thread after doInBackground returns.
        deliverBitmap(result);
    }

    public void deliverBitmap(Bitmap bitmap) {
        // With no callback set, the bitmap is dropped.
        if (this.callback != null) {
            this.callback.onBitmapLoaded(bitmap);
        }
    }

    public void setCallback(BitmapCallback callback) {
        this.callback = callback;
    }

    public void downloadFile(String fileUrl, String filePath) {
        InputStream is = null;
        OutputStream os = null;
        try {
            // A new client is created for each download and shut down in the finally block.
            httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(fileUrl);
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();
                // Writing to a ".temp" file and renaming it after the copy keeps a partial
                // download from appearing at filePath, where loadBitmap would treat it as an
                // image.
                File file = new File(filePath + ".temp");
                // Creates any missing parent directories so FileOutputStream can open the file.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                os = new FileOutputStream(file);

                int length = 0;
                byte[] b = new byte[4096];
                while (true) {
                    // read returns -1 at the end of the stream; each chunk of up to 4096 bytes is
                    // written as it is read.
                    length = is.read(b);
                    if (length != -1) {
                        os.write(b, 0, length);
                    } else {
                        break;
                    }
                }

                // 通知进度100%
                reportProgress(100);
                // Progress is published once, after the whole copy, rather than per chunk; the
                // flush comes before the rename.
                os.flush();
                file.renameTo(new File(filePath));
            } else {
                // 报错
                throw new RuntimeException("请求出错了！");
            }
        } catch (Exception e) {
            // Non-200 responses, network errors and file errors all end here and are only printed,
            // so loadBitmap goes on to decode whatever file exists.
            e.printStackTrace();
        } finally {
            // Streams are closed and the connection manager is shut down whether the download
            // succeeded or failed.
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    public void reportProgress(Integer... args) {
        // Sends the values to onProgressUpdate on the main thread; downloadFile only ever sends
        // 100.
        publishProgress(args);
    }

    /**
     * Receives the loaded bitmap on the main thread; it is null when no readable file could be
     * decoded.
     */
    public interface BitmapCallback {
        public void onBitmapLoaded(Bitmap bitmap);
    }
}
