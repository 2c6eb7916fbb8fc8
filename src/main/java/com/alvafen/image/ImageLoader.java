package com.alvafen.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.alvafen.image.loader.ImageLoadListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images from urls into image views (memory and disk cached).
 */
public class ImageLoader {

	private Context context;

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
				if (listener != null) listener.onLoaded(true, imageView, url, bitmapOf(imageView));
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
	 * @param fit scale the image down to the view's size
	 */
	public void displayImage(String url, ImageView imageView, boolean fit) {
		RequestCreator request = Picasso.with(context).load(url);
		if (fit) request.fit().centerInside();
		request.into(imageView);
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
