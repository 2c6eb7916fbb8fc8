package com.alvafen.image.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told when ImageLoader.loadImage has finished: success, the view, the url and the bitmap (null
 * when the load failed).
 */
public interface ImageLoadListener {
	public void onLoaded(boolean success, ImageView imageView, String url, Bitmap bitmap);
}
