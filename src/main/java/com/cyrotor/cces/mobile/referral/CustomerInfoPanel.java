/*
 * Wraps an inflated customer summary view that is added to a given parent and filled in by the
 * caller with name, phone, purchase wishes, a seal image and an optional click action. The panel
 * starts invisible and is revealed by the first refresh call, so callers fill it before
 * refreshing.
 */
package com.cyrotor.cces.mobile.referral;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class CustomerInfoPanel {
    private View infoView;
    private LinearLayout parent;

    public CustomerInfoPanel(LayoutInflater inflater, LinearLayout parent) {
        this.parent = parent;
        infoView = inflater.inflate(R.layout.main_customer_referral_detail_baseinfo, null);
        this.parent.addView(infoView);
        // INVISIBLE keeps the panel's space in the parent while hiding its content until refresh.
        infoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes budget, house type and area into the inner_text view of the second, third and fourth
     * rows, in that order.
     */
    private void setSummary(String budget, String house, String area) {
        TextView[] tvs = {
                infoView.findViewById(R.id.inner_layout_2).findViewById(R.id.inner_text),
                infoView.findViewById(R.id.inner_layout_3).findViewById(R.id.inner_text),
                infoView.findViewById(R.id.inner_layout_4).findViewById(R.id.inner_text)
        };

        tvs[0].setText(budget);
        tvs[1].setText(house);
        tvs[2].setText(area);
    }

    public View getSealView() {
        return infoView.findViewById(R.id.inner_layout_seal);
    }

    public void bindBuyInfo(DataNode data) {
        // The presence of BuyAreaText alone picks the Text keys for all three values; a record
        // holding only BuyBudgetName, BuyUnitsName and BuyAreaName takes the else branch and shows
        // the Name values.
        if (data.containsKey("BuyAreaText")) {
            setSummary(data.getRawValue("BuyBudgetText"),
                    data.getRawValue("BuyUnitsText"),
                    data.getRawValue("BuyAreaText"));
        } else {
            setSummary(data.getRawValue("BuyBudgetName"),
                    data.getRawValue("BuyUnitsName"),
                    data.getRawValue("BuyAreaName"));
        }
    }


    public void setNameAndPhone(String name, String phone) {
        TextView tv = infoView.findViewById(R.id.inner_layout).findViewById(R.id.inner_text);
        tv.setText(name);
        tv = infoView.findViewById(R.id.inner_layout_1).findViewById(R.id.inner_text);
        tv.setText(phone);
    }

    /**
     * When hidden the seal is GONE, so it takes no space; the image resource is only set in the
     * visible case.
     */
    public void setSealImage(boolean visible, int imgResId) {
        if (visible) {
            ImageView view = infoView.findViewById(R.id.inner_img_seal);
            view.setImageResource(imgResId);
            infoView.findViewById(R.id.inner_img_seal).setVisibility(View.VISIBLE);
        } else {
            infoView.findViewById(R.id.inner_img_seal).setVisibility(View.GONE);
        }
    }

    public void setArrowAction(boolean arrowVisible, View.OnClickListener listener) {
        infoView.findViewById(R.id.inner_arrow).setVisibility(arrowVisible ? View.VISIBLE : View.GONE);
        // The listener is attached to the whole panel, not just the arrow, so a tap anywhere on it
        // triggers the action.
        infoView.setOnClickListener(listener);
    }


    public void refresh() {
        // isShown is false while the panel or any ancestor is not visible; in that case the panel
        // is made visible, otherwise it is only redrawn.
        if (infoView.isShown()) {
            infoView.postInvalidate();
        } else {
            infoView.setVisibility(View.VISIBLE);
        }
    }
}
