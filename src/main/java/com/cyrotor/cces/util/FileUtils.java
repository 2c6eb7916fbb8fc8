/*
 * Deletes files and directory trees by path. deleteDirectory empties a directory through
 * clearDirectory and then removes it, while clearDirectory calls deleteDirectory on each
 * subdirectory, so the two recurse into each other. The results of the deletions are not checked,
 * and a missing path does nothing.
 */
package com.cyrotor.cces.util;

import java.io.File;

public class FileUtils {
	public static void deleteFile(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 删除指定的文件夹
	 * 
	 * @param foldPath
	 *            字符串，文件夹路径及名称 如c:/fqf
	 */
	public static void deleteDirectory(String foldPath) {
		try {
			clearDirectory(foldPath);// 删除完里面所有内容
			String filePath = foldPath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if at least one subdirectory was found, whatever the outcome of deleting it;
	 * plain files do not count, and a path that names a file rather than a directory is left
	 * alone.
	 */
	public static boolean clearDirectory(String path) {
		boolean foundSubdirectory = false;
		File file = new File(path);
		if (file.exists()) {// 判断文件是否存在
			if (file.isDirectory()) {// 判断是否是文件夹
				String[] tempList = file.list();
				for (int i = 0; i < tempList.length; i++) {
					File temp = null;
					// Joins the path and the name without doubling the separator.
					if (path.endsWith(File.separator)) {
						temp = new File(path + tempList[i]);
					} else {
						temp = new File(path + File.separator + tempList[i]);
					}
					if (temp.isFile()) {
						temp.delete();
					} else if (temp.isDirectory()) {
						clearDirectory(path + "/" + tempList[i]);// 先删除文件夹里面的文件
						deleteDirectory(path + "/" + tempList[i]);// 再删除空文件夹
						foundSubdirectory = true;
					}
				}
			}
		}
		return foundSubdirectory;
	}
}
