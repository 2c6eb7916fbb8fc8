/*
 * Renders CentahouseRichContentMessage items in the Rong IM conversation list; the ProviderTag
 * annotation binds this provider to that content class. newView inflates the bubble layout and
 * caches its child views in a ViewHolder stored as the view's tag. bindView casts the content and
 * fillView shows the estate name, address, price and image, choosing a left or right bubble by
 * message direction. A tap opens an estate detail screen that depends on App.inBagencyApp, and a
 * long press offers delete and, when allowed, recall. The list summary for these messages is null.
 */
package com.cyrotor.cces.mobile.rongim;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagency.fragment.MainActForSecond;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

import io.rong.common.RLog;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

@ProviderTag(messageContent = CentahouseRichContentMessage.class)
public class RichContentMessageItemProvider extends IContainerItemProvider.MessageProvider {
	
	/**
	 * Always returns null, so getContentSummary yields no summary text for this message type.
	 */
	public Spannable buildSummary(CentahouseRichContentMessage message) {

		return null;
	}

	/**
	 * Created once per row in newView and read back from the view's tag in fillView, so child
	 * lookups are not repeated on every bind.
	 */
	class ViewHolder {
		TextView content;
		TextView title;
		AsyncImageView image;
		TextView  subTitle;
		RelativeLayout layout;
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		View view = LayoutInflater.from(context).inflate(R.layout.rc_item_custom_rich_content_message, null);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) view.findViewById(R.id.rc_title);
		holder.content = (TextView) view.findViewById(R.id.rc_content);
		holder.image = (AsyncImageView) view.findViewById(R.id.rc_img);
		holder.subTitle = (TextView)view.findViewById(R.id.rc_sub_title);
		holder.layout = (RelativeLayout) view.findViewById(R.id.rc_layout);

		view.setTag(holder);
		return view;
	}

	public void fillView(View view, int position, CentahouseRichContentMessage centahouseRichContentMessage, UIMessage uiMessage) {
		// The view must come from newView, because the tag is expected to be a ViewHolder.
		final ViewHolder holder = (ViewHolder) view.getTag();
		String title = centahouseRichContentMessage.getEstateName();
		holder.title.setText(title);
		holder.subTitle.setText(centahouseRichContentMessage.getEstateAddress());
		// The content line shows the estate price.
		holder.content.setText(centahouseRichContentMessage.getEstateAprice());

		// When the image path is null the previous image on a recycled view is cleared.
		if (centahouseRichContentMessage.getImagPath() != null)
			holder.image.setResource(centahouseRichContentMessage.getImagPath(),0);
		else
			holder.image.setImageDrawable(null);

			// This runs whether or not there is an image path; only the image lines above are
			// guarded by the if.
			if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
				holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_no_right);
			} else {
				holder.layout.setBackgroundResource(R.drawable.rc_ic_bubble_no_left);
			}
	}


	@Override
	public void bindView(View view, int position, MessageContent messageContent, UIMessage uiMessage) {
		// The cast relies on the ProviderTag routing only CentahouseRichContentMessage content to
		// this provider.
		CentahouseRichContentMessage richContentMessage = (CentahouseRichContentMessage) messageContent;
		fillView(view, position, richContentMessage, uiMessage);
	}

	@Override
	public Spannable getContentSummary(MessageContent messageContent) {
		return buildSummary((CentahouseRichContentMessage) messageContent);
	}

	@Override
	public void onItemClick(final View view, int position, MessageContent messageContent, UIMessage uiMessage) {
		openEstateDetail(view, position, (CentahouseRichContentMessage) messageContent, uiMessage);
	}

	@Override
	public void onItemLongClick(final View view, int position, MessageContent messageContent, final UIMessage uiMessage) {
		showMessageMenu(view, position, (CentahouseRichContentMessage) messageContent, uiMessage);
	}

	public void openEstateDetail(View view,int position,CentahouseRichContentMessage centahouseRichContentMessage,UIMessage uiMessage) {
        // A special user sent to the bagency app at login goes to the bagency screen with a
        // DataNode; otherwise the cces screen is started with a DataNode, under a different type key.
        if(App.inBagencyApp){
        	// Both branches pass only the estate ID; they differ in the screen started and its
        	// type key.
        	DataNode dataRecord = new DataNode();
        	dataRecord.putValue("EstateID", centahouseRichContentMessage.getEstateID());
        	MainActForSecond.start(view.getContext(), "type_message_estate", dataRecord );
        }
        else{
        	DataNode dataNode = new DataNode();
        	dataNode.putValue("EstateID", centahouseRichContentMessage.getEstateID());
        	com.cyrotor.cces.mobile.MainActForSecond.startWithRecord(view.getContext(), "message_estate", dataNode);
        }
	}

	public void showMessageMenu(final View view, int position, CentahouseRichContentMessage centahouseRichContentMessage, final UIMessage uiMessage) {
        // Recall stays off, with an interval of -1, unless both config resources are found.
        boolean enableRecall = false;
        int recallTime = -1;
        long deltaTime = RongIM.getInstance().getDeltaTime();
        // The local clock is corrected by the server time delta so it can be compared with the
        // message's sent time.
        long normalTime = System.currentTimeMillis() - deltaTime;

        // A message that is still sending or failed to send never offers recall.
        boolean isShowRecallMenu = !uiMessage.getSentStatus().equals(Message.SentStatus.SENDING) && !uiMessage.getSentStatus().equals(Message.SentStatus.FAILED);
        try {
            enableRecall = RongContext.getInstance().getResources().getBoolean(R.bool.rc_enable_message_recall);

            recallTime = RongContext.getInstance().getResources().getInteger(R.integer.rc_message_recall_interval);
        } catch (Resources.NotFoundException e) {
            RLog.e("RichContentMessageItemProvider", "rc_message_recall_interval not configure in rc_config.xml");
            e.printStackTrace();
        }

        String[] items;
        // Recall needs the elapsed time within the configured interval: with 120 s, a message sent
        // 90 s ago passes because 90000 ≤ 120000. If only the interval is missing, the limit is
        // -1000 ms and no elapsed time passes. The message must also be the current user's own and
        // not in a service, system or chatroom conversation.
        if (isShowRecallMenu && enableRecall && (normalTime - uiMessage.getSentTime() <= recallTime * 1000) && uiMessage.getSenderUserId().equals(RongIM.getInstance().getCurrentUserId()) && !uiMessage.getConversationType().equals(Conversation.ConversationType.CUSTOMER_SERVICE) && !uiMessage.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) && !uiMessage.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE) && !uiMessage.getConversationType().equals(Conversation.ConversationType.SYSTEM) && !uiMessage.getConversationType().equals(Conversation.ConversationType.CHATROOM)) {
            items = new String[]{view.getContext().getResources().getString(R.string.rc_dialog_item_message_delete),
                    view.getContext().getResources().getString(R.string.rc_dialog_item_message_recall)};
        } else {
            items = new String[]{view.getContext().getResources().getString(R.string.rc_dialog_item_message_delete)};
        }
        // Index 0 is always delete; index 1 exists only in the two-item menu and means recall.
        OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            public void onOptionsItemClicked(int which) {
                if (which == 0) {
                    RongIM.getInstance().deleteMessages(new int[]{uiMessage.getMessageId()}, null);
                } else if (which == 1) {
                    // The push text for the recall comes from getPushContent, which is inherited
                    // from MessageProvider.
                    RongIM.getInstance().recallMessage(uiMessage.getMessage(), getPushContent(view.getContext(), uiMessage));
                }
            }
        }).show();

	}

}
