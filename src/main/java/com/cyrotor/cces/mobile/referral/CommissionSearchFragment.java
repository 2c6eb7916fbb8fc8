/*
 * Lets the user edit one search value, kept under "SearchItemValue" in the "_Data" child of the
 * bundle backup, through an input that sits inside the title bar. onActivityCreated fetches that
 * node before initViews runs, because initViews prefills the input from it. Confirm saves the
 * trimmed text, sets the cache status to "1" and goes back, while the back button leaves without
 * saving. The clear button is visible only while the input holds text.
 */
package com.cyrotor.cces.mobile.referral;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;

public class CommissionSearchFragment extends MobileBaseFragment {

    private TextView confirmButton;

    // 顶部工具栏按钮
    private View clearButton, backButton;
    private EditText searchInput;

    /**
     * Set in onActivityCreated; initViews and the confirm branch of onClick both dereference it,
     * so the "_Data" child must exist before either runs.
     */
    private DataNode commissionItem;

    private void initViews() {

        View titleBar = findViewById(R.id.titlebar_layout);

        backButton = titleBar.findViewById(R.id.titlebar_back);
        backButton.setOnClickListener(this);

        confirmButton = (TextView) titleBar.findViewById(R.id.titlebar_right);
        confirmButton.setOnClickListener(this);

        searchInput = (EditText) titleBar.findViewById(R.id.titlebar_title);
        clearButton = titleBar.findViewById(R.id.titlebar_clear);

        searchInput.setText(commissionItem.getRawValue("SearchItemValue"));
        searchInput.setHint("请输入成交编号");

        // Needed because the watcher is attached only after setText, so the prefilled text never
        // reaches it; a saved "A123" shows the clear button at once.
        if (searchInput.length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }

        searchInput.addTextChangedListener(this.createTextWatcher());
        clearButton.setOnClickListener(this);
    }

    private TextWatcher createTextWatcher() {
        return new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the button on empty text and shows it again once text returns; the isShown
                // check skips the call when it is already visible.
                if (s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else if (!clearButton.isShown()) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        };
    }

    @Override
    public void onActivityCreated(int containerId, Bundle extras) {
        super.onActivityCreated(containerId, extras);
        commissionItem = bundle.getBackup().getChild("_Data");

        if (ifCreateView()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            // Emptying the text fires the watcher, which hides the clear button.
            searchInput.setText("");
        } else if (v == backButton) {
            back();
        } else if (v == confirmButton) {
            // e.g. " 123 " is stored as "123"; only this branch writes the value and the cache
            // status, so backing out keeps the old value.
            commissionItem.putValue("SearchItemValue", searchInput.getText().toString().trim());
            setCanCacheStatus("1");
            back();
        }
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.commission_list_search, null);
    }

}
