/*
 * Decodes image files at reduced size, corrects EXIF rotation, builds rounded-rectangle
 * backgrounds, and writes bitmaps out as JPEG, either as Base64 text or to a file.
 * compressToBase64 ties most of them together: it decodes through decodeSampledFile, scales down
 * with a thumbnail when both sides exceed the limit, applies fixOrientation, encodes with
 * encodeToBase64 and recycles the bitmaps it made. Callers own any bitmap the other methods
 * return.
 */
package com.alvafen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Starts from the shorter side's ratio to its limit, rounded, then raises the factor until the
     * sampled pixel count is at most twice the limit area. For 4000x3000 into 1080x1920 the start
     * is round(3000 / 1920) = 2, and 12000000 / 4 = 3000000 is below 4147200, so 2 is kept. Images
     * within both limits get 1.
     */
    public static int calculateSampleSize( BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > maxHeight || width > maxWidth) {
            if (width > height) {
                sampleSize = Math.round((float) height / (float) maxHeight);
            } else {
                sampleSize = Math.round((float) width / (float) maxWidth);
            }

            final float totalPixels = width * height;
            final float totalReqPixelsCap = maxWidth * maxHeight * 2;

            while (totalPixels / (sampleSize * sampleSize) > totalReqPixelsCap) {
                sampleSize++;
            }
        }
        return sampleSize;
    }

    /**
     * Two passes: bounds only, then a decode at the computed factor. The method is synchronized on
     * the class, so concurrent callers decode one at a time.
     */
    public static synchronized Bitmap decodeSampledFile( String pathName, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * With inPlace false, or when EXIF cannot be read or names no 90, 180 or 270 rotation, the
     * same bitmap comes back. Otherwise a new rotated bitmap is returned and the input is left for
     * the caller to recycle, as compressToBase64 does by comparing references.
     */
    public static Bitmap fixOrientation( String filePath, Bitmap bitmap, boolean inPlace) {
        if (inPlace) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int orientation = 0;
            if (exif != null) {
                int imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (imageOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    default:
                }
            }
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        
        return bitmap;
    }
    
    /**
     * 获得带圆角空心矩形背景
     * 
     * @param cornerRadius 圆角半径
     * @param strokeWidth 边线宽
     * @param strokeColor 边线颜色
     * @return 背景
     */
    public static final Drawable createStrokeDrawable(int cornerRadius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Same shape as createStrokeDrawable but filled with fillColor instead of transparent.
     */
    public static final Drawable createFilledDrawable(int fillColor, int cornerRadius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
    
    /**
     * Always JPEG; Base64.DEFAULT wraps the output with line breaks.
     */
    public static final String encodeToBase64(Bitmap bitmap, int compressQuality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
    
    /**
     * Returns null when the file cannot be decoded. The bounds-only pass is kept just to read the
     * original width and height, which drive the scaling below; the sampled bitmap may already be
     * smaller than those.
     */
    public static String compressToBase64(File file, int maxSize, int compressQuality) {
        String str = null;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Bitmap bitmap = decodeSampledFile(file.getAbsolutePath(), maxSize, maxSize);
        if (bitmap == null) {
            return str;
        }
        int w = options.outWidth;
        int h = options.outHeight;
        // A thumbnail is made only when both original sides exceed maxSize. scale is the larger
        // ratio, so the shorter side lands on maxSize: for 4000x3000 and maxSize 1000, scale is
        // 1000/3000 and the thumbnail is 1333x1000.
        if (maxSize < w && maxSize < h) {// 需要压缩
            float scaleW = maxSize * 1.0f / w;
            float scaleH = maxSize * 1.0f / h;
            float scale = Math.max(scaleH, scaleW);
            Matrix matrix = new Matrix();    
            matrix.postScale(scale, scale);           
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, (int) (w * scale + 0.5f), (int) (h * scale + 0.5f));
            // Rotation reads EXIF from the file, since a decoded Bitmap carries none.
            Bitmap rotatedThumb = fixOrientation(file.getAbsolutePath(), thumb, true);
            if (rotatedThumb != thumb) {
                thumb.recycle();
                thumb = rotatedThumb;
            }
            str = encodeToBase64(thumb, compressQuality); 
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
            if(!thumb.isRecycled()){
                thumb.recycle();
            }
        } else{
            // When either original side fits, the sampled bitmap is encoded as decoded, after
            // rotation.
            Bitmap rotated = fixOrientation(file.getAbsolutePath(), bitmap, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
            str = encodeToBase64(bitmap, compressQuality); 
            if(!bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
        return str;
    }
    
    /**
     * Writes the bitmap as JPEG at quality, creating the file if needed; returns true on success
     * and false after printing any exception. The passed bitmap is not recycled.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, int quality) {
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            Bitmap tmpBitmap = Bitmap.createBitmap(bitmap);
            tmpBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
