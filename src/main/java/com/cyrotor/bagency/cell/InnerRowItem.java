/*
 * Builds one form row from a DataNode by inflating a fixed layout, filling it from the node's raw
 * values and passing taps to an outside listener. The constructor clears the views the superclass
 * added, stores the node, then inflates and binds in afterBuild. Binding reads "dn" for the title
 * and "v1" for a red count that is hidden when empty. It uses "appEvent", "eventUrl" and "iurl"
 * for tap handling and the header image. refresh does nothing, and canEdit always returns false.
 */
package com.cyrotor.bagency.cell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.squareup.picasso.Picasso;
import com.cyrotor.cces.data.DataNode;

public class InnerRowItem extends FormRow {

    private DataNode data;
    private View rowView;
    private ImageView arrowImage;
    private ImageView headerImage;
    private TextView titleText;
    /**
     * Read only when a tap happens, so the listener can be set after construction and still takes
     * effect. A null listener makes taps do nothing.
     */
    public ItemClickListener itemClickListener;
    private String eventName;
    private String eventUrl;



    public InnerRowItem(FormAdapter adapter, DataNode data) {
        super(adapter, data);
        this.removeAllViews();
        // Must be set before afterBuild, because afterBuild binds from this field rather than from
        // the constructor argument.
        this.data = data;
        afterBuild();
    }

    private void bindView(View rowView, final DataNode data) {
        headerImage = (ImageView) rowView.findViewById(R.id.inner_header);
        arrowImage = (ImageView) rowView.findViewById(R.id.inner_arrow);

        titleText = (TextView) rowView.findViewById(R.id.inner_title);
        // The "dn" value becomes the title and "v1" the badge count, which shows in red only when
        // non-empty.
        titleText.setText(data.getRawValue("dn"));
        eventName = data.getRawValue("appEvent");
        Log.i("GZB","v1的值为。。。。" + data.getRawValue("v1"));
        if (TextUtils.isEmpty(data.getRawValue("v1"))) {
            TextView innerCount = (TextView) rowView.findViewById(R.id.inner_count);
            innerCount.setVisibility(View.GONE);
        } else {
            TextView innerCount = (TextView) rowView.findViewById(R.id.inner_count);
            Log.i("GZB", "绑定v1的值为。。。。" + data.getRawValue("v1"));
            innerCount.setText(data.getRawValue("v1"));
            innerCount.setTextColor(Color.RED);
            innerCount.setVisibility(View.VISIBLE);
        }
        eventUrl = data.getRawValue("eventUrl");
        // A non-empty "appEvent" is needed both for tap handling and for the header image. A row
        // without it ignores taps and loads no image, even when "iurl" is present.
        if (!"".equals(eventName) && eventName != null) {
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, eventName, eventUrl);
                    }
                }
            });
            String iurl = data.getRawValue("iurl");
            if (!TextUtils.isEmpty(iurl)) {
                // RGB_565 uses half the memory of ARGB_8888 and drops alpha. fit with centerCrop
                // scales the image to fill the ImageView's measured bounds.
                Picasso.with(App.getContext()).load(iurl)
                        .config(Bitmap.Config.RGB_565).fit().centerCrop().into(headerImage);
            }
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        public void onItemClick(View view, String eventName, String eventUrl);
    }

    private void afterBuild() {
        rowView = LayoutInflater.from(context).inflate(
                R.layout.mo_item_mine, null);
        rowView.setBackgroundColor(Color.WHITE);
        // Attached before binding, so the row holds exactly this one inflated child after the
        // constructor's removeAllViews.
        addView(rowView);
        bindView(rowView, data);
    }


    // =========重载事件================
    @Override
    public void refresh() {

    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
