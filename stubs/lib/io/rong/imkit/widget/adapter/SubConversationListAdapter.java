/*
 * Stand-in for RongCloud IMKit's io.rong.imkit.widget.adapter.SubConversationListAdapter (no
 * registry serves IMKit): the rows of a list of conversations of one type, each with its title,
 * its latest message, time and unread count.
 */
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.utils.TimeUtils;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

public class SubConversationListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UIConversation> items = new ArrayList<>();

    public SubConversationListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(Collection<UIConversation> conversations) {
        items.clear();
        if (conversations != null) {
            items.addAll(conversations);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(context, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    protected View newView(Context context, int position, ViewGroup group) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView content = new TextView(context);
        content.setSingleLine(true);
        row.addView(title);
        row.addView(content);
        row.setTag(new TextView[]{title, content});
        return row;
    }

    protected void bindView(View view, int position, UIConversation data) {
        TextView[] views = (TextView[]) view.getTag();
        String title = data.getUIConversationTitle();
        if (data.getUnReadMessageCount() > 0) {
            title = title + " (" + data.getUnReadMessageCount() + ")";
        }
        views[0].setText(title);
        MessageContent content = data.getMessageContent();
        // Only a TextMessage shows its text here and any other latest content shows as empty,
        // whereas IMKit shows a summary taken from the message type's provider.
        String text = content instanceof TextMessage ? ((TextMessage) content).getContent() : "";
        views[1].setText(data.getUIConversationTime() > 0
                ? TimeUtils.formatTime(data.getUIConversationTime()) + "  " + text : text);
    }
}
