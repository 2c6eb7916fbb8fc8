/*
 * Builds a two-column form of caption labels and value widgets inside a TableLayout that it
 * appends to the given container, then reads the widgets back into a DataNode. Each addXXXRow
 * method calls addRow, which asks buildValueLayout for a widget chosen by a string type code. That
 * widget, or its wrapper for two-part values, is registered under the field key in views, and the
 * row's required flag goes into requiredFlags. validateAndCollect walks requiredFlags to check and
 * gather values into collected. validateAndCollect2 writes a DataNode back into the widgets, and
 * buildRecord dumps every registered field without checks. Row backgrounds alternate through the
 * shared rowIndex counter, and setLabelEms and the listener setters only affect rows or clicks
 * that come after them.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.DownloadTask;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.mobile.PhotoShowAct;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.NetUtils;
import com.alvafen.util.digest.Md5Util;
import com.cyrotor.cces.view.BorderedFrame;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.ViewUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Constructs form views. Usage: obtain a FormBuilder instance by passing a
 * parent LinearLayout, then add rows using its addXXXRow() methods. To collect
 * data from the form use the {@link #buildRecord()} method to get an output
 * map. The {@link #validateAndCollect()} method returns false if any required
 * field is empty, otherwise if it returns true, the collected fields will be
 * stored into an internal data node which can be obtained by calling
 * {@link #getCollected()}.
 */
public class FormBuilder {

