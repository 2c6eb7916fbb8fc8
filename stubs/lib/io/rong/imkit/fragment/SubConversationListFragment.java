/*
 * Stand-in for RongCloud IMKit's io.rong.imkit.fragment.SubConversationListFragment (no registry
 * serves IMKit): lists the in-memory conversations of the type named by the activity's
 * rong://.../subconversationlist?type=.. URI, refreshes when messages change, and opens a
 * conversation when its row is tapped.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.SubConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class SubConversationListFragment extends Fragment implements RongIMClient.MessageObserver {
    private ListView listView;
    private SubConversationListAdapter adapter;
    private Conversation.ConversationType type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Uri uri = getActivity() == null || getActivity().getIntent() == null ? null : getActivity().getIntent().getData();
        String typeName = uri == null ? null : uri.getQueryParameter("type");
        type = typeName == null ? null : Conversation.ConversationType.fromName(typeName);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                UIConversation item = (UIConversation) parent.getItemAtPosition(position);
                RongIM.getInstance().startConversation(v.getContext(), item.getConversationType(),
                        item.getConversationTargetId(), item.getUIConversationTitle());
            }
        });
        setAdapter(new SubConversationListAdapter(getActivity()));
        RongIMClient.addMessageObserver(this);
    }

    public void setAdapter(SubConversationListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        refresh();
    }

    private void refresh() {
        if (adapter == null) {
            return;
        }
        List<Conversation> conversations = type == null
                ? RongIMClient.getInstance().getConversationList()
                : RongIMClient.getInstance().getConversationList(type);
        List<UIConversation> items = new ArrayList<>();
        for (Conversation c : conversations) {
            items.add(UIConversation.obtain(c));
        }
        adapter.setItems(items);
    }

    @Override
    public void onMessagesChanged(Conversation.ConversationType changedType, String targetId) {
        refresh();
    }

    @Override
    public void onDestroyView() {
        RongIMClient.removeMessageObserver(this);
        super.onDestroyView();
    }
}
