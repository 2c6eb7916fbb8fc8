package com.alvafen.image;

import android.graphics.Bitmap;

import com.alvafen.util.digest.Md5Util;
import com.cyrotor.cces.data.Helpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The image files the app makes: the camera's photo, the cropped picture, photos by image id and
 * local copies of server images.
 */
public class ImageFileUtil {

	/** Where the camera puts a photo taken for the app. */
	public static File getCameraFile() {
		return Helpers.FilePaths.tempPictureFile("camera");
	}

	/** Where a cropped picture (a new head picture) is put before it is uploaded. */
	public static File getCropFile() {
		return Helpers.FilePaths.tempPictureFile("crop");
	}

	/** The photo of an image id. */
	public static File getImageFile(String imageId) {
		return Helpers.FilePaths.pictureFile(imageId);
	}

	/** The local copy of a server image given by its relative path. */
	public static File getLocalFile(String relativePath) {
		return Helpers.FilePaths.fileIn(Helpers.FilePaths.cacheDir, Md5Util.md5Hex(relativePath == null ? "" : relativePath));
	}

	/** Writes bitmap to path as JPEG; false if it cannot. */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
