/*
 * Lets the user write a comment and, on send, attaches it to the shared item parameters before
 * going back. The fragment builds a single input field under a titled bar, where the right title
 * button submits and the left one leaves. While the fragment is active, the typed text is saved
 * into the bundle under "__Data" when it stops, and written back into the field when the activity
 * is recreated, so a draft survives a stop. Leaving through back() clears the active flag first,
 * which keeps that save from running on the way out.
 */
package com.cyrotor.other.attention;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.form.BaseFragment;

/**
 *房源关注-评论
 */
public class CommentPostFragment extends BaseFragment
{
    /**
     * Only the base item parameters are stored in the holder; submitComment later adds the comment
     * to that same parameter node.
     */
    public static final ObjectCache.DataHolder newInstance(DataNode params)
    {
        ObjectCache.DataHolder h = new ObjectCache.DataHolder();
        setBaseItemParam(h, params);
        return h;
    }

    private LinearLayout ctr;
    private EditText contentInput;
    /**
     * True from activity creation until back(); onStop saves the draft only while it is set.
     */
    private boolean isActive;

    @Override
    public void back()
    {
        // Cleared before super.back() so the stop that follows leaving does not store a draft.
        isActive = false;
        super.back();
    }

    private void setupView()
    {
        setTitle("发表评论");
        setTitleLeftBtn("返回");
        setTitleRightBtn("发送");
        ctr = addLinearLayoutParent();

        contentInput = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViewUtils.dpToPx(15.0F);
        lp.leftMargin = ViewUtils.dpToPx(8.0F);
        lp.rightMargin = ViewUtils.dpToPx(8.0F);
        contentInput.requestFocus();
        contentInput.setBackgroundResource(R.drawable.bg_input_bar);
        ctr.addView(contentInput,lp);
        addEditListItem(contentInput);
    }

    private void submitComment()
    {
        String content = contentInput.getText().toString().trim();
        // Whitespace-only input such as "   " trims to length 0 and sends nothing, yet the screen
        // still closes.
        if(content.length() >0) {
            DataNode dataNode = new DataNode();
            dataNode.putValue("Content",content);
            DataNode params = getBaseItemParam();
            // The comment reaches the caller as a "Message" child, holding "Content", on the base
            // parameter node.
            params.putChild("Message", dataNode);
        }
        back();
    }

    @Override
    public void onActivityCreated(int enter_none, Bundle savedInstanceState)
    {
        super.onActivityCreated(enter_none, savedInstanceState);
        if(ifCreateView())
        {
            setupView();
        }
        isActive = true;
        // A draft saved by onStop, if present, refills the field.
        DataNode restoredData = bundle.getItem("__Data");
        if(restoredData != null)
        {
            contentInput.setText(restoredData.getRawValue("Content"));
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch(id)
        {
            case R.id.titlebar_btn_other:
                submitComment();
                break;
            case R.id.titlebar_btn_left:
                back();
                break;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        if (isActive)
        {
            DataNode data = new DataNode();
            bundle.putData("__Data", data);
            data.putValue("Content",contentInput.getText().toString());
        }
        super.onStop();

    }
}
