/*
 * Builds a chat-style input bar in code, with a face button, a text field and a send button, and a
 * hidden grid of faces below the bar. Clicks on all three bar views go to onClick. It switches
 * between the face grid and the soft keyboard, hides the grid when the field is tapped, or passes
 * the trimmed text to the listener. A tap on a grid cell inserts the matching code at the cursor.
 * Sent text leaves the view only through the listener given to setOnMyListener, and the field is
 * emptied only when the caller calls clearInput.
 */
package com.cyrotor.view.face;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * 带表情面板的输入条：输入框、表情按钮、发送按钮，表情面板在输入条下方。
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public interface FaceInputListener {
        void onSend(String content);
    }

    private EditText sendMessageView;
    private Button faceButton;
    private Button sendButton;
    private GridView faceView;
    private FaceInputListener listener;
    /**
     * Grid positions index this list, so the grid's labels (the map's values) line up with the
     * inserted codes (its keys) only while keySet and values iterate the map in the same order.
     */
    private final ArrayList<String> faceCodes = new ArrayList<String>(FaceParser.FACES.keySet());

    /**
     * The params are LinearLayout params, so the bar expects a LinearLayout parent; it takes the
     * parent's full width and wraps its own height.
     */
    public static FaceRelativeLayout create(LayoutInflater inflater) {
        FaceRelativeLayout layout = new FaceRelativeLayout(inflater.getContext());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public FaceRelativeLayout(Context context) {
        this(context, null);
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.parseColor("#f2f2f2"));
        int pad = dp(6);

        LinearLayout bar = new LinearLayout(context);
        // The bar needs an id so the grid's BELOW rule can anchor to it; without one the grid
        // would be drawn over the bar.
        bar.setId(View.generateViewId());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(pad, pad, pad, pad);

        faceButton = new Button(context);
        faceButton.setText("表情");
        faceButton.setOnClickListener(this);
        bar.addView(faceButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        sendMessageView = new EditText(context);
        sendMessageView.setOnClickListener(this);
        // Zero width with weight 1 lets the field take all the width left between the two buttons.
        bar.addView(sendMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        sendButton = new Button(context);
        sendButton.setText("发送");
        sendButton.setOnClickListener(this);
        bar.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        faceView = new GridView(context);
        faceView.setNumColumns(8);
        // Each cell shows one of the map's values; the cell's position is later used to pick the
        // code from faceCodes.
        faceView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>(FaceParser.FACES.values())));
        faceView.setOnItemClickListener(this);
        // The grid starts hidden and keeps a fixed height of 180dp once shown.
        faceView.setVisibility(GONE);
        LayoutParams faceParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180));
        faceParams.addRule(BELOW, bar.getId());
        addView(faceView, faceParams);
    }

    /**
     * Converts dip to pixels with the display density and truncates the result; at density 1.5,
     * dp(6) is 9.0 and gives 9, and at 2.0 it gives 12.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnMyListener(FaceInputListener listener) {
        this.listener = listener;
    }

    public EditText getSendMessageView() {
        return sendMessageView;
    }

    public void setHint(String hint) {
        sendMessageView.setHint(hint);
    }

    public void clearInput() {
        sendMessageView.setText("");
    }

    /** Focuses the input and shows the soft keyboard. */
    public void requestInput() {
        // Hiding the grid first keeps the grid and the keyboard from showing at the same time.
        hideFaceView();
        sendMessageView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(sendMessageView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public boolean isFaceViewShown() {
        return faceView.getVisibility() == VISIBLE;
    }

    public void hideFaceView() {
        faceView.setVisibility(GONE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(sendMessageView.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == faceButton) {
            // The face button toggles: with the grid open it goes back to the keyboard, otherwise
            // it hides the keyboard and then shows the grid.
            if (isFaceViewShown()) {
                requestInput();
            } else {
                hideKeyboard();
                faceView.setVisibility(VISIBLE);
            }
        } else if (v == sendMessageView) {
            hideFaceView();
        } else if (v == sendButton) {
            // The text is trimmed, so a field of only spaces sends nothing; the field is left as
            // it is after a send.
            String content = sendMessageView.getText().toString().trim();
            if (content.length() > 0 && listener != null) {
                listener.onSend(content);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getSelectionStart gives -1 when the field has no cursor, and the clamp then inserts at
        // 0; any selected text is kept, and the code goes in before it.
        int start = Math.max(sendMessageView.getSelectionStart(), 0);
        sendMessageView.getText().insert(start, faceCodes.get(position));
    }
}
