/*
 * Turns a list of form-definition rows into list items and validates what the user entered. Each
 * row is a DataNode keyed by FD1, with its type in FT and its values in V1/V2. getView builds one
 * FormRow per row through createRowView and caches it in rowViews. Visibility depends on SF/SV
 * conditions checked against the current values in valueRow. validateAndCollect walks every row,
 * reports the first error through the ValueChangeListener, and on success stores the submission in
 * formData, with attachments gathered into fileMap. getFormData and getFileMap reflect a
 * submission only after validateAndCollect has run.
 */
package com.cyrotor.cces.mobile.form;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import app.draneren.ActionItem;
import app.draneren.ButtonDraneRen;

import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.adjust.TableEntryPage;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FormAdapter extends BaseAdapter {
	/**
	 * Receives both real value changes and error messages: showRowError passes its message as
	 * currentValue.
	 */
	public interface ValueChangeListener {
		void onValueChanged(DataNode row, String currentValue);
	}

	public static final int DIVIDER_COLOR = Color.parseColor("#d4d4d4");

	protected Context context;
	protected MobileBaseFragment host;
	private ValueChangeListener listener;
	/**
	 * rows holds every form row, one list item each; listRows gathers the LS rows as their views
	 * are created; namedRows holds the table definitions that rows reference by their AT value,
	 * matched against NAME.
	 */
	public DataNode data;
	protected List<DataNode> rows;
	protected List<DataNode> listRows;
	protected List<DataNode> namedRows;
	private HashMap<String, File> fileMap = new HashMap<String, File>(); // 附件
	/**
	 * Used as a set: only the keys matter, every value is null.
	 */
	private HashMap<String, Void> ignoredKeys = new HashMap<String, Void>();
	protected DataNode valueRow; // 各控件的当前值，<FD1,值>
	/**
	 * View cache filled by getView, so each row's FormRow is built once and keeps its state when
	 * the list scrolls.
	 */
	protected HashMap<DataNode, FormRow> rowViews = new HashMap<DataNode, FormRow>();
	private LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1);
	private AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	private AbsListView.LayoutParams hiddenParams = new AbsListView.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0);
	/**
	 * Replaced only by a successful validateAndCollect; null until the first success.
	 */
	private DataNode formData;
	/**
	 * Re-entrancy guard for dispatchRowClick.
	 */
	private boolean dispatching;

	/**
	 * Null lists are replaced with empty ones so later loops need no null checks; host must be
	 * non-null because its context is read here.
	 */
	public FormAdapter(MobileBaseFragment host, List<DataNode> rows,
			List<DataNode> namedRows) {
		this.host = host;
		context = this.host.context;
		valueRow = new DataNode();
		this.rows = rows;
		listRows = new ArrayList<DataNode>();
		if (this.rows == null) {
			this.rows = new ArrayList<DataNode>();
		}
		this.namedRows = namedRows;
		if (this.namedRows == null) {
			this.namedRows = new ArrayList<DataNode>();
		}
	}

	public DataNode getExtraRow() {
		return null;
	}

	/**
	 * Linear scan returning the first row whose FD1 equals field; a null or empty field, or a null
	 * list, gives null.
	 */
	public static DataNode findRowByField(List<DataNode> rows, String field) {
		if (TextUtils.isEmpty(field) || rows == null) {
			return null;
		}
		int num = rows.size();
		for (int i = 0; i < num; i++) {
			if (field.equals(rows.get(i).getRawValue("FD1"))) {
				return rows.get(i);
			}
		}
		return null;
	}

	/**
	 * An empty pattern or an empty value counts as a match, so blank optional fields pass CE.
	 * Otherwise String.matches needs the whole value to match, e.g. "12a" against "\\d+" fails.
	 */
	private boolean matchesPattern(String value, String pattern) {
		if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(value)) {
			return true;
		}
		return value.matches(pattern);
	}

	/**
	 * Returns the first namedRows entry whose NAME equals name, which is how a row's AT finds its
	 * table.
	 */
	public DataNode findRowByName(String name) {
		if (name == null) {
			return null;
		}
		DataNode value;

		int num = namedRows.size();
		for (int i = 0; i < num; i++) {
			value = namedRows.get(i);
			if (name.equals(value.getRawValue("NAME"))) {
				return value;
			}
		}
		return null;

	}

	/**
	 * Builds the submitted table for a P row from the named table its AT points to. ROWS[0] is a
	 * header and is skipped, rows in state "2" are dropped, and each Obj is converted by
	 * toFieldValue. Returns null after showing an error when the table is required but has no data
	 * rows. Returns an empty node, with no NAME or ROWS, when no table has that name.
	 */
	private DataNode buildTableRows(int currentRow, DataNode tableRow, boolean isMust) {
		DataNode ret = new DataNode();
		String at = tableRow.getRawValue("AT");

		DataNode table = findRowByName(at);
		if (null != table) {

			List<DataNode> rs = table.getChildren("ROWS");

			// A size below 2 means there is at most the header row.
			if (isMust && (rs == null || rs.size() < 2)) {
				showNoTableData(currentRow);
				return null;
			}

			List<DataNode> nrs = new ArrayList<DataNode>();
			if (rs != null && rs.size() > 1) {// 第一行是表头
				int rn = rs.size();
				for (int i = 1; i < rn; i++) {
					DataNode r = new DataNode();

					if("2".equals(rs.get(i).getRawValue("BeingState"))){// 状态为 2 的行跳过
						continue;
					}
					List<DataNode> obs = rs.get(i).getChildren("Obj");
					List<DataNode> os = new ArrayList<DataNode>();
					
					DataNode ob, fob;
					String fileId = null;
					String filePath = null;
					DataNode fpro = null;
					
					for (int j = 0, objCount = obs.size(); j < objCount; j++) {
						ob = obs.get(j);
						fob = toFieldValue(ob);
						os.add(fob);
						// 记录待上传文件
						if ("FileID".equals(ob.getRawValue("FD1"))) {
							fileId = ob.getRawValue("V1");
						} else if ("FilePath".equals(ob.getRawValue("FD1"))) {
							filePath = ob.getRawValue("V1");
						} else if ("FileName".equals(ob.getRawValue("FD1"))) {
							// os grows in step with obs, so index j is the converted node of this
							// Obj; the later rename therefore edits the outgoing field, not the
							// source Obj.
							fpro = os.get(j);
						}
					}
					
					
					// Only rows in state "1" that carry both FileID and FilePath register an
					// upload; a repeated FileID replaces the earlier file in the map.
					if ("1".equals(rs.get(i).getRawValue("BeingState"))
							&& fileId != null
							&& filePath != null) {
						fileMap.put(fileId, new File(filePath));
						
						if(fpro != null){
							//设置表格中的fileName为带扩展的名称
							fpro.putValue("V", WebServiceClient
									.appendExtension(filePath, fileId));
						}
					}

					r.putChildren("Obj", os);
					nrs.add(r);
				}
			}
			// Covers the case where every data row was in state "2", e.g. ROWS of header plus two
			// rows both in state "2" leaves nrs empty.
			if (isMust && nrs.isEmpty()) {
				showNoTableData(currentRow);
				return null;
			}
			ret.putValue("NAME", table.getRawValue("NAME"));
			ret.putChildren("ROWS", nrs);
		}
		return ret;
	}

	/**
	 * Same conversion as buildTableRows, but with no state filter and no attachment tracking.
	 * Because no row is skipped, the header-only check is the only emptiness check needed.
	 */
	private DataNode buildPlainTableRows(int currentRow, DataNode tableRow,
			boolean isMust) {
		DataNode ret = new DataNode();
		String at = tableRow.getRawValue("AT");

		DataNode table = findRowByName(at);
		if (null != table) {

			List<DataNode> rs = table.getChildren("ROWS");

			if (isMust && (rs == null || rs.size() < 2)) {
				showNoTableData(currentRow);
				return null;
			}

			List<DataNode> nrs = new ArrayList<DataNode>();
			if (rs != null && rs.size() > 1) {// 第一行是表头
				for (int i = 1, size = rs.size(); i < size; i++) {
					DataNode r = new DataNode();

					List<DataNode> obs = rs.get(i).getChildren("Obj");
					List<DataNode> os = new ArrayList<DataNode>();
					for (int j = 0, objCount = obs.size(); j < objCount; j++) {
						os.add(toFieldValue(obs.get(j)));
					}
					r.putChildren("Obj", os);
					nrs.add(r);
				}
			}
			ret.putValue("NAME", table.getRawValue("NAME"));
			ret.putChildren("ROWS", nrs);
		}
		return ret;
	}

	/**
	 * A null value becomes "", so every submitted field carries a V.
	 */
	private DataNode createFieldData(String key, String value) {
		DataNode data = new DataNode();
		data.putValue("F", key);
		data.putValue("V", value == null ? "" : value);
		return data;
	}

	/**
	 * Converts one table cell to an F/V pair. DT joins V1 and V2 with a space; NtN and DtD join
	 * them with "-", e.g. V1 "1" and V2 "5" give "1-5". Every other type keeps V1 as V and also
	 * copies V2.
	 */
	public static DataNode toFieldValue(DataNode o) {
		String type = o.getRawValue("FT");
		DataNode r = new DataNode();
		if ("DT".equals(type)) { // Date，Time
			r.putValue("F", o.getRawValue("FD1"));
			r.putValue("V", o.getValueOrEmpty("V1") + " "
					+ o.getValueOrEmpty("V2"));
		} else if ("NtN".equals(type)
				|| "DtD".equals(type)) { // 数字组合、日期组合
			r.putValue("F", o.getRawValue("FD1"));
			r.putValue("V", o.getValueOrEmpty("V1") + "-"
					+ o.getValueOrEmpty("V2"));
		} else {
			r.putValue("F", o.getRawValue("FD1"));
			r.putValue("V", o.getValueOrEmpty("V1"));
			r.putValue("V2", o.getValueOrEmpty("V2"));
		}

		return r;
	}

	/**
	 * S, SS and SM show V2 instead of V1; DT, DtD and NtN join both parts as toFieldValue does;
	 * every other type falls back to V1.
	 */
	public static final String getDisplayValue(DataNode o) {
		String type = o.getRawValue("FT");
		if ("L".equals(type)
				|| "T".equals(type)
				|| "MT".equals(type)
				|| "N".equals(type)
				|| "LU".equals(type)) {

			return o.getValueOrEmpty("V1");
		} else if ("S".equals(type)
				|| "SS".equals(type)
				|| "SM".equals(type)) {
			return o.getValueOrEmpty("V2");
		} else if ("DT".equals(type)) { // Date，Time
			return o.getValueOrEmpty("V1") + " " + o.getValueOrEmpty("V2");
		} else if ("DtD".equals(type)) { // 日期组合
			return o.getValueOrEmpty("V1") + "-" + o.getValueOrEmpty("V2");
		} else if ("NtN".equals(type)) {
			return o.getValueOrEmpty("V1") + "-" + o.getValueOrEmpty("V2");
		}
		return o.getValueOrEmpty("V1");
	}

	/**
	 * 检查指定行，供子类重写
	 */
	public boolean checkRow(DataNode r) {
		return true;
	}

	/* 提示错误 */
	public void showInvalidError(int row) {
		String message = null;
		if (TextUtils.isEmpty(message)) {
			// The message is built from the row's T title.
			message = rows.get(row).getRawValue("T") + "有误！";
		}
		showRowError(row, message);
	}

	/* 提示错误 */
	public void showTimeError(int row) {
		String message = "选择的时间有误，请重新选择！";
		showRowError(row, message);
	}

	/* 提示错误 */
	public void showNoTableData(int row) {
		String message = "请添加表格数据！";
		showRowError(row, message);
	}

	/**
	 * 折叠行
	 * 
	 * @param r
	 * @param isExpand
	 */
	public final void onRowToggled(DataNode r, boolean isExpand) {

	}

	/**
	 * 表格点击时
	 * 
	 * @param r
	 */
	public void onRowClick(DataNode r) {
	}

	/**
	 * Only a call made while onRowClick is still running is dropped; clicks that come one after
	 * another each go through.
	 */
	public final void dispatchRowClick(DataNode row) {
		if (!dispatching) {
			dispatching = true; // 避免触发多次
			onRowClick(row);
			dispatching = false;
		}
	}

	/**
	 * rowIndex < 1 creates a new entry from a deep copy of row 0, the header template, so the template
	 * itself is never modified. Any other value edits ROWS at that index. "_CurType" tells the
	 * entry page which case applies: 1 is new, 2 is edit.
	 */
	public final void openDetail(DataNode r, DataNode table, int rowIndex) {
		DataHolder h = new DataHolder();

		List<DataNode> rs = table.getChildren("ROWS");
		DataNode row;
		String _curType;
		if (rowIndex < 1) {// 以第一行为模板新建
			DataNode template = rs.get(0);
			// The Obj children are copied one by one and set on the new row, so its field nodes
			// are separate from the template's.
			row = template.copy();

			List<DataNode> ob = new ArrayList<DataNode>();

			List<DataNode> obs = template.getChildren("Obj");
			for (int i = 0, size = obs.size(); i < size; i++) {
				ob.add(obs.get(i).copy());
			}
			
			row.putChildren("Obj", ob);
			_curType = "1";
		} else {
			row = rs.get(rowIndex);
			_curType = "2";
		}

		h.putBackupString("_CurType", _curType);
		h.putBackup("ROW", row); // 需要编辑详情的行
		h.putBackup("_Data", table);
		// r is stored as child "List" of the cache node obtained for the holder's data, and that
		// node is saved under the host's own data before the entry page opens.
		DataNode cacheData = host.getCacheBase(h.getData());
		cacheData.putChild("List", r);
		host.setCacheBase(host.getMyData().getData(), cacheData);
		openPage(table, TableEntryPage.class, h);
	}

	/**
	 * Overridable hook; the default ignores r and only navigates.
	 */
	public void openPage(DataNode r, Class<?> page, DataHolder holder) {
		host.to(page, holder);
	}

	public void setListener(ValueChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Merges each returned field into the row with the same FD1 and redraws it. Rows without a
	 * view yet are not redrawn; their view shows the merged values once created.
	 */
	public void applyListValues(String at, DataNode value) {
		if (value != null) {
			List<DataNode> rs = value.getChildren("List");
			if (rs != null) {
				for (int i = 0; i < rs.size(); i++) {
					DataNode r = rs.get(i);

					// Matching is by FD1 among rows; a returned entry with no matching row is
					// ignored.
					DataNode oRow = getRowByField(r.getRawValue("FD1"));
					if (oRow != null) {
						oRow.merge(r);
						
						refreshRowView(oRow);
					}
				}
			}

		}
	}

	/**
	 * valueRow is what isRowHidden reads, so call refreshRowVisibility after changing a value that
	 * other rows' SF may refer to.
	 */
	public void putFieldValue(DataNode row, String value) {
		valueRow.putValue(row.getRawValue("FD1"), value);
	}

	/**
	 * row indexes rows; with no listener set, nothing is shown.
	 */
	public void showRowError(int row, String message) {
		notifyValueChanged(rows.get(row), message);
	}

	public void notifyValueChanged(DataNode row, String currentValue) {
		if (listener != null) {
			listener.onValueChanged(row, currentValue);
		}
	}

	/**
	 * Returns V1 of the first row whose FD1 equals key, or "" for an empty key or no match.
	 */
	public String getValueByField(String key) {
		if (!TextUtils.isEmpty(key)) {
			List<DataNode> rs = rows;
			for (int i = 0, num = rs.size(); i < num; i++) {
				if (key.equals(rs.get(i).getRawValue("FD1"))) {
					return rs.get(i).getRawValue("V1");
				}
			}
		}
		return "";
	}

	/**
	 * Sets both ends of a range row, then redraws it; an unknown key does nothing.
	 */
	public void setRangeValues(String key, String value1, String value2) {
		DataNode row = getRowByField(key);
		if (row != null) {
			row.putValue("V1", value1);
			row.putValue("V2", value2);
			refreshRowView(row);
		}
	}

	public DataNode getRow(int pos) {
		return rows.get(pos);
	}

	/**
	 * Expects every row to already have a view from getView, since the result of getRowView is
	 * used without a null check. Rows hidden by their condition or by IH become GONE; all others
	 * become VISIBLE when not shown.
	 */
	public void refreshRowVisibility() {
		DataNode row;
		
		List<DataNode> rs = rows;
		for (int i = 0, num = rs.size(); i < num; i++) {
			row = rs.get(i);
			FormRow formRow = getRowView(row);
			if (isRowHidden(row)) {
				if (formRow.getVisibility() != View.GONE) {
					formRow.setVisibility(View.GONE);
				}
			}else{
				if (row.isChecked("IH")) { // 是否隐藏
					if (formRow.getVisibility() != View.GONE) {
						formRow.setVisibility(View.GONE);
					}
				}else{
					if (!formRow.isShown()) {
						formRow.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Rows without a created view are skipped.
	 */
	public void refreshRowView(DataNode row) {
		FormRow formRow = getRowView(row);
		if (formRow != null) {
			formRow.refreshView();
		}
	}

	public DataNode findListRowByAt(String at) {
		if (at == null) {
			return null;
		}

		int num = listRows.size();
		for (int i = 0; i < num; i++) {
			DataNode row = listRows.get(i);
			if (at.equals(row.getRawValue("AT"))) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Same search as findListRowByAt but without the null guard, so at must be non-null.
	 */
	public DataNode findListRowByAtKey(String at) {
		for (int i = 0; i < listRows.size(); i++) {
			if (at.equals(listRows.get(i).getRawValue("AT"))) {
				return listRows.get(i);
			}
		}
		return null;
	}

	/**
	 * 显示action菜单
	 * 
	 * @param anchor
	 * @param actions
	 * @param listener
	 */
	protected void showActionMenu(View anchor, ActionItem[] actions,
			ActionItem.IndexListener listener) {

		// context must be a BaseMainActivity, because getMainActivity casts it.
		ButtonDraneRen bDraneRen = new ButtonDraneRen(context, getMainActivity()
				.getContentLayout(), "请选择操作", actions);
		bDraneRen.setListener(listener);
		bDraneRen.show();

	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int pos) {
		return rows.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// convertView is ignored; the cached FormRow for the row is always returned.
		DataNode row = rows.get(pos);
		FormRow formRow = rowViews.get(row);
		if (formRow == null) {
			formRow = createRowView(pos);
			
			// The hidden state is set only when the view is created; later changes go through
			// refreshRowVisibility.
			if(row.isChecked("IH") || isRowHidden(row)){ // 是否隐藏
				formRow.setVisibility(View.GONE);
			}
			rowViews.put(row, formRow);
		}
		return formRow;
	}

	/**
	 * isFirstValue true uses PH1 and false uses PH2. When that placeholder is empty, the message falls
	 * back to "<title> cannot be empty".
	 */
	public void showEmptyError(int row, boolean isFirstValue) {
		String message;
		if (isFirstValue) {
			message = rows.get(row).getRawValue("PH1");
		} else {
			message = rows.get(row).getRawValue("PH2");
		}
		if (TextUtils.isEmpty(message)) {
			message = rows.get(row).getRawValue("T") + "不能为空！";
		}
		showRowError(row, message);
	}

	/**
	 * 提示表单验证的错误
	 * 
	 * @param errorMsg
	 */
	public void showToast(String errorMsg) {
		DialogUtils.showToast(context, errorMsg);

	}

	/**
	 * 验证数据并收集提交的值，同时记录待上传的附件
	 * 
	 * @return 验证是否通过
	 */
	public boolean validateAndCollect() {
		// A fresh map on each run keeps files from an earlier attempt out; only buildTableRows
		// adds to it.
		fileMap = new HashMap<String, File>();
    	DataNode row;
    	String key,type;
    	
		List<DataNode> rs = rows;
		// Value字段中只包括行、列
		List<DataNode> values = new ArrayList<DataNode>();
		List<DataNode> tables = new ArrayList<DataNode>();
		for (int i = 0, rowCount = rs.size(); i < rowCount; i++) {
			row = rs.get(i);
			key = row.getRawValue("FD1");
			// Rows hidden by their SF/SV condition still submit V1, after only the CE check and no
			// required check. Rows hidden only by IH are validated like visible rows.
			if (isRowHidden(row)) { // 是否隐藏
				String value1 = row.getRawValue("V1");
				if (!matchesPattern(value1, row.getRawValue("CE"))) {
					showInvalidError(i);
					return false;
				}
				values.add(createFieldData(key, value1));
			} else {
				type = row.getRawValue("FT");
				if ("P".equals(type)) {
					// P tables are built whether or not the row is required; null means a required
					// table had no data.
					DataNode table = buildTableRows(i, row,row.isChecked("IM")); // 表格
					if (table == null) {
						return false;
					}
					tables.add(table);
				} else if (row.isChecked("IM")) { // 是否必填项
					// Required NtN fails only when both ends are empty. With both present, a lower
					// end above the upper one, e.g. "10" and "5", is a range error. Each end is
					// then checked against CE and submitted under FD1 and FD2.
					if ("NtN".equals(type)) {
						String value1 = row.getRawValue("V1");
						String value2 = row.getRawValue("V2");
						if (TextUtils.isEmpty(value1)) {
							if (TextUtils.isEmpty(value2)) {
								showEmptyError(i, true);
								return false;
							}
						} else {
							if (!TextUtils.isEmpty(value2)
									&& NumberUtils.parseDoubleOrZero(value1) > NumberUtils
											.parseDoubleOrZero(value2)) {
								showRangeError(i);
								return false;
							}
						}

						if (!matchesPattern(value1, row.getRawValue("CE"))) {
							showInvalidError(i);
							return false;
						}
						if (!matchesPattern(value2, row.getRawValue("CE"))) {
							showInvalidError(i);
							return false;
						}
						String fd2 = row.getRawValue("FD2");
						values.add(createFieldData(key, value1));
						values.add(createFieldData(fd2, value2));
					} else if ("DtD".equals(type)) {
						String value1 = row.getRawValue("V1");
						String value2 = row.getRawValue("V2");
						if (TextUtils.isEmpty(value1)) {
							if (TextUtils.isEmpty(value2)) {
								showEmptyError(i, true);
								return false;
							}
						} else if (!TextUtils.isEmpty(value2)
								&& DateUtils.compareDateTimes(value1, value2) > 0) {
							showTimeError(i);
							return false;
						}
						String fd2 = row.getRawValue("FD2");
						values.add(createFieldData(key, value1));
						values.add(createFieldData(fd2, value2));
					} else if ("DT".equals(type)) {
						String value1 = row.getRawValue("V1");
						if (TextUtils.isEmpty(value1)) {
							showEmptyError(i, true);
							return false;
						} else {
							String value2 = row.getRawValue("V2");
							if (TextUtils.isEmpty(value2)) {
								showEmptyError(i, false);
								return false;
							} else {
								values.add(createFieldData(key, value1 + " "
										+ value2));
							}
						}
					} else if ("G".equals(type)
							|| "RC".equals(type)) {
						// do nothing
					} else if ("LS".equals(type)) {
						DataNode table = buildPlainTableRows(i, row, true); // 表格
						if (table == null) {
							return false;
						}
						tables.add(table);
					} else {
						// An empty required value reports showInvalidError, not showEmptyError; L
						// rows skip the CE check.
						String value1 = row.getRawValue("V1");
						if (TextUtils.isEmpty(value1)) {
							showInvalidError(i);
							return false;
						} else {
							if (!"L".equals(type)) {
								if (!matchesPattern(value1,
										row.getRawValue("CE"))) {
									showInvalidError(i);
									return false;
								}
							}
							values.add(createFieldData(key, value1));
						}
					}
				} else {
					// Optional NtN checks the order only when both ends are present.
					if ("NtN".equals(type)) {
						String value1 = row.getRawValue("V1");
						String value2 = row.getRawValue("V2");
						if (!TextUtils.isEmpty(value1)
								&& !TextUtils.isEmpty(value2)
								&& NumberUtils.parseDoubleOrZero(value1) > NumberUtils
										.parseDoubleOrZero(value2)) {
							showRangeError(i);
							return false;
						}
						if (!matchesPattern(value1, row.getRawValue("CE"))) {
							showInvalidError(i);
							return false;
						}
						if (!matchesPattern(value2, row.getRawValue("CE"))) {
							showInvalidError(i);
							return false;
						}
						String fd2 = row.getRawValue("FD2");
						values.add(createFieldData(key, value1));
						values.add(createFieldData(fd2, value2));
					} else if ("DtD".equals(type)) {
						String value1 = row.getRawValue("V1");
						String value2 = row.getRawValue("V2");
						if (!TextUtils.isEmpty(value1)
								&& !TextUtils.isEmpty(value2)
								&& DateUtils.compareDateTimes(value1, value2) > 0) {
							showTimeError(i);
							return false;
						}
						String fd2 = row.getRawValue("FD2");
						values.add(createFieldData(key, value1));
						values.add(createFieldData(fd2, value2));
					} else if ("DT".equals(type)) {
						// Optional DT must be fully empty or fully filled. Both empty submits " ",
						// a single space; just one part filled is an error.
						String value1 = row.getRawValue("V1"); // 日期
						String value2 = row.getRawValue("V2");
						if (TextUtils.isEmpty(value1)) {
							if (!TextUtils.isEmpty(value2)) {
								showEmptyError(i, true);
								return false;
							}
						} else if (TextUtils.isEmpty(value2)) { // 只有日期
							showEmptyError(i, false);
							return false;
						}
						values.add(createFieldData(key, value1 + " " + value2));
					} else if ("G".equals(type)
							|| "RC".equals(type)) {
						// do nothing
					} else {
						if ("L".equals(type)) {
							values.add(createFieldData(key,
									row.getRawValue("V1")));
						} else if ("LS".equals(type)) {
							// With isMust false this never returns null, so the table is always
							// added.
							DataNode table = buildPlainTableRows(i, row,false); // 表格
							if (table != null) {
								tables.add(table);
							}
						} else {
							String value1 = row.getRawValue("V1");
							if (!matchesPattern(value1, row.getRawValue("CE"))) {
								showInvalidError(i);
								return false;
							}
							values.add(createFieldData(key, value1));
						}
					}
				}
			}

		}
		// Reached only when every row passed; any failure returns earlier and leaves the previous
		// formData in place.
		this.formData = new DataNode();
		formData.putChildren("Obj", values);
		formData.putChildren("List", tables);
		return true;
	}
	
	
	/**
	 * 提示区间值的错误
	 * 
	 * @param row
	 */
	public void showRangeError(int row) {
		showRowError(row, "输入的区间值有误，请重新选择！");
	}

	public HashMap<String, File> getFileMap() {
		return fileMap;
	}

	public BaseMainActivity getMainActivity() {
		return ((BaseMainActivity) context);
	}

	public DataNode getFormData() {
		return formData;
	}

	/**
	 * SF names the controlling field in valueRow, SV the value or values that hide this row. A
	 * single SV needs exact equality. A comma list is wrapped in commas so only whole items match:
	 * SV "1,3" with current value "3" searches ",1,3," for ",3," and hides the row, while "13"
	 * does not. A missing current value counts as "".
	 */
	public boolean isRowHidden(DataNode row) {
		DataNode r = row;
		boolean ret;

		String sf = r.getRawValue("SF");// 控制显示字段
		String sv = r.getRawValue("SV");// 控制显示字段值，多个用逗号隔开
		if (sf != null && sv != null && sv.length() > 0) {
			if (sv.indexOf(',') >= 0) {
				String curValue = valueRow.getRawValue(sf);
				curValue = curValue == null ? "" : curValue;
				ret = ("," + sv + ",").indexOf("," + curValue + ",") >= 0;
			} else {
				ret = sv.equals(valueRow.getRawValue(sf));
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * A null key is never ignored.
	 */
	public boolean isIgnored(String key) {
		if (key == null) {
			return false;
		}
		return ignoredKeys.containsKey(key);
	}

	public void addIgnoredKey(String key) {
		ignoredKeys.put(key, null);
	}

	public void onRowUpdated(DataNode row, DataNode sourceRow) {
	}

	public void onRowFieldChanged(DataNode row, int position, String label) {
	}

	public DataNode getRowFooter(DataNode r) {
		return null;
	}
	
	/**
	 * Same first-match search by FD1 as findRowByField, over this.rows.
	 */
	public DataNode getRowByField(String field){
    	if(TextUtils.isEmpty(field)){
    		return null;
    	}
    	List<DataNode> rows = this.rows;
    	for(int r = 0,size = rows.size();r < size;r++){
    		DataNode row = rows.get(r);
    		String fieldName = row.getRawValue("FD1");
    		if(field.equals(fieldName)){
    			return row;
    		}
    	}
    	return null;
    }
	
	public FormRow getRowView(DataNode row){
		return rowViews.get(row);
	}
	
	/**
	 * Picks the FormRow subclass from FT. P and A both use AttachmentField; L and unknown types
	 * use TextValueField. LS rows are added to listRows here, so findListRowByAt only sees LS rows
	 * whose view exists, and each is added once only because getView caches views.
	 */
	public FormRow createRowView(int pos){
		FormRow formRow;
		
		DataNode row = rows.get(pos);
		String type = row.getRawValue("FT");

		if ("G".equals(type)) {// 组行
			formRow = new SectionHeader(this, row);
		} else if ("LS".equals(type)) {// 表格型
			listRows.add(row);
			formRow = new TableGridField(this, row);
		} else if ("P".equals(type)) {
			formRow = new AttachmentField(this, row);
		} else if ("L".equals(type)) {// 单行标签只读
			formRow = new TextValueField(this, row);
		} else if ("LU".equals(type)) { // 标签长文本
			formRow = new LabelField(this, row);
		} else if ("T".equals(type)) { // 单行文本
			formRow = new SingleLineTextRow(this, row);
		} else if ("MT".equals(type)) { // 多行
			formRow = new MultiLineTextRow(this, row);
		} else if ("N".equals(type)) { // 输入
			formRow = new EditField(this, row);
		} else if ("NtN".equals(type)) { // 双输入
			formRow = new DoubleEditField(this, row);
		} else if ("D".equals(type)) {// 日期
			formRow = new DateField(this, row);
		} else if ("DT".equals(type)) {// 时间
			formRow = new DateTimeField(this, row);
		} else if ("DtD".equals(type)) {// 日期双选择
			formRow = new DoubleDateField(this, row);
		} else if("A".equals(type)){ // 附件
			formRow = new AttachmentField(this,row);
		} else if ("S".equals(type)) {
			formRow = new SelectTextField(this, row);
		} else if ("SS".equals(type)) {
			formRow = new PickerTextField(this, row);
		} else if ("SM".equals(type)) {
			formRow = new MultiSelectTextField(this, row);
		} else if ("TC".equals(type)) {
			formRow = new SegmentedTextChoiceField(this, row);
		} else if ("RC".equals(type)) {
			formRow = new MultiTextChoiceField(this, row);
		} else {
			formRow = new TextValueField(this, row);
		}
		return formRow;
		
	}
}
