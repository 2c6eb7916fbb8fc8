/*
 * Measures and clears the app's cache: the internal cache directory always, and the external one
 * only when external storage is mounted. getTotalCacheSize adds up file lengths through the
 * recursive getFileSize and turns the byte count into text with formatSize. clearCache walks the
 * same two directories with the recursive deleteFile. No state is kept between calls.
 */
package com.cyrotor.bagency.fragment;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {
    /**
     * 格式化单位
     */
    public static String formatSize(double size) {

        // Each step divides by 1024 and returns at the first unit whose value is below 1. So 500
        // bytes gives "500.0Byte", because that double is joined unrounded, and 3,145,728 bytes
        // gives "3.00MB".
        double kiloByte = size / 1024;
        if (kiloByte < 1)
            return size + "Byte";

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(
                    Double.toString(kiloByte));
            // With ROUND_HALF_UP, for example 1536 bytes becomes 1.5 KB, printed as
            // "1.50KB".
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    /**
     *  获取应用的总的缓存大小（包括内部缓存和外部缓存）
     */

    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFileSize(context.getCacheDir());
        Log.i("GZB", "getCacheDir()的大小：" + cacheSize);
        //如果有SD卡
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The external tree is walked twice: once for this log line and again on the next line
            // for the sum.
            Log.i("GZB", "getExternalCacheDir()的大小：" + getFileSize(context.getExternalCacheDir()));
            cacheSize+=getFileSize(context.getExternalCacheDir());
        }
        return formatSize(cacheSize);
    }

    /**
     * 递归删除文件或文件夹
     *
     * @param dir 要删除的文件或文件夹
     */

    private static boolean deleteFile(File dir) {
        // Children are deleted depth first before the directory itself, because File.delete only
        // removes an empty directory. The first child that fails makes the whole call return false
        // and leaves its later siblings in place. A plain file skips the loop and is deleted
        // directly.
        boolean success = false;
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                success = deleteFile(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * 获取文件夹大小
     *
     * @param f File实例
     * @return long 文件夹大小(byte)
     */

    private static long getFileSize(File f) {
        long size = 0;
        File flist[] = null;
        try {
            // listFiles returns null for a path that is not a readable directory. The exception
            // that follows is caught, so such a path, including a plain file passed in, counts as
            // 0 bytes.
            flist = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 清除应用的缓存
     */
    public static void clearCache(Context context) {
        // The cache directories themselves are removed, not only their contents.
        deleteFile(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteFile(context.getExternalCacheDir());
        }

    }
}
