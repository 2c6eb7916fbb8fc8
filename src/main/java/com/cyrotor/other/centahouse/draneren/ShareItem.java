/*
 * Value holder for one share target: an action id, a label and an optional icon. fromType builds
 * the two known targets from a type code with labels and drawables from the app's resources, and
 * returns null for any other code.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cyrotor.cces.R;

public class ShareItem {
  public interface OnSelectListener {
    void onSelected(int position);
  }


  private int type;
  private String label;
  private Drawable icon;
  /**
   * -1 means no action; the no-argument constructor keeps it.
   */
  private int actionId = -1;


  public ShareItem() {
    this(-1, null, null);
  }

  public ShareItem(int actionId, String label) {
    this(actionId, label, null);
  }

  public ShareItem(int actionId, String label, Drawable icon) {
    this.label = label;
    this.icon = icon;
    this.actionId = actionId;
  }

  /**
   * Only 1000 and 1001 give an item; any other type returns null, which callers must handle.
   */
  public static ShareItem fromType(Context context, int type, int actionId) {
    switch (type) {
      case 1000:
        return new ShareItem(actionId, "微信", context.getResources().getDrawable(R.drawable.action_weixin));
      case 1001:
        return new ShareItem(actionId, "朋友圈", context.getResources().getDrawable(R.drawable.action_friends));
      default:
        break;
    }
    return null;
  }

  public int getType() {
    return type;
  }

  public String getLabel() {
    return label;
  }

  public Drawable getIcon() {
    return icon;
  }

  public int getActionId() {
    return actionId;
  }
}
