/*
 * Builds one form row: a vertical LinearLayout whose child, contentLayout, holds an optional title
 * and whatever widgets a subclass adds. Each row is bound to one DataNode. Its listeners write
 * user input into that record's keys (v1, v2, mf), then report to the owning FormAdapter in host,
 * which tracks currentRecord, decides whether a record is enabled and refreshes other rows. The
 * constructor runs a build method before any subclass code adds content, so contentLayout exists
 * by then. Date, date-time and search popups open from click listeners that read the record back
 * from the clicked view's tag.
 */
package com.cyrotor.bagency.form;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePopupWindow;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.popup.PullUpSearchMenu;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.DateUtil;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.Date;

public abstract class FormRow extends LinearLayout {

	protected static final int textAppearance = ColorPalette.ICE;

	/**
	 * The view's tag must be a DataNode and the view an EditText, or the casts throw; the text
	 * is saved to v1 on both focus gain and loss.
	 */
	protected static final View.OnFocusChangeListener focusTagListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean flag) {
			EditText edit = (EditText) view;
			DataNode record = (DataNode) view.getTag();
			record.putValue("v1", edit.getText().toString());
		}
	};

	protected static final int rowBackground = ColorPalette.WARM_GREY;
	/**
	 * Index 0 is the title color when the record's mf flag is off, and is also used for
	 * separators; index 1 marks a row whose mf flag is on.
	 */
	protected static final int textColors[] = { ColorPalette.SILVER_LIGHT,
			ColorPalette.SALMON_RED_2 };

	protected static final int textColorDefault = ColorPalette.SILVER_LIGHT;
	public static int lineWidth = ScreenUtil.dpToPx(1);
	public static int spacing = ScreenUtil.dpToPx(8);
	/**
	 * Sizes are converted from dp once at class load; horizontal padding is twice the spacing, so
	 * with 8dp spacing rows get 16dp left and right padding.
	 */
	public static int horizontalPadding = spacing + spacing;
	public static int verticalPadding = spacing;
	public static int minRowHeight = ScreenUtil.dpToPx(40);
	protected static final LayoutParams titleParams = ScreenUtil.LayoutParamsHelper.linearParams(
			ScreenUtil.dpToPx(52), LayoutParams.WRAP_CONTENT);
	protected static final LayoutParams matchWrapParams = ScreenUtil.LayoutParamsHelper
			.linearWrapMatch();
	protected static final LayoutParams rowParams = ScreenUtil.LayoutParamsHelper.linearMatchWrap();
	protected static final LayoutParams weightedParams = ScreenUtil.LayoutParamsHelper
			.linearWrapWrap();
	protected static final LayoutParams weightParams = ScreenUtil.LayoutParamsHelper.linearWeighted(
			0, LayoutParams.WRAP_CONTENT, 1);
	protected static final LayoutParams dividerParams = ScreenUtil.LayoutParamsHelper.linearParams(
			LayoutParams.MATCH_PARENT, ScreenUtil.Dimens.dimenMedium);
	protected static final LayoutParams arrowParams = ScreenUtil.LayoutParamsHelper.linearParams(
			ScreenUtil.dpToPx(12), ScreenUtil.dpToPx(20));
	protected static final LayoutParams iconParams = ScreenUtil.LayoutParamsHelper.linearParams(
			ScreenUtil.dpToPx(20), ScreenUtil.dpToPx(20));

	static {
		// These LayoutParams objects are static and shared by every row, so the margins are set
		// once here, and any later change to them affects all rows.
		titleParams.rightMargin = spacing;
		arrowParams.leftMargin = spacing;
		iconParams.leftMargin = spacing;
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so either gives the fixed prompt; any other
	 * string is returned unchanged. The three methods below follow the same rule.
	 */
	public static final String orDefaultChoose(String str) {
		if (TextUtils.isEmpty(str))
			return "请选择";
		return str;
	}

	public static final String orDefaultDateTime(String str) {
		if (TextUtils.isEmpty(str))
			return "请选择日期与时间";
		return str;
	}

	public static final String orDefaultDate(String str) {
		if (TextUtils.isEmpty(str))
			return "请选择日期";
		return str;
	}

	public static final String orDefaultInput(String str) {
		if (TextUtils.isEmpty(str))
			return "请输入";
		return str;
	}

	public static final int ROW_TYPE = ColorPalette.GREY_SURFACE;

	/**
	 * Owning adapter: it supplies the context and receives currentRecord, value-change and
	 * visibility callbacks from every listener in this class.
	 */
	protected FormAdapter host;
	/**
	 * The TextView that most recently opened a date or date-time picker.
	 */
	protected View pickedView;
	protected TextView titleView;
	protected LinearLayout contentLayout;
	protected Context context;

	protected DataNode dataRecord;

	public FormRow(FormAdapter f, DataNode dr) {
		this(f, dr, true);
	}

	/**
	 * bl picks the titled layout (horizontal, padded) or the untitled one (vertical, no padding).
	 */
	public FormRow(FormAdapter f, DataNode dr, boolean bl) {
		super(f.context);
		host = f;
		context = f.context;
		dataRecord = dr;

		this.setOrientation(LinearLayout.VERTICAL);

		if (bl) {
			buildWithTitle();
		} else {
			buildWithoutTitle();
		}

		// This must come after the build call, because the build methods are what create
		// contentLayout.
		this.contentLayout.setBackgroundColor(Color.WHITE);
	}

	private void afterBuild() {
	}

	public abstract void refresh();

	/**
	 * The record goes into the image's tag and is read back on click. Every click sets
	 * host.currentRecord, but only an enabled record opens the search menu, paired with whatever
	 * record findDependency returns.
	 */
	protected void setImageClickListener(final ImageView img, boolean bl) {
		img.setTag(dataRecord);
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataNode dr = (DataNode) v.getTag();
				host.currentRecord = dr;
				if (host.isRecordEnabled(dr)) {
					DataNode dr2 = host.findDependency(dr);
					showDraneRen(dr, dr2);
				}
			}
		});
	}

	/**
	 * arrowParams carries the 8dp left margin set in the static block.
	 */
	protected void addArrowIcon(LinearLayout layout) {
		ImageView arrow = new ImageView(context);
		arrow.setImageResource(R.drawable.mo_arrow_to_for_rows2);
		layout.addView(arrow, arrowParams);
	}

	/**
	 * A click passes this row's record to host.onRecordSelected. If loading fails, the launcher
	 * icon is shown instead, and the view is visible in every path.
	 */
	protected void addImageView(LinearLayout layout, String path) {
		final ImageView img = new ImageView(context);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				host.onRecordSelected(dataRecord);
			}
		});
		host.loadImageWithCallback(img, path, new com.squareup.picasso.Callback() {

			@Override
			public void onSuccess() {
				img.setVisibility(VISIBLE);
			}

			@Override
			public void onError() {
				img.setImageResource(R.drawable.ic_launcher);

				img.setVisibility(VISIBLE);
			}
		});
		img.setVisibility(VISIBLE);
		layout.addView(img, iconParams);
	}

	/**
	 * The listener goes on contentLayout, not on tv, so the whole row is the target. A view holds
	 * one click listener, so this and setContentClickListener replace each other.
	 */
	protected void setTitleClickListener(View tv, boolean bl) {
		contentLayout.setTag(dataRecord);
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataNode dr = (DataNode) v.getTag();
				host.currentRecord = dr;
				if (host.isRecordEnabled(dr)) {
					DataNode dr2 = host.findDependency(dr);
					showDraneRen(dr, dr2);
				}
			}
		});
	}

	/**
	 * The keyboard is hidden first so the pull-up menu is not covered. host.host must be a
	 * BaseFragment or the cast throws, and the menu's callback is built by the host from the
	 * record and its dependency.
	 */
	public void showDraneRen(DataNode dr, DataNode dr2) {
		ContextUtils.hideSoftInput(context);
		PullUpSearchMenu searchBox = new PullUpSearchMenu(context, ((BaseFragment) host.host)
				.getDraneRenView(), host.createSearchCallback(dr, dr2));
		searchBox.show();
	}

	/**
	 * Writes mf as "1" or "0", the same key buildWithTitle reads through isChecked, so the title
	 * color and the record stay in step.
	 */
	public void setActive(boolean bl) {
		dataRecord.putValue("mf", bl ? "1" : "0");
		setRowTitleColor(bl);
	}

	protected void setContentClickListener(TextView tv, boolean bl) {
		contentLayout.setTag(dataRecord);
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataNode dr = (DataNode) v.getTag();
				host.currentRecord = dr;
				if (host.isRecordEnabled(dr)) {
					DataNode dr2 = host.findDependency(dr);
					showDraneRen(dr, dr2);
				}
			}
		});
	}

	public abstract boolean canEdit();

	/**
	 * bl selects the key: true writes v1, false writes v2, so two text views on one row can each
	 * own one of the two values.
	 */
	protected void setDateClickListener(final TextView tv, final boolean bl) {
		ContextUtils.hideSoftInput(context);
		tv.setTag(dataRecord);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final DataNode dr = (DataNode) v.getTag();
				final TextView tView = (TextView) v;

				pickedView = tView;
				host.currentRecord = dr;

				Date myDate = null;
				// length() is the text length. An empty field opens the picker at the current date
				// instead of parsing blank text.
				if (tView.length() == 0)
					myDate = DateUtil.getNow();
				else
					myDate = DateUtil.parseDate(tView.getText().toString());

				TimePopupWindow pickerView = new TimePopupWindow(context, TimePopupWindow.Type.YEAR_MONTH_DAY);
				pickerView.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

					@Override
					public void onTimeSelect(Date date) {
						// The text is set first and then stored, so the saved value is exactly the
						// formatted string the user sees.
						tView.setText(DateUtil.formatDate(date));
						if (bl)
							dr.putValue("v1", tView.getText().toString());
						else
							dr.putValue("v2", tView.getText().toString());
						// The host is told about the new value before visibility is recomputed, so
						// visibility rules see the updated record.
						host.onValueChanged(dr);
						host.refreshVisibility();

					}
				});

				pickerView.showAtLocation(v, Gravity.BOTTOM, 0, 0, myDate);
			}
		});
		tv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				final DataNode dr = (DataNode) arg0.getTag();
				((TextView) arg0).setText("");
				if (bl)
					dr.putValue("v1", "");
				else
					dr.putValue("v2", "");
				// Returning true consumes the long press, so the click listener does not also open
				// the picker.
				return true;
			}
		});
	}

	/**
	 * Title text comes from dn, its color from mf, and its width from getTitleLayoutParams.
	 */
	protected void buildWithTitle() {
		titleView = new TextView(context);
		titleView.setTextSize(12);
		titleView.setGravity(Gravity.LEFT);
		titleView.setText(dataRecord.getRawValue("dn"));
		setRowTitleColor(dataRecord.isChecked("mf"));

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(HORIZONTAL);
		contentLayout.setGravity(Gravity.CENTER_VERTICAL);
		contentLayout.addView(titleView, getTitleLayoutParams());
		contentLayout.setMinimumHeight(minRowHeight);
		contentLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding,
				verticalPadding);
		// super.addView puts contentLayout into this row itself, even if a subclass overrides
		// addView.
		super.addView(contentLayout, rowParams);

		afterBuild();
	}

	/**
	 * titleView stays null on this path, which setRowTitleColor tolerates.
	 */
	protected void buildWithoutTitle() {
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setMinimumHeight(minRowHeight);
		super.addView(contentLayout, rowParams);
		afterBuild();
	}

	protected void addTextLabel(String text) {
		TextView labelView = new TextView(context);
		// The leading space keeps the label from touching the view added before it.
		labelView.setText(" " + text);
		labelView.setTextSize(12);
		contentLayout.addView(labelView);
	}

	protected void addSeparatorLabel() {
		TextView labelView = new TextView(context);
		// Full-width spaces pad the dash on both sides, and the inactive title color keeps it
		// muted.
		labelView.setText("　-　");
		labelView.setTextColor(textColors[0]);
		labelView.setTextSize(12);
		contentLayout.addView(labelView);
	}

	public DataNode getDataRecord() {
		return dataRecord;
	}

	public String getField1() {
		return dataRecord.getRawValue("fd1");
	}

	public String getField2() {
		return dataRecord.getRawValue("fd2");
	}

	public String getFieldType() {
		return dataRecord.getRawValue("dt");
	}

	/**
	 * Reads the same fd1 key as getField1.
	 */
	public String getMyKey() {
		return dataRecord.getRawValue("fd1");
	}

	/**
	 * An empty tw uses the shared 52dp params. Otherwise a new object is built, so per-row widths
	 * never alter the shared one; for example, tw "80" gives an 80dp-wide title with an 8dp right
	 * margin.
	 */
	public LinearLayout.LayoutParams getTitleLayoutParams() {
		LinearLayout.LayoutParams params = null;
		if (dataRecord.isEmpty("tw")) {
			params = titleParams;
		} else {
			params = ScreenUtil.LayoutParamsHelper.linearParams(
					ScreenUtil.dpToPx(NumberUtils.parseIntOrZero(dataRecord.getRawValue("tw"))),
					LayoutParams.WRAP_CONTENT);
			params.rightMargin = spacing;
		}
		return params;
	}

	public String getValue1() {
		return dataRecord.getRawValue("v1");
	}

	public String getValue2() {
		return dataRecord.getRawValue("v2");
	}

	/**
	 * Checked state maps to v1 "1" or "0" with a matching caption. The value is passed to the
	 * host, and other rows' visibility is recomputed only when the record's fr flag is set.
	 */
	protected void setActiveClickListener(CheckBox cBox) {
		cBox.setTag(dataRecord);
		cBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cbox = (CheckBox) v;
				final DataNode dr = (DataNode) v.getTag();
				if (cbox.isChecked()) {
					cbox.setText("是");
					dr.putValue("v1", "1");
				} else {
					cbox.setText("否");
					dr.putValue("v1", "0");
				}
				host.storeFieldValue(dr, dr.getRawValue("v1"));
				if (dr.isChecked("fr")) {
					host.refreshVisibility();
				}
			}
		});
	}

	/**
	 * Views bound earlier keep the old record in their tags. Only listeners that read the
	 * dataRecord field, such as the text watchers, follow the new one.
	 */
	protected void setDataRecord(DataNode dr) {
		this.dataRecord = dr;
	}

	/**
	 * The picker shows date and time. The field displays the minute format, while the record
	 * splits the value into a date in v1 and a time in v2.
	 */
	protected void setDateTimeListener(final TextView tv) {
		ContextUtils.hideSoftInput(context);
		tv.setTag(dataRecord);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final DataNode dr = (DataNode) v.getTag();
				final TextView tView = (TextView) v;

				pickedView = tView;
				host.currentRecord = dr;

				Date myDate = null;
				// An empty field starts the picker at now; otherwise the shown minute-formatted
				// text is parsed back.
				if (tView.length() == 0)
					myDate = DateUtil.getNow();
				else
					myDate = DateUtil.parseMinute(tView.getText().toString());

				TimePopupWindow pickerView = new TimePopupWindow(context, TimePopupWindow.Type.ALL);
				pickerView.setOnTimeSelectListener(new TimePopupWindow.OnTimeSelectListener() {

					@Override
					public void onTimeSelect(Date date) {
						tView.setText(DateUtil.formatMinute(date));
						dr.putValue("v1", DateUtil.formatDate(date));
						dr.putValue("v2", DateUtil.formatTime(date));
						host.onValueChanged(dr);
						host.refreshVisibility();

					}
				});

				pickerView.showAtLocation(v, Gravity.BOTTOM, 0, 0, myDate);

			}
		});
		tv.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				// Long press clears the text and both halves of the stored value, without
				// notifying the host.
				final DataNode dr = (DataNode) arg0.getTag();
				((TextView) arg0).setText("");
				dr.putValue("v1", "");
				dr.putValue("v2", "");
				return true;
			}
		});
	}

	public void setRowTitleColor(boolean bl) {
		// Untitled rows have no titleView, so this does nothing for them.
		if (titleView != null) {
			if (bl) {
				titleView.setTextColor(textColors[1]);
			} else {
				titleView.setTextColor(textColors[0]);
			}
		}
	}

	protected void setSelectMultiClickListener(TextView tv) {
		contentLayout.setTag(dataRecord);
		// A click only marks this record current on the host and asks for its dependency.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataNode dr = (DataNode) v.getTag();
				host.currentRecord = dr;
				host.findDependency(dr);
			}
		});
	}

	/**
	 * Every edit is copied into v1 and dispatched to the host. Finger-up marks this record
	 * current.
	 */
	protected void setTextChangeListener(final EditText editText) {
		editText.setTag(dataRecord);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// This reads the dataRecord field at the time of the edit, not the tag, so it
				// follows setDataRecord.
				dataRecord.putValue("v1", arg0.toString());
				host.dispatchValueChanged(dataRecord);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}
		});
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {

					host.currentRecord = dataRecord;
				}
				// Returning false lets the EditText still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});
	}

	protected void setTextChangeListener2(final EditText editText) {
		editText.setTag(dataRecord);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Same as setTextChangeListener but writes the second value, v2.
				dataRecord.putValue("v2", arg0.toString());

				host.dispatchValueChanged(dataRecord);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}
		});
		// As in setTextChangeListener, finger-up marks the record current without consuming the
		// touch.
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {

					host.currentRecord = dataRecord;
				}
				return false;
			}
		});

	}

	/**
	 * Each edit writes the same text into both v1 and v2.
	 */
	protected void setTextChangeListenerForOperation(final EditText editText) {
		editText.setTag(dataRecord);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				dataRecord.putValue("v1", arg0.toString());
				dataRecord.putValue("v2", arg0.toString());

				host.dispatchValueChanged(dataRecord);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}
		});
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					// Touch-down clears both values and calls refresh before the EditText handles
					// the touch. If refresh rewrites the text, the watcher above fires and stores
					// that text again.
					dataRecord.putValue("v1", "");
					dataRecord.putValue("v2", "");
					refresh();
				} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
					host.currentRecord = dataRecord;
				}
				return false;
			}
		});
	}
}
