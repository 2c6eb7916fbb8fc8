package com.alvafen.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.alvafen.image.loader.ImageLoadListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images from urls into image views (memory and disk cached).
 */
public class ImageLoader {

	/** The bitmaps that loadImage has loaded, by url, for every loader (up to an eighth of the heap). */
	private static final LruCache<String, Bitmap> loaded = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private Context context;
	private int imageWidth;
	private int imageHeight;

	public ImageLoader(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Loads url into imageView and then tells listener (an empty url fails). */
	public void loadImage(final String url, final ImageView imageView, final ImageLoadListener listener) {
		if (url == null || url.length() == 0) {
			if (listener != null) listener.onLoaded(false, imageView, url, null);
			return;
		}
		Picasso.with(context).load(url).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				Bitmap bitmap = bitmapOf(imageView);
				if (bitmap != null) loaded.put(url, bitmap);
				if (listener != null) listener.onLoaded(true, imageView, url, bitmap);
			}

			@Override
			public void onError() {
				if (listener != null) listener.onLoaded(false, imageView, url, null);
			}
		});
	}

	/**
	 * Shows url in imageView.
	 *
	 * @param fit scale the image to the view's size (to the size given by setImageSize, once given)
	 */
	public void displayImage(String url, ImageView imageView, boolean fit) {
		RequestCreator request = Picasso.with(context).load(url);
		if (fit && imageWidth > 0) request.resize(imageWidth, imageHeight).centerInside();
		else if (fit) request.fit().centerInside();
		request.into(imageView);
	}

	/** The bitmap that loadImage loaded from url before, or null. */
	public Bitmap getCachedBitmap(String url) {
		return url == null ? null : loaded.get(url);
	}

	/** The size to which later fitted images are scaled (the image views' measured size). */
	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	/** Shows url in imageView, with placeholderRes until it has loaded and if it fails. */
	public void displayImage(String url, ImageView imageView, int placeholderRes) {
		if (url == null || url.length() == 0) {
			imageView.setImageResource(placeholderRes);
			return;
		}
		Picasso.with(context).load(url).placeholder(placeholderRes).error(placeholderRes).into(imageView);
	}

	private static Bitmap bitmapOf(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}
}