	/**
	 * Attaching this makes a view clickable without doing anything, so taps on it stop there;
	 * addGridTable uses it on the grid's frame.
	 */
	public static final OnClickListener noOpListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// NO-OP
		}
	};

	/*
	 * Special common UI values
	 */
	public static final int headerBgColor = Color.parseColor("#d7e6f9");
	/**
	 * The grid's gray background shows through the one-hairline margins between white cells, and
	 * that gap is what draws the grid lines.
	 */
	public static final int tableBgColor = Color.parseColor("#d4d4d4");
	public static final int headerTextColor = Color.parseColor("#6e6e6e");
	public static final int cellTextColor = Color.parseColor("#6e6e6e");
	public static final int cellBgColor = Color.parseColor("#ffffff");

	/*
	 * Regular data field and range data field keys
	 */
	public static final HashMap<String, String> rangeMaxKeys = new HashMap<String, String>();
	/**
	 * Used as a set: only key presence matters, so every value is null. It holds both ends of each
	 * range, while rangeMaxKeys maps only a lower key to its upper key, for example BuyArea to
	 * BuyAreaMax.
	 */
	public static final HashMap<String, Void> rangeKeys = new HashMap<String, Void>();
	static {
		rangeMaxKeys.put("BuyArea", "BuyAreaMax");
		rangeMaxKeys.put("BuyBudget", "BuyBudgetMax");
		rangeKeys.put("BuyArea", null);
		rangeKeys.put("BuyAreaMax", null);
		rangeKeys.put("BuyBudget", null);
		rangeKeys.put("BuyBudgetMax", null);
	}

	/* Special UI values */
	public static final int[] labelColors = new int[] { 0xff7d7d7d, 0xffff0000 };
	/**
	 * Indexed by rowIndex & 1, so consecutive rows alternate between the two drawables.
	 */
	public static final int[] rowBackgrounds = new int[] { R.drawable.bg_row_item, R.drawable.bg_row_item_2 };
	public static final int[] plainRowBackgrounds = new int[] { R.drawable.bg_row_item, R.drawable.bg_row_item };
	public static final int[] transparentRowBackgrounds = new int[] { R.drawable.bg_row_item_transparent,
			R.drawable.bg_row_item_transparent };
	/**
	 * These LayoutParams are static and shared by every view and every FormBuilder that uses them,
	 * so changing a field on one changes it for all of them.
	 */
	public static final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Its leftMargin is set in initLayout to largePadding, and each new FormBuilder sets it again;
	 * type 6 uses it to space the time field from the date field.
	 */
	public static final LinearLayout.LayoutParams indentedWrapParams = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	public static final LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	public static final LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	/**
	 * A zero width with weight 1 lets siblings split the free width equally, as the two time
	 * fields of type 10 do.
	 */
	public static final LinearLayout.LayoutParams weightedFillParams = new LinearLayout.LayoutParams(0,
			LayoutParams.WRAP_CONTENT);

	static {
		weightedParams.weight = 1;
		weightedFillParams.weight = 1;
	}

	/*
	 * Manages views in input fields.
	 */
	private HashMap<Object, View> views;
	/**
	 * Keeps one entry per row key. validateAndCollect iterates its key set, so a key that is in
	 * views but not here is never validated or collected.
	 */
	private HashMap<Object, Boolean> requiredFlags;
	/* Saves collected field values */
	private DataNode collected;
	/**
	 * Supplies the context, the inflater for accessory items and the registration of each EditText
	 * through addEditListItem.
	 */
	private BaseFragment base;
	private Context context;
	private LinearLayout container;
	/**
	 * Stays null unless the container sits directly in a ScrollView, and in that case scrollToView
	 * does nothing.
	 */
	private MyScrollView scrollView;
	private TableLayout table;
	/**
	 * Zero means the labels keep their natural width. addRow reads it when each row is built, so
	 * set it before adding rows.
	 */
	private int labelEms;
	private int hairline;
	private int rowMinHeight;
	private TableRow.LayoutParams fullSpanParams;
	private TableRow.LayoutParams labelParams;
	private TableRow.LayoutParams valueParams;
	/**
	 * Has the same weight as valueParams but no left margin; setLabelVisible swaps it in when the
	 * label is hidden.
	 */
	private TableRow.LayoutParams collapsedParams;
	/**
	 * Shared by addRow, addCustomRow and addAccessoryGridWithAction, so every kind of row takes
	 * part in the alternating background.
	 */
	private int rowIndex;

	private int smallPadding;
	private int mediumPadding;
	private int largePadding;

	/**
	 * Holds the keys added through addTimeRangeRow; validateAndCollect2 checks it to parse their
	 * values as two date-time pairs.
	 */
	private HashMap<Object, Void> rangeTags = new HashMap<Object, Void>();

	/**
	 * Builds the table at once and adds it to the container, so rows appear in the order the add
	 * methods are called.
	 */
	public FormBuilder(BaseFragment base, LinearLayout container) {
		this.base = base;
		context = base.context;
		this.container = container;
		views = new HashMap<Object, View>();
		requiredFlags = new HashMap<Object, Boolean>();
		// The cast is unchecked, so a ScrollView parent must be a MyScrollView.
		if (container.getParent() instanceof ScrollView) {
			scrollView = (MyScrollView) container.getParent();
		}
		initLayout();
	}

	private OnClickListener plainRowClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (plainClickListener != null) {
				plainClickListener.onClick(v.findViewById(R.id.inner_text));
			}
		}
	};

	/**
	 * Type 3 rows forward the row's inner_text TextView rather than the row, and that TextView
	 * carries the field key as its tag so one listener can serve many rows.
	 */
	private OnClickListener itemRowClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (itemClickListener != null) {
				itemClickListener.onClick(v.findViewById(R.id.inner_text));
			}
		}
	};

	/**
	 * Same forwarding as itemRowClick, for type 4 rows and valueClickListener.
	 */
	private OnClickListener valueRowClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (valueClickListener != null) {
				valueClickListener.onClick(v.findViewById(R.id.inner_text));
			}
		}
	};

	/**
	 * The label is updated after the platform has already toggled the check state. The listener
	 * then gets the CheckBox, whose tag is the field key.
	 */
	private OnClickListener checkBoxToggle = new OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked()) {
				cb.setText("是");
			} else {
				cb.setText("否");
			}
			if (checkChangeListener != null) {
				checkChangeListener.onClick(v);
			}
		}
	};

	private OnClickListener dateFieldClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DateUtils.showDatePicker(v);
		}
	};

	/**
	 * The hint doubles as the picker caption and the current text as the starting value. It passes
	 * -1 where endTimeClick passes 1, which is the only difference between the two; the picked
	 * date is written back at minute precision.
	 */
	private OnClickListener startTimeClick = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			final TextView tv = (TextView) v;
			final String caption = tv.getHint().toString();
			String time = tv.getText().toString().trim();
			DateUtils.pickDateTimeRange(tv, caption, time, -1, new TimePickerView.OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date) {
					tv.setText(DateUtils.formatDateMinute(date));
				}
			});
		}
	};

	private OnClickListener endTimeClick = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			final TextView tv = (TextView) v;
			final String caption = tv.getHint().toString();
			String time = tv.getText().toString().trim();
			DateUtils.pickDateTimeRange(tv, caption, time, 1, new TimePickerView.OnTimeSelectListener() {
				@Override
				public void onTimeSelect(Date date) {
					tv.setText(DateUtils.formatDateMinute(date));
				}
			});
		}
	};

	/**
	 * The clear button is child 3 of a type 9 wrapper. Children 0 and 2 are the start and end
	 * fields, and child 1 is the separator, which is left alone. clearRangeClick does the same for
	 * type 10.
	 */
	private OnClickListener clearStartClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout parent = (LinearLayout) v.getParent();
			((TextView) parent.getChildAt(0)).setText("");
			((TextView) parent.getChildAt(2)).setText("");
		}
	};

	private OnClickListener clearRangeClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LinearLayout parent = (LinearLayout) v.getParent();
			((TextView) parent.getChildAt(0)).setText("");
			((TextView) parent.getChildAt(2)).setText("");
		}
	};

	/**
	 * Used by the second, time-only field of type 6.
	 */
	private OnClickListener timeFieldClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DateUtils.showTimePicker(v);
		}
	};

	public static final boolean isRangeKey(String key) {
		return rangeKeys.containsKey(key);
	}

	public static final String getRangeMaxKey(String key) {
		return rangeMaxKeys.get(key);
	}

	/**
	 * Returns a wrapper holding the value widget. For types 6, 9 and 10 the wrapper itself goes
	 * into views, and for other types the inner widget does. Later code treats a LinearLayout in
	 * views as a two-part value with the start at child 0 and the end at child 1, or at child 2
	 * when there are more than two children. Any unmatched code, including an empty string, gives
	 * a read-only TextView.
	 */
	private LinearLayout buildValueLayout(TableRow row, String fieldType, String value, Object key, String captionHint) {
		LinearLayout l = new LinearLayout(context);
		if ("1".equals(fieldType)) {
			EditText t = new EditText(context);
			t.setText(value);
			t.setHint(captionHint);
			t.setTextSize(14);
			t.setGravity(Gravity.TOP);
			t.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			t.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t, matchWidthParams);
			base.addEditListItem(t);
			views.put(key, t);
		} else if ("2".equals(fieldType)) {
			EditText t = new EditText(context);
			t.setText(value);
			t.setHint(captionHint);
			t.setTextSize(14);
			t.setGravity(Gravity.TOP);
			t.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t, matchWidthParams);
			base.addEditListItem(t);
			views.put(key, t);
		} else if ("3".equals(fieldType)) {
			TextView tv = new TextView(context);
			tv.setText(value);
			tv.setHint(captionHint);
			tv.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			tv.setTag(key);
			l.addView(tv, matchWidthParams);
			views.put(key, tv);
			// This id lets itemRowClick find the TextView from the clicked row.
			tv.setId(R.id.inner_text);
			row.setTag(key);
			row.setOnClickListener(itemRowClick);
		} else if ("4".equals(fieldType)) {
			TextView tv = new TextView(context);
			tv.setText(value);
			tv.setHint(captionHint);
			tv.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			tv.setTag(key);
			l.addView(tv, matchWidthParams);
			views.put(key, tv);
			tv.setId(R.id.inner_text);
			row.setTag(key);
			row.setOnClickListener(valueRowClick);
		} else if ("5".equals(fieldType)) {
			TextView t = new TextView(context);
			t.setText(value);
			// Type 5 ignores captionHint and always uses its own date hint.
			t.setHint("请选择日期");
			t.setGravity(Gravity.CENTER);
			t.setTextSize(14);
			t.setOnClickListener(dateFieldClick);
			t.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t, wrapParams);
			views.put(key, t);
		} else if ("6".equals(fieldType)) { // date and time, separated by a blank
			if (value == null) {
				value = "";
			}
			String subvalues[] = null;
			// The value splits into date and time only when a space appears after position 0. For
			// example "a b" gives ["a", "b"]. "a " splits to ["a"] because trailing empty parts
			// are dropped, so it is padded with an empty time. A leading space, as in " b", leaves
			// both parts empty.
			if (value.indexOf(" ") > 0) {
				subvalues = value.split(" ");
				if (subvalues.length == 1) {
					subvalues = new String[] { subvalues[0], "" };
				}
			} else {
				subvalues = new String[] { "", "" };
			}
			TextView t1 = new TextView(context);
			t1.setHint("请选择日期");
			t1.setText(subvalues[0]);
			t1.setGravity(Gravity.CENTER);
			t1.setTextSize(14);
			t1.setOnClickListener(dateFieldClick);
			t1.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t1, wrapParams);
			TextView t2 = new TextView(context);
			t2.setHint("请选择时间");
			t2.setText(subvalues[1]);
			t2.setGravity(Gravity.CENTER);
			t2.setTextSize(14);
			t2.setOnClickListener(timeFieldClick);
			t2.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t2, indentedWrapParams);
			// The wrapper is stored, not either field, so readers treat this as a two-part value
			// of children 0 and 1.
			views.put(key, l);
		} else if ("7".equals(fieldType)) {
			CheckBox cb = new CheckBox(context);
			cb.setChecked("是".equals(value));
			cb.setText(cb.isChecked() ? "是" : "否");
			cb.setTag(key);
			cb.setOnClickListener(checkBoxToggle);
			l.addView(cb, wrapParams);
			views.put(key, cb);
		} else if ("8".equals(fieldType)) {
			TextView tv = new TextView(context);
			tv.setText(value);
			tv.setTextSize(14);
			// The click is handled on the whole row, and the wrapper, not the text, takes the
			// list-item background.
			row.setOnClickListener(plainRowClick);
			l.addView(tv, weightedParams);
			l.setBackgroundResource(R.drawable.cces_list_item_pref_more);
			views.put(key, tv);
		} else if ("9".equals(fieldType)) {
			/*
			 * Date range: start and end date fields with a clear button
			 */
			if (value == null) {
				value = "";
			}
			String subvalues[] = null;
			if (value.indexOf(" ") > 0) {
				subvalues = value.split(" ");
				if (subvalues.length == 1) {
					subvalues = new String[] { subvalues[0], "" };
				}
			} else {
				subvalues = new String[] { "", "" };
			}
			TextView t1 = new TextView(context);
			t1.setHint("开始日期");
			t1.setText(subvalues[0]);
			t1.setGravity(Gravity.CENTER);
			t1.setTextSize(14);
			t1.setOnClickListener(dateFieldClick);
			t1.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t1, wrapParams);
			TextView sep = new TextView(context);
			sep.setText(" - ");
			l.addView(sep);
			TextView t2 = new TextView(context);
			t2.setHint("结束日期");
			t2.setText(subvalues[1]);
			t2.setGravity(Gravity.CENTER);
			t2.setTextSize(14);
			t2.setOnClickListener(dateFieldClick);
			t2.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t2, wrapParams);
			ImageView clearBtn = new ImageView(context);
			clearBtn.setPadding(largePadding, largePadding, largePadding, largePadding);
			clearBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			clearBtn.setImageResource(R.drawable.ic_inner_dialog_cancel);
			clearBtn.setOnClickListener(clearStartClick);
			l.addView(clearBtn, wrapParams);
			views.put(key, l);
		} else if ("10".equals(fieldType)) {
			/*
			 * Time range: start and end date-time fields, each picked with the
			 * time picker
			 */
			String v1 = null;
			String v2 = null;
			// A leading space means only the end was given, and a trailing space means only the
			// start. Otherwise exactly four tokens "d1 t1 d2 t2" become "d1 t1" and "d2 t2". Any
			// other count leaves both fields null, so they show their hints. This is the format
			// buildRecord writes, start + " " + end.
			if (!TextUtils.isEmpty(value)) {
				if (value.startsWith(" ")) {
					v2 = value.trim();
				} else if (value.endsWith(" ")) {
					v1 = value.trim();
				} else {
					String[] splitValues = value.split(" ");
					if (splitValues.length == 4) {
						v1 = splitValues[0] + " " + splitValues[1];
						v2 = splitValues[2] + " " + splitValues[3];
					}
				}
			}
			TextView t1 = new TextView(context);
			t1.setHint("开始时间");
			t1.setText(v1);
			t1.setGravity(Gravity.CENTER);
			t1.setTextSize(14);
			t1.setEllipsize(TextUtils.TruncateAt.END);
			t1.setOnClickListener(startTimeClick);
			t1.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t1, weightedFillParams);
			TextView sep = new TextView(context);
			sep.setText(" - ");
			l.addView(sep);
			TextView t2 = new TextView(context);
			t2.setHint("结束时间");
			t2.setText(v2);
			t2.setEllipsize(TextUtils.TruncateAt.END);
			t2.setGravity(Gravity.CENTER);
			t2.setTextSize(14);
			t2.setOnClickListener(endTimeClick);
			t2.setBackgroundResource(R.drawable.cces_bg_txt_fields);
			l.addView(t2, weightedFillParams);
			ImageView clearBtn = new ImageView(context);
			clearBtn.setPadding(largePadding, largePadding, largePadding, largePadding);
			clearBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
			clearBtn.setImageResource(R.drawable.ic_inner_dialog_cancel);
			clearBtn.setOnClickListener(clearRangeClick);
			l.addView(clearBtn, wrapParams);
			views.put(key, l);
		} else {
			TextView t = new TextView(context);
			t.setText(value);
			t.setTextSize(14);
			l.addView(t, weightedParams);
			views.put(key, t);
		}

		return l;
	}

	/**
	 * The cache file is named by the MD5 hex of the plain URL, while the request asks for a copy
	 * sized by App.appendImageSize. The bitmap is set only when the task reports it.
	 */
	private void loadThumbnail(final ImageView iv, final String url, int width, int height) {
		BitmapLoadTask task = new BitmapLoadTask(context);
		task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				if (iv != null) {
					iv.setImageBitmap(bitmap);
				}
			}
		});
		File pictureFile = Helpers.FilePaths.pictureFile(Md5Util.md5Hex(url));
		task.execute(App.appendImageSize(url, width, height, true), pictureFile.getAbsolutePath());
	}

	/**
	 * A cached file is opened at once. Otherwise the file is downloaded behind a progress dialog,
	 * and onPostExecute opens it only if it now exists, so a failed download opens nothing.
	 */
	private void openOrDownloadFile(final String url, final String file, final String type) {
		File ff = new File(file);
		if (ff.exists()) {
			IntentUtils.openFile(context, ff, type);
		} else {
			DownloadTask task = new DownloadTask(context, null, -1) {
				@Override
				public String doInBackground(String... args) {
					download(args[0], args[1]);
					return args[1];
				}

				@Override
				public void onPostExecute(String outFile) {
					File ff = new File(file);
					if (ff.exists()) {
						IntentUtils.openFile(context, ff, type);
					}
				}

				@Override
				public void onProgressUpdate(Integer... progress) {
				}
			};
			task.setProgressDialog("正在下载中...");
			task.execute(url, file);
		}
	}

	/**
	 * The label is red (labelColors[1]) for required fields and gray otherwise. Reusing a key
	 * overwrites both maps, and the earlier row stays on screen but is no longer tracked.
	 */
	private void addRow(String fieldType, String caption, String value, String captionHint, Object key,
			boolean required) {
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView t = new TextView(context);
		t.setText(caption);
		// Equal min and max ems fix the label width, so labels line up across rows.
		if (labelEms > 0) {
			t.setMaxEms(labelEms);
			t.setMinEms(labelEms);
		}
		if (required) {
			t.setTextColor(labelColors[1]);
		} else {
			t.setTextColor(labelColors[0]);
		}
		t.setGravity(Gravity.RIGHT);

		row.addView(t, labelParams);
		row.setMinimumHeight(rowMinHeight);
		row.addView(buildValueLayout(row, fieldType, value, key, captionHint), valueParams);
		row.setPadding(largePadding, smallPadding, largePadding, smallPadding);
		// Post-increment makes the first row use index 0 and the next index 1, and so on.
		row.setBackgroundResource(rowBackgrounds[(rowIndex++) & 1]);
		table.addView(row);
		requiredFlags.put(key, required);
	}

	/**
	 * Converts dp sizes to pixels once for this builder. fullSpanParams spans both columns for
	 * custom rows, and valueParams gives the value column weight and an 8dp gap from the label.
	 */
	private void initLayout() {
		rowMinHeight = ViewUtils.dpToPx(32);
		hairline = ViewUtils.dpToPx(1);

		smallPadding = ViewUtils.dpToPx(2);
		mediumPadding = ViewUtils.dpToPx(4);
		largePadding = ViewUtils.dpToPx(8);

		fullSpanParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		labelParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		valueParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		collapsedParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

		fullSpanParams.weight = 1;
		fullSpanParams.span = 2;

		valueParams.weight = 1;
		valueParams.leftMargin = ViewUtils.dpToPx(8);

		collapsedParams.weight = 1;

		table = new TableLayout(context);
		// Column 1 holds the values; making it shrinkable lets long values wrap instead of pushing
		// the row past the screen.
		table.setColumnShrinkable(1, true);

		container.addView(table);

		indentedWrapParams.leftMargin = largePadding;
	}

	/**
	 * Returns the inner widget, or the wrapper for two-part fields, and null for an unknown key.
	 */
	public View getView(Object key) {
		return views.get(key);
	}

	/**
	 * Column count comes from the ";"-separated headers, and each row's "Name" value is split by
	 * ";" into cells. Extra cells are dropped and missing ones stay blank. The grid is stored in
	 * views as a TableLayout, which buildRecord skips, and it neither gets a required flag nor
	 * advances rowIndex.
	 */
	public BorderedFrame addGridTable(String headers, List<DataNode> rows, Object key) {
		BorderedFrame frame = new BorderedFrame(context);
		frame.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);

		TextView t;
		TableLayout gt = new TableLayout(context);
		gt.setBackgroundColor(tableBgColor);
		gt.setPadding(0, 0, 0, hairline);
		gt.setMinimumWidth(ViewUtils.getScreenWidth());
		TableRow.LayoutParams lp = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams lpwt = new TableRow.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = hairline;
		lp.topMargin = hairline;
		lpwt.weight = 1;
		lpwt.leftMargin = hairline;
		lpwt.topMargin = hairline;

		// For "A;B;C" there are three columns. The first cell gets extra left padding, the last
		// extra right padding, and only the last column is left without weight.
		String[] headerArray = headers.split(";");
		TableRow header = new TableRow(context);
		int counter = 0;
		int columnCount = headerArray.length;
		for (String h : headerArray) {
			t = new TextView(context);
			t.setText(h);
			if (counter == 0) {
				t.setPadding(largePadding, mediumPadding, mediumPadding, mediumPadding);
			} else if (counter == columnCount - 1) {
				t.setPadding(mediumPadding, mediumPadding, largePadding, mediumPadding);
			} else {
				t.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
			}
			t.setTextColor(headerTextColor);
			t.setBackgroundColor(headerBgColor);
			if (counter == columnCount - 1) {
				header.addView(t, lp);
			} else {
				header.addView(t, lpwt);
			}
			counter++;
		}
		gt.addView(header);
		if (rows != null) {
			for (DataNode row : rows) {
				TableRow dataRow = new TableRow(context);
				String[] cellData = row.getRawValue("Name").split(";");
				int cellCounter = 0;
				for (int i = 0; i < columnCount; i++) {
					t = new TextView(context);
					// With three columns, a row "x;y" leaves the third cell blank, and "x;y;z;w"
					// drops "w".
					if (cellCounter < cellData.length) {
						t.setText(cellData[cellCounter]);
					}
					if (i == 0) {
						t.setPadding(largePadding, mediumPadding, mediumPadding, mediumPadding);
					} else if (i == columnCount - 1) {
						t.setPadding(mediumPadding, mediumPadding, largePadding, mediumPadding);
					} else {
						t.setPadding(mediumPadding, mediumPadding, mediumPadding, mediumPadding);
					}
					t.setTextColor(cellTextColor);
					t.setBackgroundColor(cellBgColor);
					cellCounter++;
					// cellCounter equals i + 1 here, so this picks the last column, matching the
					// header row.
					if (cellCounter == columnCount) {
						dataRow.addView(t, lp);
					} else {
						dataRow.addView(t, lpwt);
					}
				}
				gt.addView(dataRow);
			}
		}
		frame.setOnClickListener(noOpListener);
		views.put(key, gt);
		frame.addView(gt);
		table.addView(frame);
		return frame;
	}

	public TableLayout getTable() {
		return table;
	}

	/**
	 * Only the on-screen rows go. views, requiredFlags and rowIndex stay as they were, so later
	 * validation still reads the removed widgets.
	 */
	public void clearRows() {
		table.removeAllViews();
	}

	/**
	 * Affects only rows added after the call.
	 */
	public void setLabelEms(int labelEms) {
		this.labelEms = labelEms;
	}

	private OnClickListener itemClickListener;
	private OnClickListener valueClickListener;
	private OnClickListener checkChangeListener;
	private OnClickListener plainClickListener;

	public void setItemClickListener(OnClickListener onClickListener) {
		this.itemClickListener = onClickListener;
	}

	public void setValueClickListener(OnClickListener onClickListener) {
		this.valueClickListener = onClickListener;
	}

	public void setCheckChangeListener(OnClickListener onClickListener) {
		this.checkChangeListener = onClickListener;
	}

	/**
	 * Adds the row's top, two parents up from the widget, to the table's top inside the container.
	 * For example a row at 120px in a table at 0px scrolls to 120. The widget must therefore sit
	 * inside a wrapper inside a row, as addRow builds it.
	 */
	public void scrollToView(View v) {
		if (scrollView != null) {
			int y = ((View) v.getParent().getParent()).getTop() + ((View) ((View) v.getParent().getParent()).getParent()).getTop();
			scrollView.stopAndScrollTo(0, y);
		}
	}

	/* Adds a special row with custom layout */
	public void addCustomRow(String caption, final LinearLayout targetLayout) {
		// The layout spans both columns with no label. The caption is registered as a non-required
		// key with no view, so validateAndCollect skips it; if it equals a field key it resets
		// that field to optional.
		TableRow row = new TableRow(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(rowMinHeight);
		row.setPadding(largePadding, smallPadding, largePadding, smallPadding);
		row.setBackgroundResource(rowBackgrounds[(rowIndex++) & 1]);
		targetLayout.setPadding(smallPadding, 0, 0, 0);
		row.addView(targetLayout, fullSpanParams);
		table.addView(row);
		requiredFlags.put(caption, false);
	}

	/**
	 * Adds a row with only the text
	 */
	public void addTextRow(String caption, String content, Object key) {
		// An empty type code falls through to the read-only TextView.
		addRow("", caption, content, "", key, false);
	}

	/**
	 * Adds a date picker row
	 */
	public void addDateRow(String caption, String content, Object key, boolean notOptional) {
		addRow("5", caption, content, "请选择日期", key, notOptional);
	}

	public void addTextInputRow(String caption, String content, String hint, Object key, boolean notOptional) {
		addRow("2", caption, content, hint, key, notOptional);
	}

	public void addDateTimeRow(String caption, String newValue, Object key, boolean required) {
		addRow("6", caption, newValue, "", key, required);
	}

	public void addSelectRow(String caption, String value, String hint, Object key, boolean required) {
		addRow("3", caption, value, hint, key, required);
	}

	public void addActionRow(String caption, String text, String hint, Object key, boolean required) {
		addRow("4", caption, text, hint, key, required);
	}

	public void addCheckRow(String caption, boolean isChecked, Object key, boolean required) {
		// The boolean becomes "是" or "否" because type 7 decides its check state by comparing the
		// text with "是".
		addRow("7", caption, isChecked ? "是" : "否", "", key, required);
	}

	public void addDateRangeRow(String caption, String newValue, Object key, boolean required) {
		addRow("9", caption, newValue, "请选择日期", key, required);

	}

	/**
	 * Returns an unattached 12sp label; the caller must add it somewhere, for example to a custom
	 * row.
	 */
	public TextView createCaption(String caption) {
		TextView v = new TextView(context);
		v.setText(caption);
		v.setTextSize(12);
		return v;
	}

	/**
	 * The key is registered in rangeTags before the row exists, so validateAndCollect2 will parse
	 * its value as two date-time pairs.
	 */
	public void addTimeRangeRow(String caption, String newValue, Object key, boolean required) {
		/*
		 * No matter whether it will actually be a real time range, we already
		 * know its type
		 */
		rangeTags.put(key, null);
		addRow("10", caption, newValue, "请选择日期", key, required);
	}

	/**
	 * Expects a registered key. For two-part fields it clears the start and the end, which is
	 * child 2 when a separator exists and child 1 for type 6. A CheckBox is unchecked and its
	 * label reset.
	 */
	public void clearField(Object key) {
		View v = views.get(key);
		if (v instanceof LinearLayout) {
			LinearLayout ll = (LinearLayout) v;
			((TextView) ll.getChildAt(0)).setText("");
			((TextView) ll.getChildAt(ll.getChildCount() > 2 ? 2 : 1)).setText("");
		} else if (v instanceof CheckBox) {
			CheckBox cb = (CheckBox) v;
			cb.setChecked(false);
			cb.setText("否");
		} else {
			((TextView) v).setText("");
		}
	}

	/**
	 * 针对给定的字段改变其可选择性
	 */
	public void setLabelHighlight(Object key, boolean notOptional) {
		// A wrapper's parent is the row, and a single widget's grandparent is the row; child 0 of
		// the row is the label. Updating requiredFlags makes validation follow the new color.
		View v = views.get(key);
		if (v instanceof LinearLayout) {
			((TextView) ((ViewGroup) v.getParent()).getChildAt(0)).setTextColor(labelColors[notOptional ? 1 : 0]);
		} else {
			((TextView) ((ViewGroup) v.getParent().getParent()).getChildAt(0)).setTextColor(labelColors[notOptional ? 1 : 0]);
		}
		requiredFlags.put(key, notOptional);
	}

	/**
	 * Hiding the label also swaps the value to collapsedParams, dropping its left gap.
	 */
	public void setLabelVisible(Object key, boolean visible) {
		View v = views.get(key);
		if (v instanceof LinearLayout) {
			((ViewGroup) v.getParent()).getChildAt(0).setVisibility(visible ? View.VISIBLE : View.GONE);
			((ViewGroup) v.getParent()).getChildAt(1).setLayoutParams(visible ? valueParams : collapsedParams);
		} else {
			((ViewGroup) v.getParent().getParent()).getChildAt(0).setVisibility(visible ? View.VISIBLE : View.GONE);
			((ViewGroup) v.getParent().getParent()).getChildAt(1).setLayoutParams(visible ? valueParams : collapsedParams);
		}
	}

	/**
	 * Hiding does not stop validation, because the required flag is always reset here; pass
	 * notOptional false to exempt a hidden row.
	 */
	public void setRowVisible(Object key, boolean visible, boolean notOptional) {
		View v = views.get(key);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		if (v instanceof LinearLayout) {
			((ViewGroup) v.getParent()).setVisibility(visibility);
		} else {
			((ViewGroup) v.getParent().getParent()).setVisibility(visibility);
		}
		setLabelHighlight(key, notOptional);
	}

	/**
	 * Only EditText fields react; other keys are ignored.
	 */
	public void setFieldLines(Object key, int minLines) {
		View v = views.get(key);
		if (v instanceof EditText) {
			((EditText) v).setLines(minLines);
		}
	}

	public void setInputType(Object key, int type) {
		View v = views.get(key);
		if (v instanceof EditText) {
			((EditText) v).setInputType(type);
		}
	}

	/* Fills the fields on this form from the given data node */
	public void validateAndCollect2(DataNode data) {
		// Despite its name, fills the form from data. For time ranges, a leading space fills only
		// the end, a trailing space only the start, four tokens fill both pairs, and anything else
		// goes trimmed into the start. For other two-part fields, two or more tokens fill the
		// first two parts. Single widgets take the raw value; a CheckBox then shows that raw text
		// and is checked only for "是".
		for (Entry<Object, View> entry : views.entrySet()) {
			if (entry.getValue() instanceof LinearLayout) {
				LinearLayout layout = (LinearLayout) entry.getValue();
				String value = data.getRawValue(entry.getKey().toString());
				if (rangeTags.containsKey(entry.getKey())) {
					// time range: each side is "date time"
					if (value != null && value.length() > 0) {
						if (value.startsWith(" ")) {
							if (layout.getChildCount() > 2) {
								((TextView) layout.getChildAt(2)).setText(value.trim());
							} else {
								((TextView) layout.getChildAt(1)).setText(value.trim());
							}
						} else if (value.endsWith(" ")) {
							((TextView) layout.getChildAt(0)).setText(value.trim());
						} else {
							String[] splitValues = value.split(" ");
							if (splitValues.length == 4) {
								((TextView) layout.getChildAt(0)).setText(splitValues[0] + " " + splitValues[1]);
								if (layout.getChildCount() > 2) {
									((TextView) layout.getChildAt(2)).setText(splitValues[2] + " " + splitValues[3]);
								} else {
									((TextView) layout.getChildAt(1)).setText(splitValues[2] + " " + splitValues[3]);
								}
							} else {
								((TextView) layout.getChildAt(0)).setText(value.trim());
							}
						}
					}
				} else if (value != null && value.length() > 0) {
					if (value.startsWith(" ")) {
						if (layout.getChildCount() > 2) {
							((TextView) layout.getChildAt(2)).setText(value.trim());
						} else {
							((TextView) layout.getChildAt(1)).setText(value.trim());
						}
					} else if (value.endsWith(" ")) {
						((TextView) layout.getChildAt(0)).setText(value.trim());
					} else {
						String[] splitValues = value.split(" ");
						if (splitValues.length > 1) {
							((TextView) layout.getChildAt(0)).setText(splitValues[0]);
							if (layout.getChildCount() > 2) {
								((TextView) layout.getChildAt(2)).setText(splitValues[1]);
							} else {
								((TextView) layout.getChildAt(1)).setText(splitValues[1]);
							}
						} else {
							((TextView) layout.getChildAt(0)).setText(splitValues[0]);
						}
					}
				}
			} else {
				((TextView) entry.getValue()).setText(data.getRawValue(entry.getKey().toString()));
				if (entry.getValue() instanceof CheckBox) {
					((CheckBox) entry.getValue()).setChecked("是".equals(data.getRawValue(entry.getKey().toString())));
				}
			}
		}
	}

	/**
	 * Starts a fresh collected node on every call and stops at the first empty required field. It
	 * scrolls to that field, shows its hint as a toast, drops collected and returns false. HashMap
	 * order decides which empty field is reported when there are several.
	 */
	public boolean validateAndCollect() {
		collected = new DataNode();
		boolean valid = false;
		valid = true;
		// Required flags, not views, drive the loop, so only keys added through row methods are
		// collected. Custom rows register their caption with no view; that key is skipped here.
		for (Entry<Object, Boolean> entry : requiredFlags.entrySet()) {
			View v = views.get(entry.getKey());
			// Optional fields are collected without checks. A null view, as for custom rows, is
			// skipped.
			if (!entry.getValue()) {
				if (v instanceof LinearLayout) {
					LinearLayout layout = (LinearLayout) v;
					TextView t1 = (TextView) layout.getChildAt(0);
					TextView t2;
					if (layout.getChildCount() > 2) {
						t2 = (TextView) layout.getChildAt(2);
					} else {
						t2 = (TextView) layout.getChildAt(1);
					}
					String rangeVal = t1.getText().toString() + " " + t2.getText().toString();
					// Two empty halves join to " ", of length 1, which is stored as "". An empty
					// start with an end "x" stays " x", the end-only form that validateAndCollect2
					// and type 10 parse.
					if (rangeVal.length() == 1) {
						rangeVal = "";
					} else {
						// the trimmed copy is unused, the value is stored as is
						rangeVal.trim();
					}
					collected.putValue(entry.getKey().toString(), rangeVal);
				} else if (v != null) {
					TextView t3 = (TextView) v;
					collected.putValue(entry.getKey().toString(), t3.getText().toString().trim());
				}
			} else {
				if (v instanceof EditText) {
					EditText et = (EditText) v;
					String text = et.getText().toString().trim();
					View targetToShow = null;
					if (text.length() != 0) {
						collected.putValue(entry.getKey().toString(), text);
					} else {
						targetToShow = et;
						valid = false;
						// Only text inputs take focus; other empty fields are just scrolled to and
						// toasted.
						et.requestFocus();
					}
					if (!valid) {
						scrollToView(targetToShow);
						DialogUtils.showToastAtView(context, targetToShow, ((TextView) targetToShow).getHint().toString());
						break;
					}
				} else if (v instanceof LinearLayout) {
					LinearLayout layout = (LinearLayout) v;
					TextView t1 = (TextView) layout.getChildAt(0);
					TextView t2;
					View targetToShow = null;
					// Both halves must be non-empty, and the start is checked first, so an empty
					// start is reported even when the end is also empty.
					if (t1.getText().toString().length() == 0) {
						targetToShow = t1;
						valid = false;
					} else {
						if (layout.getChildCount() > 2) {
							t2 = (TextView) layout.getChildAt(2);
						} else {
							t2 = (TextView) layout.getChildAt(1);
						}
						if (t2.getText().toString().length() == 0) {
							targetToShow = t2;
							valid = false;
						} else {
							String rangeVal = t1.getText().toString() + " " + t2.getText().toString();
							if (rangeVal.length() == 1) {
								rangeVal = "";
							} else {
								// the trimmed copy is unused, the value is stored as is
								rangeVal.trim();
							}
							collected.putValue(entry.getKey().toString(), rangeVal);
						}
					}
					if (!valid) {
						scrollToView(targetToShow);
						DialogUtils.showToastAtView(context, targetToShow, ((TextView) targetToShow).getHint().toString());
						break;
					}
				} else {
					// A CheckBox lands here and always passes, since its text is "是" or "否".
					TextView t3 = (TextView) v;
					View targetToShow = null;
					String text = t3.getText().toString().trim();
					if (text.length() != 0) {
						collected.putValue(entry.getKey().toString(), text);
					} else {
						targetToShow = t3;
						valid = false;
					}
					if (!valid) {
						scrollToView(targetToShow);
						DialogUtils.showToastAtView(context, targetToShow, ((TextView) targetToShow).getHint().toString());
						break;
					}
				}
			}
		}
		// Callers can tell a failed check from getCollected returning null.
		if (!valid) {
			collected = null;
		}
		return valid;
	}

	public void addAccessoryGrid(final List<DataNode> list, Object key) {
		addAccessoryGridWithAction(list, key, null);
	}

	/**
	 * Adds a grid of accessory items, showing PDF files with an icon and
	 * other items as image thumbnails.
	 * 
	 * @param list
	 *            List of meta data
	 * @param key
	 *            Field key
	 * @param action
	 *            Handles clicks and long clicks on items, may be null
	 */
	public void addAccessoryGridWithAction(final List<DataNode> list, Object key, final FormItemAction action) {
		// Four items share each line with five 10dp gaps: the two side paddings and three inner
		// margins. At 3x density, a 1080px screen gives (1080 - 150) / 4 = 232px per item.
		final int marginTop = ViewUtils.dpToPx(10);
		final int MARGIN = ViewUtils.dpToPx(10);
		final int IMG_WIDTH = (ViewUtils.getScreenWidth() - MARGIN - MARGIN - MARGIN - MARGIN - MARGIN) / 4;
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.topMargin = marginTop;
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(IMG_WIDTH, IMG_WIDTH);
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(IMG_WIDTH, IMG_WIDTH);
		lp4.leftMargin = MARGIN;
		LayoutInflater vi = base.getLayoutInflater();
		// Each item view carries its list index as a tag. With an action, the click goes to it as
		// a short action. Otherwise PDFs are opened or downloaded to a cache path built from
		// App.digest of the URL plus its last path segment, and other items open in the image
		// viewer with a cache path digested from Name plus URL.
		OnClickListener ocl = new OnClickListener() {
			final List<DataNode> items = list;

			@Override
			public void onClick(View v) {
				int idx = (Integer) v.getTag();
				DataNode target = items.get(idx);
				
				String actualUrl = target.getRawValue("Value");
				
				if (action != null) {
					action.onItemAction(false, idx, target);
				} else {
					final String filePropName = target.getRawValue("Name");
					final String dataPath;
					if (IntentUtils.hasFileExtension(actualUrl, "pdf")) {
						dataPath = Helpers.FilePaths.fileFile(App.digest(actualUrl) + "_" + NetUtils.lastPathSegment(actualUrl)).getAbsolutePath();
						openOrDownloadFile(actualUrl, dataPath, null);
					} else {
						dataPath = Helpers.FilePaths.pictureFile(App.digest(target.getRawValue("Name") + actualUrl)).getAbsolutePath();
						PhotoShowAct.startNamedImageViewer(context, new String[] {filePropName},
								new String[] { dataPath }, new String[] { actualUrl }, 0);
					}
				}
			}
		};

		// Returns the action's result as "consumed", and false when there is no action.
		OnLongClickListener ocl2 = new OnLongClickListener() {
			final List<DataNode> items = list;

			@Override
			public boolean onLongClick(View v) {
				int idx = (Integer) v.getTag();
				DataNode target = items.get(idx);
				if (action != null) {
					return action.onItemAction(true, idx, target);
				}
				return false;
			}
		};
		LinearLayout lly = new LinearLayout(context);
		lly.setOrientation(LinearLayout.VERTICAL);
		lly.setPadding(MARGIN, 0, MARGIN, MARGIN);
		LinearLayout llx = null;
		for (int i = 0; i < list.size(); i++) {
			DataNode item = list.get(i);
			View view = vi.inflate(R.layout.main_inner__accessory_item, null);
			ImageView thumbImage = (ImageView) view.findViewById(R.id.inner_img);
			// Matches the image height to the item width so thumbnails are square.
			thumbImage.getLayoutParams().height = IMG_WIDTH;
			TextView nameText = (TextView) view.findViewById(R.id.inner_text);
			nameText.setText(item.getRawValue("Name"));
			view.setOnClickListener(ocl);
			view.setOnLongClickListener(ocl2);
			view.setTag(i);
			// four items per line
			if ((i & 3) == 0) {
				llx = new LinearLayout(context);
				lly.addView(llx, lp2);
				llx.addView(view, lp3);
			} else {
				llx.addView(view, lp4);
			}
			if (IntentUtils.hasFileExtension(item.getRawValue("Value"), "pdf")) {
				thumbImage.setImageResource(R.drawable.mimetype_pdf);
			} else {
				loadThumbnail(thumbImage, item.getRawValue("Value"), IMG_WIDTH, IMG_WIDTH);
			}
		}
		// The whole grid is one table child with a single alternating background.
		lly.setBackgroundResource(rowBackgrounds[(rowIndex++) & 1]);
		table.addView(lly);
	}

	/* Constructs a data node containing all fields defined on this form */
	public DataNode buildRecord() {
		// No required checks are made. Two-part fields are joined with one space and not trimmed,
		// so two empty halves give " ", whereas validateAndCollect stores "". Single widgets are
		// trimmed.
		DataNode dn = new DataNode();
		HashMap<Object, View> v2 = views;
		for (Entry<Object, View> i : v2.entrySet()) {
			// Must come before the LinearLayout check, because TableLayout extends LinearLayout
			// and grid tables would otherwise be read as two-part fields.
			if (i.getValue() instanceof TableLayout) {
				continue;
			}
			if (i.getValue() instanceof LinearLayout) {
				LinearLayout l = (LinearLayout) i.getValue();
				if (l.getChildCount() > 2) {
					dn.putValue(i.getKey().toString(), ((TextView) l.getChildAt(0)).getText().toString() + " "
							+ ((TextView) l.getChildAt(2)).getText().toString());
				} else {
					dn.putValue(i.getKey().toString(), ((TextView) l.getChildAt(0)).getText().toString() + " "
							+ ((TextView) l.getChildAt(1)).getText().toString());
				}
			} else {
				TextView t = (TextView) i.getValue();
				dn.putValue(i.getKey().toString(), t.getText().toString().trim());
			}
		}
		return dn;
	}

	/**
	 * The tag is a free slot for the caller. onItemAction receives true for long clicks, where its
	 * result tells whether the click was consumed, and false for short clicks, where its result is
	 * ignored.
	 */
	public abstract static class FormItemAction {
		private Object tag;

		public Object getTag() {
			return tag;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}

		public abstract boolean onItemAction(boolean longOrShort, int pos, DataNode target);
	}

	/**
	 * Null before the first validateAndCollect call and after a failed one.
	 */
	public DataNode getCollected() {
		return collected;
	}

}
