/*
 * Stand-in for RongCloud IMKit's io.rong.imkit.widget.AsyncImageView (no registry serves IMKit):
 * an ImageView that loads its picture from a URL (with Picasso), showing a default while it loads.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads url into this view; defaultRes (0 for none) shows meanwhile and on failure. */
    public void setResource(String url, int defaultRes) {
        if (TextUtils.isEmpty(url)) {
            if (defaultRes != 0) {
                setImageResource(defaultRes);
            } else {
                setImageDrawable(null);
            }
            return;
        }
        RequestCreator request = Picasso.with(getContext()).load(url);
        if (defaultRes != 0) {
            request = request.placeholder(defaultRes).error(defaultRes);
        }
        request.into(this);
    }
}
