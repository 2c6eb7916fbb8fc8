package com.alvafen.image;

import com.alvafen.util.digest.Md5Util;
import com.cyrotor.cces.data.Helpers;

import java.io.File;

/**
 * Where a downloaded image is kept: a file in the cache folder named after its url.
 */
public class ImageCacheUtil {

	/** The path of the cached copy of url. */
	public static String getCacheKey(String url) {
		return getCacheFile(url).getAbsolutePath();
	}

	/** The cached copy of url. */
	public static File getCacheFile(String url) {
		return Helpers.FilePaths.fileIn(Helpers.FilePaths.cacheDir, Md5Util.md5Hex(url == null ? "" : url));
	}
}
