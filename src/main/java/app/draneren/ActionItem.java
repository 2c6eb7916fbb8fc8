/*
 * Describes one entry of an action menu: an action id, a label, an optional icon and a text colour
 * kept in the tag field. The two static factories turn a numeric code into a ready entry.
 * createItem picks the label, a resource icon and a colour for codes 1 to 42, and createDeleteItem
 * builds a text-only entry. Both return null for codes they do not know. The nested listener
 * interfaces are callback types for code that shows these entries; this class never calls them.
 */
package app.draneren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.cyrotor.cces.R;

/**
 * Action item, displayed as menu with icon and text.
 */
public class ActionItem {
	/**
	 * A callback with no arguments. Nothing in this class stores or invokes it, so the code that
	 * displays the items decides when onAction fires.
	 */
	public interface ActionListener {
		void onAction();

	}

	/**
	 * A callback that receives an int. No code here calls it, so the meaning of index is set by
	 * whoever invokes it.
	 */
	public interface IndexListener {
		void onSelected(int index);
	}

	/**
	 * Text colour as a packed ARGB int. It stays 0, which is Color.TRANSPARENT, when setTag is
	 * never called, as with items from createDeleteItem or from the plain constructors.
	 */
	private int tag;
	/**
	 * Every constructor path ends in the three-argument constructor, which overwrites this field.
	 * In effect, -1 comes from the no-argument constructor passing it on.
	 */
	private int actionId = -1;
	private int mode;
	/**
	 * Colour constants used as tags. In createItem, codes 11, 16 and 18 get green, codes 12, 13,
	 * 17 and 19 get red, and all others get black. The hex strings carry no alpha part, so
	 * parseColor returns fully opaque values.
	 */
	public static final int COLOR_BLACK = Color.parseColor("#000000");
	public static final int COLOR_GREEN = Color.parseColor("#318b05");
	public static final int COLOR_RED = Color.parseColor("#6d0303");
	/**
	 * Only deleteMode 1 yields an item, and it is text-only with no icon and a tag left at 0. Any
	 * other mode returns null, so callers must check before adding the result to a menu. For
	 * example, createDeleteItem(1, 7) gives actionId 7, and getIcon() returns null.
	 */
	public static final ActionItem createDeleteItem(int deleteMode,
			int actionID) {
		ActionItem item;
		switch (deleteMode) {
		case 1:
			item = new ActionItem(actionID, "删    除");
			break;
		default:
			item = null;
			break;
		}
		return item;
	}
	/**
	 * Maps a fixed code to a label, an icon loaded from app resources through ctx, and a colour
	 * tag. actionID is stored unchanged so the caller can tell which entry fired. Several codes
	 * share an icon and differ only in label or colour: 2 and 14, 4 and 15, 16 and 18, 21 and 38,
	 * and 17, 19 and 22. For example, createItem(ctx, 11, 3) gives label 确认, the ok icon, tag
	 * COLOR_GREEN and actionId 3.
	 */
	public static final ActionItem createItem(Context ctx, int item, int actionID) {
		ActionItem actionItem;
		switch (item) {
		case 1:
			// ctx is dereferenced only in the numbered cases. An unknown code therefore returns
			// null without touching ctx, but every known code needs a non-null context whose
			// resources contain these drawables.
			actionItem = new ActionItem(actionID, "电话", ctx.getResources()
					.getDrawable(R.drawable.action3d_btn_telephone));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 2:
			actionItem = new ActionItem(actionID, "短信",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_sms));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 3:
			actionItem = new ActionItem(actionID, "分配",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_fenpei));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 4:
			actionItem = new ActionItem(actionID, "跟进",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_genjin));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 5:
			actionItem = new ActionItem(actionID, "拉入",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_lairu));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 6:
			actionItem = new ActionItem(actionID, "转移",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_zhuanyi));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 7:
			actionItem = new ActionItem(actionID, "预约",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_yuyue));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 8:
			actionItem = new ActionItem(actionID, "转介",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_zhuanjie));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 9:
			actionItem = new ActionItem(actionID, "资料完善",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_wanshan));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 10:
			actionItem = new ActionItem(actionID, "转到访",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_zhuanlaifang));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 11:
			actionItem = new ActionItem(actionID, "确认",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_ok));
			actionItem.setTag(COLOR_GREEN);
			break;
		case 12:
			actionItem = new ActionItem(actionID, "拒绝",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_jujue));
			actionItem.setTag(COLOR_RED);
			break;
		case 13:
			actionItem = new ActionItem(actionID, "取消",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_cancel));
			actionItem.setTag(COLOR_RED);
			break;
		case 14:
			actionItem = new ActionItem(actionID, "群发短信",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_sms));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 15:
			actionItem = new ActionItem(actionID, "新增任务",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_genjin));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 16:
			actionItem = new ActionItem(actionID, "完成",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_wancheng_2));
			actionItem.setTag(COLOR_GREEN);
			break;
		case 17:
			actionItem = new ActionItem(actionID, "取消",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_quxiao_2));
			actionItem.setTag(COLOR_RED);
			break;
		case 18:
			actionItem = new ActionItem(actionID, "开放",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_wancheng_2));
			actionItem.setTag(COLOR_GREEN);
			break;
		case 19:
			actionItem = new ActionItem(actionID, "禁用",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_quxiao_2));
			actionItem.setTag(COLOR_RED);
			break;
		case 20:
			actionItem = new ActionItem(actionID, "成交明细",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_contract_detail));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 21:
			actionItem = new ActionItem(actionID, "修改",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_edit));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 22:
			actionItem = new ActionItem(actionID, "删除",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_quxiao_2));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 23:
			actionItem = new ActionItem(actionID, "报备接收",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_baobei));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 24:
			actionItem = new ActionItem(actionID, "保存",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_save));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 25:
			actionItem = new ActionItem(actionID, "审核",
					ctx.getResources().getDrawable(R.drawable.btn_imgbtn_audit));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 26:
			actionItem = new ActionItem(actionID, "反审核",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_anti_audit));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 27:
			actionItem = new ActionItem(actionID, "退回已修改",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_return_modify));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 28:
			actionItem = new ActionItem(actionID, "变更",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_adjust));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 29:
			actionItem = new ActionItem(actionID, "设置VIP",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_vip_set));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 30:
			actionItem = new ActionItem(actionID, "取消VIP",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_vip_remove));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 31:
			actionItem = new ActionItem(actionID, "举报",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_inform));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 32:
			actionItem = new ActionItem(actionID, "退回",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_to_fall_back));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 33:
			actionItem = new ActionItem(actionID, "新增合同",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_to_add_paper));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 34:
			actionItem = new ActionItem(actionID, "编辑合同",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_to_edit_paper));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 35:
			actionItem = new ActionItem(actionID, "编辑放款",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_to_edit_loan_rates));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 36:
			actionItem = new ActionItem(actionID, "刷新",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_refresh_green));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 37:
			actionItem = new ActionItem(actionID, "客户详情",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_customer_info));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 38:
			actionItem = new ActionItem(actionID, "修改号码",
					ctx.getResources().getDrawable(R.drawable.action3d_btn_edit));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 39:
			actionItem = new ActionItem(actionID, "合同确认",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_confirm));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 40:
			actionItem = new ActionItem(actionID, "合同反确认",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_anti_confirm));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 41:
			actionItem = new ActionItem(actionID, "网签",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_online_record));
			actionItem.setTag(COLOR_BLACK);
			break;
		case 42:
			actionItem = new ActionItem(actionID, "反网签",
					ctx.getResources().getDrawable(R.drawable.bg_imgbtn_offline_record));
			actionItem.setTag(COLOR_BLACK);
			break;
		default:
			// Reached for any code outside 1 to 42, including 0 and negatives. The null result is
			// how the caller learns the code is unknown.
			actionItem = null;
		}
		return actionItem;
	}

	/**
	 * May be null: the no-argument constructor leaves it unset.
	 */
	private String label;

	/**
	 * May be null: the no-argument and two-argument constructors both leave it unset.
	 */
	private Drawable icon;

	/**
	 * Chains through to the three-argument constructor, giving an item with id -1, no label, no
	 * icon and tag 0.
	 */
	public ActionItem() {
		this(-1, null);
	}

	/**
	 * Constructor
	 *
	 * @param actionId
	 *            Action id
	 * @param label
	 *            Action item label
	 */
	public ActionItem(int actionId, String label) {
		// Text-only item: delegates with a null icon.
		this(actionId, label, null);
	}

	/**
	 * Constructor
	 *
	 * @param actionId
	 *            Action id
	 * @param label
	 *            Action item label
	 * @param icon
	 *            Action item icon
	 */
	public ActionItem(int actionId, String label, Drawable icon) {
		// All constructors end here. tag and mode are not touched, so they keep their default 0
		// until set.
		this.label = label;
		this.icon = icon;
		this.actionId = actionId;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Set tag (the text colour of this item)
	 *
	 * @param tag
	 *            colour value
	 * @return this item
	 */
	public ActionItem setTag(int tag) {
		// Returning this lets a call be chained onto construction, for example new ActionItem(1,
		// label, icon).setTag(COLOR_RED).
		this.tag = tag;
		return this;
	}

	/**
	 * Get tag
	 *
	 * @return colour value
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Get label of this action item.
	 *
	 * @return Action item label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Get icon of this action item.
	 *
	 * @return Action item icon
	 */
	public Drawable getIcon() {
		return this.icon;
	}

	/**
	 * Get the action id of this item
	 *
	 * @return Action Id
	 */
	public int getActionId() {
		// Returns -1 for items built with the no-argument constructor. Otherwise it returns
		// whatever the factory or constructor was given. Duplicates are allowed, since nothing
		// here checks for uniqueness.
		return actionId;
	}

	
}
