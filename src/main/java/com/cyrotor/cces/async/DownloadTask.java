/*
 * Downloads a URL to a file with Apache HttpClient, writing into a ".temp" sibling first and
 * renaming it only once the whole body is read. download is meant to be called from doInBackground
 * and publishes percentages through the base task, at most every 200 ms, then 100 at the end.
 * cancel also shuts down the client's connection manager so a blocking read can be broken off.
 */
package com.cyrotor.cces.async;

import android.content.Context;

import com.cyrotor.cces.util.FileUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class DownloadTask extends BaseTask<String, Integer, String> {
	
	private DefaultHttpClient httpClient;
	private Object owner;
	/**
	 * Expected byte count; a negative value makes download take it from the Content-Length header,
	 * parsing "0" when the header is absent.
	 */
	private int totalSize;

	public DownloadTask(Context context, Object owner, int totalSize) {
		super(context);
		this.owner = owner;
		this.totalSize = totalSize;
	}

	public void download(String url, String file) {
		
		httpClient = new DefaultHttpClient();
		InputStream is = null;
		OutputStream os = null;
		
		try {
			FileUtils.deleteFile(file);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new RuntimeException("请求出错了！");
			}
			is = response.getEntity().getContent();
			
			// 先写入临时文件，完成后再改名
			File temp = new File(file + ".temp");
			os = new FileOutputStream(temp);
			
			if (totalSize < 0) {
				Header lengthHeader = response.getFirstHeader("Content-Length");
				String contentLength = lengthHeader != null ? lengthHeader.getValue() : "0";
				totalSize = NumberUtils.parseIntOrZero(contentLength);
			}
			
			long now = System.currentTimeMillis();
			long lastTime = now;
			int percent = 0;
			int hasRead = 0;
			byte[] buf = new byte[1024 * 4];
			for (int ch = -1; (ch = is.read(buf)) != -1; ) {
				os.write(buf, 0, ch);
				hasRead += ch;
				now = System.currentTimeMillis();
				if ((now - lastTime) > 200) {
					// The multiplication is done in long so it cannot overflow int, e.g. 3,000,000
					// of 6,000,000 bytes gives 300,000,000 / 6,000,000 = 50; with an unknown size
					// the percentage stays 0 until the final 100.
					percent = totalSize > 0 ? (int) ((hasRead * 100L) / totalSize) : 0;
					toPublishProgress(percent);
					lastTime = now;
				}
			}
			
			toPublishProgress(100);
			
			os.flush();
			temp.renameTo(new File(file));
			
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
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			httpClient.getConnectionManager().shutdown();
		}
		
	}

	@Override
	public void cancel() {
		super.cancel();
		if (httpClient != null) {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
	}
	
}
