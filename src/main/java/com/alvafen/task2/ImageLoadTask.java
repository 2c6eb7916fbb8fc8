/*
 * Loads a bitmap for an image URL into a local file path on a background thread and hands the
 * result to a callback on the UI thread. execute takes the URL as the first parameter and the
 * local path as the second. doInBackground calls loadBitmap, which downloads through downloadFile
 * when the local copy is missing or too small and the network is up. It then decodes the file
 * either at full size or sampled toward maxWidth and maxHeight, and onPostExecute passes the
 * bitmap, possibly null, to the listener. The setters must run before execute because the
 * background thread reads those fields.
 */
package com.alvafen.task2;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

    /**
     * Receives the decoded bitmap on the UI thread; the bitmap is null when the file could not be
     * decoded.
     */
    public interface ImageCallback {
        public void imageLoaded( Bitmap image);
    }

    private int maxWidth;
    private int maxHeight;
    private boolean localOnly;
    private ImageCallback listener;
    private Context context;
    private DefaultHttpClient client;

    public ImageLoadTask( Context context) {
        super();
        this.context = context;
        // Sampling limits default to the screen size until setMaxWidth or setMaxHeight replace
        // them.
        maxWidth = ScreenUtil.getScreenWidth();
        maxHeight = ScreenUtil.getScreenHeight();
    }

    /**
     * The two int arguments reach computeSampleSize as minimum side length and pixel budget, in
     * that order. The raw factor is rounded up to a power of two when it is at most 8, otherwise
     * up to a multiple of 8: a raw 3 walks 1, 2, 4 and gives 4, and a raw 12 gives (12 + 7) / 8 *
     * 8 = 16.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int initialSize = computeSampleSize(options, reqWidth, reqHeight);
        int inSampleSize;
        if (initialSize <= 8) {
            for (inSampleSize = 1; inSampleSize < initialSize; inSampleSize <<= 1)
                ;
        } else {
            inSampleSize = (initialSize + 7) / 8 * 8;
        }
        return inSampleSize;
    }

    public static final Bitmap loadSampledBitmap( String pathName, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(pathName, reqWidth, reqHeight);
    }
    
    /**
     * -1 for either limit disables it. lowerBound is the smallest factor keeping the pixel count
     * within maxNumOfPixels, and upperBound the largest keeping both sides at least minSideLength;
     * on conflict the pixel budget wins. For a 4000x3000 image with side 1080 and budget 2073600,
     * lowerBound is ceil(sqrt(5.79)) = 3 and upperBound is min(3, 2) = 2, so 3 is returned.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {  
        double w = options.outWidth;  
        double h = options.outHeight;  
        int lowerBound = (maxNumOfPixels == -1) ? 1 :  
            (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));  
        int upperBound = (minSideLength == -1) ? 128 :  
            (int) Math.min(Math.floor(w / minSideLength),  
            Math.floor(h / minSideLength));  
      
        if (upperBound < lowerBound) {  
            // return the larger one when there is no overlapping zone.  
            return lowerBound;  
        }  
      
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {  
            return 1;  
        } else if (minSideLength == -1) {  
            return lowerBound;  
        } else {  
            return upperBound;  
        }  
    }

    /**
     * With both target sides positive, a bounds-only pass fills outWidth and outHeight, and the
     * real pass uses the shorter target side as minimum side and the target area as pixel budget.
     * Otherwise opts stays null and the file is decoded at full size. Any exception is printed and
     * null returned.
     */
    public static final Bitmap decodeSampledBitmap( String pathName, int dstWidth, int dstHeight) {
        BitmapFactory.Options opts = null;
        if (dstWidth > 0 && dstHeight > 0) {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, opts);
            opts.inSampleSize = calculateInSampleSize(opts, Math.min(dstWidth, dstHeight), dstWidth * dstHeight);
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
        }
        
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(pathName, opts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap loadBitmap( String... params) {
        File file = new File(params[1]);
        // A file under 1024 bytes is treated as incomplete and fetched again; with no network the
        // existing file, if any, is decoded as it is.
        if ((!file.exists() || file.length() < 1024) && NetworkUtil.isNetworkAvailable(context)) {
            downloadFile(params[0], params[1]);
        }
        // localOnly skips sampling and decodes the whole file.
        Bitmap bitmap = localOnly ? BitmapFactory.decodeFile(params[1]) : loadSampledBitmap(params[1], maxWidth, maxHeight);
        return bitmap;
    }

    public void setMaxWidth( int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void notifyImageLoaded( Bitmap bitmap) {
        if (listener != null) {
            listener.imageLoaded(bitmap);
        }
    }

    public void setListener( ImageCallback listener) {
        this.listener = listener;
    }

    /**
     * Streams the body of a GET to store + ".temp" in 4 KB chunks and renames it to store only
     * after the copy, so an interrupted download leaves the final path untouched. A status other
     * than 200 throws inside the try and, like every other failure, is only printed. The streams
     * and the client's connection manager are released in finally.
     */
    public void downloadFile( String URL, String store) {
        InputStream is = null;
        OutputStream os = null;
        try {
            client = new DefaultHttpClient();
            HttpGet get = new HttpGet(URL);
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                is = response.getEntity().getContent();
                File file = new File(store + ".temp");

                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                os = new FileOutputStream(file);
                int out_len = 0;
                byte b[] = new byte[4 * 1024];
                while ((out_len = is.read(b)) != -1) {
                    os.write(b, 0, out_len);
                }
                // Progress is published once, as 100, after the whole body is written.
                reportProgress(100);
                os.flush();
                file.renameTo(new File(store));
            } else
                throw new RuntimeException("请求出错了！");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    public void setLocalOnly( boolean localOnly) {
        this.localOnly = localOnly;
    }

    /**
     * publishProgress is protected in AsyncTask; this lets code in this class report progress from
     * doInBackground, to be delivered on the UI thread.
     */
    public void reportProgress( Integer... progresses) {
        publishProgress(progresses);
    }

    public void setMaxHeight( int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public Bitmap doInBackground( String... params) {
        return loadBitmap(params);
    }

    @Override
    public void onPostExecute( Bitmap result) {
        notifyImageLoaded(result);
    }

}
