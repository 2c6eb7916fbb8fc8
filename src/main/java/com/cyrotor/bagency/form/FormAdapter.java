/*
 * Backs a list-based dynamic form in which each DataNode in `records` describes one field, with
 * its type code under "dt", its values under "v1"/"v2" and its field name under "fd1". getView
 * builds one FormRow per record through createView and caches it in viewCache, so later lookups,
 * refreshes and visibility passes reach the same row. storeFieldValue copies a field's primary
 * value into `values`, keyed by field name, and the show and hide rules read that map to decide
 * which rows appear. validateAll and collectValues walk the records in list order to check
 * required fields and to flatten them, plus the table rows held in subRecords, into an output
 * node. The class is abstract and leaves several methods as no-ops or fixed returns.
 */
package com.cyrotor.bagency.form;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.ablum.act.LocalAlbum;
import com.cyrotor.ablum.common.AlbumHelper;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.ContactEditFragment;
import com.cyrotor.bagency.condition.ImageGalleryActivity;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.bagency.popup.PullUpSearchMenu.SearchCallback;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.alvafen.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class FormAdapter extends BaseAdapter {
	protected List<DataNode> records;
	protected DataNode values;
	protected List<DataNode> subRecords;
	private HashMap<String, Void> seenKeys = new HashMap();
	protected Context context;
	
	protected BaseFragment host;
	private ValueChangeListener valueListener;
	/**
	 * Set while onValueChanged runs from dispatchValueChanged, so a change raised inside that hook
	 * does not dispatch again.
	 */
	private boolean notifying;
	private Object tag;
	/**
	 * Keyed by record node; findView and refreshView return or do nothing for a record whose row
	 * getView has not built yet.
	 */
	protected HashMap<DataNode, FormRow> viewCache;
	public DataNode currentRecord;
	/**
	 * Photo record started by takePhoto or pickFromAlbum and handed out by getPendingPhoto once
	 * the capture or pick returns.
	 */
	private DataNode pendingPhoto;
	public interface ValueChangeListener{
		void onChanged(DataNode record,String value);
	}
	/**
	 * Writes visibility only when it differs, so repeated rule passes leave rows that are already
	 * hidden untouched.
	 */
	public static final void hideView(FormRow v){
		if (v.getVisibility()!=View.GONE)
		   v.setVisibility(View.GONE);
	}
	public static final void showView(FormRow v){
		if (v.getVisibility()!=View.VISIBLE)
		   v.setVisibility(View.VISIBLE);
	}
	// Returns whether a show rule applies to the field.
	public boolean applyShowRule(FormRow view,DataNode record){
		// A rule exists only when "mrf" names a field and "mrv" is non-empty; it returns true even
		// when that rule leaves the row inactive.
		boolean hasRule=true;
		String fnMain = record.getRawValue("mrf");
		String fvMain = record.getRawValue("mrv");
		
		if(fnMain!=null && fvMain!=null && fvMain.length()>0){
			boolean isShown;
			// A comma list is matched by wrapping both sides in commas: for mrv "A,B" and a stored
			// value "B", ",A,B," contains ",B," and the row is shown. A missing value becomes "",
			// which matches only an empty entry such as "A,,B".
			if(fvMain.indexOf(',')>=0){
				String currentMain=values.getRawValue(fnMain);
				currentMain=currentMain==null?"":currentMain;
				isShown=("," + fvMain + ",").indexOf("," + currentMain + ",") >=0;
			}else isShown=fvMain.equals(values.getRawValue(fnMain));
			
			view.setActive(isShown);
			
		}else hasRule=false;
		return hasRule;
	}
	/**
	 * Returns true when the row ends up hidden: "ih" hides it outright, otherwise "hrf"/"hrv" are
	 * matched the same way as the show rule; with no hide rule the row's visibility is left as is.
	 */
	public boolean applyHideRule(FormRow view,DataNode record){
		boolean isHidden=false;
		boolean isIgnored=record.isChecked("ih");
		if(isIgnored){
			isHidden=true;
			hideView(view);
		}
		else{
			String fnMain = record.getRawValue("hrf");
			String fvMain = record.getRawValue("hrv");
			if(fnMain!=null && fvMain!=null && fvMain.length()>0){
				if(fvMain.indexOf(',')>=0){
					String currentMain=values.getRawValue(fnMain);
					currentMain=currentMain==null?"":currentMain;
					isHidden=("," + fvMain + ",").indexOf("," + currentMain + ",") >=0;
				}else isHidden=fvMain.equals(values.getRawValue(fnMain));
			if(isHidden){
				hideView(view);
				}
		    else {
				  showView(view);
				}
			}
		}
		return isHidden;
	}
	
	public void onValueChanged(DataNode record){}
	/**
	 * Any call made while a dispatch is already running is dropped instead of queued.
	 */
	public final void dispatchValueChanged(DataNode record){
		if(!notifying){
			notifying=true;
			onValueChanged(record);
			notifying=false;
		}
	}
	
	/**
	 * Builds the display text by type: "so" and "sos" show the name in v2, "dt" joins v1 and v2
	 * with a space, "iTi" joins them with a dash (v1 "10", v2 "20" gives "10-20"), and every other
	 * type shows v1.
	 */
	public static final String formatValue(DataNode record){
		String t=record.getRawValue("dt");
		if("so".equals(t) || "sos".equals(t))return record.getValueOrEmpty("v2");
		if("dt".equals(t))return record.getValueOrEmpty("v1") + " " + record.getValueOrEmpty("v2");
		if("iTi".equals(t))return record.getValueOrEmpty("v1") + "-" + record.getValueOrEmpty("v2");
        else return record.getValueOrEmpty("v1");
	}  
	/**
	 * Null record lists become empty lists, so later loops need no null checks. The default
	 * listener shows each message as a toast, and that is how validation errors from showErrorAt
	 * reach the user.
	 */
	public FormAdapter(BaseFragment host,List<DataNode> recordList,List<DataNode> subRecordList){
		this.host=host;
		context=host.getActivity();
		values=new DataNode();
		records=recordList;
		if(records==null)records=new ArrayList();
		subRecords=subRecordList;
		if(subRecords==null)subRecords=new ArrayList();
		viewCache=new HashMap();
		if(host instanceof com.cyrotor.bagency.condition.BaseFragment){
			com.cyrotor.bagency.condition.BaseFragment f=(com.cyrotor.bagency.condition.BaseFragment)host;
			f.setMyTag(this);
		}
		this.setValueChangeListener(new ValueChangeListener(){
			@Override
			public void onChanged(DataNode record, String value)
			{
				UiUtils.showToast(context,value);
			}
		});
	}
	/**
	 * Builds the picker behavior for one selection field; every selection and clear writes the
	 * field, then refreshes its row, stores its value, reruns visibility and calls onValueChanged,
	 * in that order.
	 */
	public SearchCallback createSearchCallback(final DataNode field,DataNode related){
		return new SearchCallback(){
			@Override
			public Result performQuery(ApiAsyncTask task,String text)
			{
				// A field with "rf" filters its options by the v1 of the record whose fd1 equals
				// that name, giving a cascading list; without "rf" the parent value is "".
				String parentValue=!field.isEmpty("rf")?getFieldValue(field.getRawValue("rf"),"v1"):"";
				return App.bagencyManager.getParamList(task,field.getRawValue("pn"),parentValue,text,"");
			}
			@Override
			public String getInitialText(String text)
			{
				return super.getInitialText(text);
			}
			@Override
			public List<DataNode> parseResult(Context context,Result ret)
			{
				return ret.isOk()?ret.getContentList():null;
			}
			@Override
			public void onItemSelected(int index,DataNode item)
			{
				// For a range field the chosen Code is split on a dash: "10-20" gives 10 and 20,
				// "10-" splits to one part and gives 10 and "", and "1-2-3" or a code without a
				// dash gives 0 and 0.
				String type=field.getRawValue("dt");
				if("iTi".equals(type)){
					String code=item.getValueOrEmpty("Code");
					String[] parts;
					if(code.indexOf("-")>=0){
						parts=code.split("-");
						if(parts.length==1){
							parts=new String[]{parts[0],""};
						}else if(parts.length!=2){
							parts=new String[]{"0","0"};
						}
					}else{
						parts=new String[]{"0","0"};
					}
					field.putValue("v1",parts[0]);
					field.putValue("v2",parts[1]);
				}else if("tags".equals(type)){
					((TagListField)findView(field)).addItem(item);
				}else{
					// Only a different code clears the fields that depend on this one; picking the
					// current item again keeps them.
					if(!item.getValueOrEmpty("Code").equals(field.getRawValue("v1"))){
						clearDependentValues(field);
					}
					field.putValue("v1",item.getRawValue("Code"));
					field.putValue("v2",item.getRawValue("Name"));
				}
				refreshView(field);
				// Storing before refreshIfNeeded makes the visibility rules see the new value.
				storeFieldValue(field,field.getRawValue("v1"));
				refreshIfNeeded(field);
				onValueChanged(field);
			}
			@Override
			public boolean isSearchEnabled()
			{
				// The search box is offered only for "sos" and "tags" fields.
				return "sos".equals(field.getRawValue("dt")) || "tags".equals(field.getRawValue("dt"));
			}
			@Override
			public boolean isSelectedItem(DataNode item, DataNode record)
			{
				if(record==null){
					return false;
				}
				return record.getValueOrEmpty("v1").equals(item.getRawValue("Code"));
			}
			@Override
			public String getTitle()
			{
				return "请选择" + field.getRawValue("dn");
			}
			@Override
			public DataNode getDefaultItem()
			{
				return field;
			}
			public boolean isClearEnabled()
			{
				return true;
			}
			@Override
			public void onClear()
			{
				field.getRawValue("dt");
				// Empties both values and the dependent fields, then runs the same refresh, store,
				// visibility and hook sequence as a selection.
				field.putValue("v1",(String)null);
				field.putValue("v2",(String)null);
				clearDependentValues(field);
				refreshView(field);
				storeFieldValue(field,field.getRawValue("v1"));
				refreshIfNeeded(field);
				onValueChanged(field);
			}
		};
	}
	/**
	 * A row flagged "_IsNew" always gets the row menu; other rows get it only when the table node
	 * has "ShowDelMenu". An index past the last row shows nothing.
	 */
	public void updateRowDeleteMenu(TableField tableField,View v,DataNode record,DataNode subRecord,int rowIndex){
		List<DataNode> rows=subRecord.getChildren("Rows");
		if(rows.size()>rowIndex){
			if(rows.get(rowIndex).isChecked("_IsNew")){
				tableField.showRowMenu(v,rowIndex);
				return;
			}
			if(subRecord.isChecked("ShowDelMenu"))tableField.showRowMenu(v,rowIndex);
		}
	}
	public void onRecordAttached(DataNode record){
	
	}
	public void onRecordDetached(DataNode record){
		
	}
	public void onRecordSelected(DataNode record){}
	public String getQueryPrefix(){return "";}
	public void setTag(Object tag){
		this.tag=tag;
	}
	public Object getTag(){
		return this.tag;
	}
	public boolean acceptsValue(DataNode record,String value){return false;}
	public void notifyValueChanged(DataNode record,String value){
		if(valueListener!=null)valueListener.onChanged(record,value);
	}
	public boolean isRefreshEnabled(){return false;}
	public View createCustomView(DataNode record){return null;}
	/**
	 * Maps each "dt" code to a row class; any code not listed falls back to ValueItem, and "hd"
	 * builds a ValueItem that starts out GONE.
	 */
	public FormRow createView(int position){
		FormRow view=null;
		DataNode record=records.get(position);
		String t=record.getRawValue("dt");
		if("l".equals(t))view=new ValueItem(this,record);
		else if("t".equals(t)) view=new SingleLineTextField(this,record);
		else if("mt".equals(t))view=new MultiLineTextField(this,record);
		else if("so".equals(t))view=new SelectRowPlainItem(this,record);
		else if("sos".equals(t))view=new SelectRowItem(this,record);
		else if("i".equals(t))view=new InputItem(this,record);
		else if("iTi".equals(t))view=new DualInputItem(this,record);
		else if("dt".equals(t))view=new DateTimeFieldItem(this,record);
		else if("d".equals(t))view=new SingleTextItem(this,record);
		else if("dTd".equals(t))view=new TextPairItem(this,record);
		else if("seg".equals(t))view=new ChoiceItem(this,record,3);
		else if("sex".equals(t))view=new ChoiceItem(this,record,1);
		else if("yn".equals(t))view=new ChoiceItem(this,record,0);
		else if("gp".equals(t))view=new AddImageRowItem(this,record);
		else if("hd".equals(t)){
			view=new ValueItem(this,record);
			view.setVisibility(View.GONE);
		}
		else if("ls".equals(t))view=new TableField(this,record);
		else if("photo".equals(t))view=new PhotoGridItem(this,record);
		else if("tags".equals(t))view=new TagListField(this,record);
		else if("gm".equals(t))view=new ClickableRowItem(this,record);
		else if("gs".equals(t))view=new SpacerItem(this,record);
		else if("lt".equals(t))view=new ThreeColumnItem(this,record);
		else if("btn".equals(t))view=new SubmitButtonItem(this, record);
		else if("pwd".equals(t))view=new EditItem(this, record);
		else if("mt2".equals(t))view=new ScaledTextField(this, record);
		else if("ss".equals(t))view=new LevelPickerField(this, record);
		else if("to".equals(t))view=new OperationTextField(this, record);
		else view=new ValueItem(this,record);
		return view;
	}
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		FormRow view=null;
		DataNode record=records.get(position);
		view=viewCache.get(record);
		if(view==null){
			view=createView(position);
			applyHideRule(view,record);
			viewCache.put(record, view);
			
		}
		return view;
	}
	@Override
	public int getCount()
	{
		return records.size();
	}

	@Override
	public Object getItem(int position)
	{
		return records.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Item ids are simply list positions.
		return position;
	}
	private String requiredMessage(DataNode record){
		return "[" + record.getRawValue("dn") + "]为必填项，请填写！";
	}
	private String dateRequiredMessage(DataNode record){
		return "您必须填写[" + record.getRawValue("dn") + "]的日期部分，请填写！";
	}
	private String rangeMessage(DataNode record){
		return "[" + record.getRawValue("dn") + "]起始值[" + record.getValueOrEmpty("v1") + "]大于结束值[" + record.getValueOrEmpty("v2") + "]，请重新填写！";
	}
	private String requiredParenMessage(DataNode record){
		return "(" + record.getRawValue("dn") + ")为必填项，请填写！";
	}
	/**
	 * Routes the message through the value listener, which by default shows it as a toast.
	 */
	public void showErrorAt(int index,String msg){
		notifyValueChanged(records.get(index),msg);
	}
	/**
	 * Returns the first table node whose "Name" matches, or null when none does.
	 */
	public DataNode findSubRecordByName(String name){
		int len=subRecords.size();
		DataNode ret=null;
		for(int i=0;i<len;i++){
			DataNode subRecord=subRecords.get(i);
			if (subRecord.getValueOrEmpty("Name").equals(name)){
				ret=subRecord; break;
			}
		}
		return ret;
	}
	/**
	 * Checks fields in list order and stops at the first failure, reporting that field's message
	 * and returning false.
	 */
	public boolean validateAll(){
		int len=records.size();
		for(int i=0;i<len;i++){
			DataNode record=records.get(i);
			String type=record.getRawValue("dt");
			String v1=record.getValueOrEmpty("v1");
			View view=findView(record);
			if(view==null)view=getView(i,null,null);
			// Hidden or gone fields are skipped, so a rule-hidden required field never blocks
			// submission; a record without a view in the cache has its view built first.
			if(view.getVisibility()!=View.VISIBLE)continue;
			if(record.isChecked("mf")){
				// A required range needs both ends filled and the start not above the end when
				// both are parsed as numbers: v1 "30" with v2 "20" fails with the range message.
				if("iTi".equals(type)){
					if(CommonUtils.isEmptyString(v1) || CommonUtils.isEmptyString(record.getRawValue("v2"))){
						showErrorAt(i,requiredMessage(record));
						return false;
					}else 
						if(NumberUtils.parseDoubleOrZero(v1) >NumberUtils.parseDoubleOrZero(record.getRawValue("v2"))) {
							showErrorAt(i,rangeMessage(record));
							return false;
						}
					
				}else if("dt".equals(type)){
					if(CommonUtils.isEmptyString(v1)) {
						showErrorAt(i,dateRequiredMessage(record));
						return false;
					}
				}else if("ls".equals(type)){
					// A table needs more than one row, since row 0 is not counted as data and
					// collectValues skips it too. The error is shown at the record just before the
					// table, or at the table itself when it is first.
					DataNode subRecord=findSubRecordByName(record.getRawValue("fd1"));
		            List<DataNode> rows=subRecord.getChildren("Rows");
		            if(rows==null || rows.size()<=1) {
		            	int p=(i-1)<0?i:(i-1);
		            	showErrorAt(p,requiredParenMessage(record));
		            	return false;
		            }
				}
				else {
					// Photo-group fields are exempt from the required check.
					if(!"gp".equals(type) && CommonUtils.isEmptyString(v1)) {
						showErrorAt(i,requiredMessage(record));
						return false;
					}
				}
			}else{
				// An optional range is checked only when at least one end has text; then the start
				// must not exceed the end.
				if(!"dt".equals(type) && "iTi".equals(type)
						&& (v1.length()>0 || record.getValueOrEmpty("v2").length()>0)
						&& NumberUtils.parseDoubleOrZero(v1) > NumberUtils.parseDoubleOrZero(record.getRawValue("v2"))){
					showErrorAt( i,rangeMessage(record));
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Writes each field under its "fd1" name. "iTi" puts v1 and v2 under fd1 and fd2, "dt" joins
	 * them with a space and trims, so a date with no time stays bare, and "dTd" joins them with
	 * "^", so two empty values give "^". "gp" and "ls" fields produce no top-level value.
	 */
	public void collectValues(DataNode target){
		int len=records.size();
		for(int i=0;i<len;i++){
			DataNode record=records.get(i);
			String type=record.getRawValue("dt");
			if("iTi".equals(type)){
				target.putValue(record.getRawValue("fd1"),record.getRawValue("v1"));
				target.putValue(record.getRawValue("fd2"),record.getRawValue("v2"));
			}else if("dt".equals(type)){
				target.putValue(record.getRawValue("fd1"),(record.getValueOrEmpty("v1")+" "+record.getValueOrEmpty("v2")).trim());
			}else if("dTd".equals(type)){
				target.putValue(record.getRawValue("fd1"),record.getValueOrEmpty("v1") + "^" +record.getValueOrEmpty("v2"));
			}else if(!"gp".equals(type) && !"ls".equals(type)){
			    target.putValue(record.getRawValue("fd1"),record.getRawValue("v1"));
			}
		}
		if(!CommonUtils.isEmptyList(subRecords)){
			int rl=subRecords.size();
			for(int k=0;k<rl;k++){
				DataNode subRecord=subRecords.get(k);
				List<DataNode> rows=subRecord.getChildren("Rows");
				// Row 0 of each table is skipped; every later row becomes a child named after the
				// table's "Name", flagged "FlagDeleted" "0".
				if(rows.size()>1){
					int c=rows.size();
					for(int i=1;i<c;i++){
						DataNode inner=rows.get(i);
						DataNode v1=new DataNode();
						List<DataNode> cells=inner.getChildren("Row");
						v1.putValue("FlagDeleted","0");
						int c1=cells.size();
						for(int ks=0;ks<c1;ks++){
							DataNode cell=cells.get(ks);
							String t=cell.getRawValue("dt");
							if("iTi".equals(t)){
								v1.putValue(cell.getRawValue("fd1"),cell.getRawValue("v1"));
								v1.putValue(cell.getRawValue("fd2"),cell.getRawValue("v2"));
							}else if("dt".equals(t)){
								v1.putValue(cell.getRawValue("fd1"),(cell.getValueOrEmpty("v1")+" "+cell.getValueOrEmpty("v2")).trim());
							}else if("gp".equals(t) || "ls".equals(t)){
								continue;
							}else
							    v1.putValue(cell.getRawValue("fd1"),cell.getRawValue("v1"));
						}
						target.addChild(subRecord.getRawValue("Name"),v1);
					}
				}
				// Rows under "_DelRows" are sent flagged "FlagDeleted" "1", even when the table
				// has no live rows left.
				List<DataNode>delRecords=subRecords.get(k).getChildren("_DelRows");
				if(!CommonUtils.isEmptyList(delRecords)){
					int c=delRecords.size();
					for(int i=0;i<c;i++){
						DataNode inner=delRecords.get(i);
						DataNode v1=new DataNode();
						List<DataNode> cells=inner.getChildren("Row");
						v1.putValue("FlagDeleted","1");
						int c1=cells.size();
						for(int ks=0;ks<c1;ks++){
							DataNode cell=cells.get(ks);
							String t=cell.getRawValue("dt");
							if("iTi".equals(t)){
								v1.putValue(cell.getRawValue("fd1"),cell.getRawValue("v1"));
								v1.putValue(cell.getRawValue("fd2"),cell.getRawValue("v2"));
							}else if("dt".equals(t)){
								v1.putValue(cell.getRawValue("fd1"),(cell.getValueOrEmpty("v1")+" "+cell.getValueOrEmpty("v2")).trim());
							}else if("gp".equals(t) || "ls".equals(t)){
								continue;
							}else
							    v1.putValue(cell.getRawValue("fd1"),cell.getRawValue("v1"));
						}
						target.addChild(subRecord.getRawValue("Name"),v1);
					}
				}	
			}
				
				
		}
	}

	public FormRow findView(DataNode record)
	{
		return viewCache.get(record);
	}

	public void refreshView(DataNode record)
	{
		FormRow view=viewCache.get(record);
		if(view!=null) view.refresh();
	}

	/**
	 * Only records whose rows are cached are touched. A hide match wins, "hd" rows stay GONE, and
	 * a row without a show rule is made VISIBLE unless View.isShown already reports it on screen.
	 */
	public void refreshVisibility()
	{
		List<DataNode> ll=records;
		int len=ll.size();
		for(int i=0;i<len;i++){
			DataNode record=ll.get(i);
			FormRow view=findView(record);
			if(view==null)continue;
			if(applyHideRule(view,record))continue;
			String type=record.getRawValue("dt");
			if("hd".equals(type)){
				if(view.getVisibility()!=View.GONE)
					view.setVisibility(View.GONE);
			}else if(!applyShowRule(view,record)){
				if(view.isShown())continue;
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opens a picker for a photo's category; the chosen Name is written to "ImageType" on the
	 * record and to the trigger view's inner text. The host is cast without a type check, and the
	 * method always returns true.
	 */
	public boolean showSearchMenu(final View triggerView,List<DataNode> records, final DataNode record)
	{
		((com.cyrotor.bagency.condition.BaseFragment)host).showDraneRenForListSearch(new SearchCallback(){
			@Override
			public Result performQuery(ApiAsyncTask task,String text)
			{
				return App.bagencyManager.getParamList(task,getQueryPrefix(),"",text,"");
			}
			@Override
			public List<DataNode> parseResult(Context context,Result ret)
			{
				
				List<DataNode> ra=null;
				// Any exception while reading the result is swallowed and gives a null list.
				try{ra=ret.getContentList();}catch(Exception e){}
				return ra;
			}
			@Override
			public void onItemSelected(int index,DataNode item)
			{
				record.putValue("ImageType",item.getRawValue("Name"));
				((TextView)triggerView.findViewById(R.id.inner_text)).setText(record.getRawValue("ImageType"));
			}
			@Override
			public boolean isSearchEnabled()
			{
				return false;
			}
			@Override
			public void onClear()
			{
				
			}
			@Override
			public boolean isSelectedItem(DataNode item, DataNode record)
			{
				if(record==null){
					return false;
				}
				return record.getValueOrEmpty("ImageType").equals(item.getRawValue("Name"));
			}
			@Override
			public String getTitle()
			{
				return "请选择照片的类别";
			}
			
		});
		
		return true;
	}
	public DataNode findDependency(DataNode record)
	{
		return null;
	}
	/**
	 * Looks up the first record whose "fd1" equals the given name and returns its value for `key`;
	 * it returns null for an empty name or when no record matches.
	 */
	public String getFieldValue(String field,String key)
	{
		if(!CommonUtils.isEmptyString(field)){
			List<DataNode> ll=records;
			int len=ll.size();
			for(int i=0;i<len;i++){
		    	if(field.equals(ll.get(i).getRawValue("fd1"))){
		    		return ll.get(i).getRawValue(key);
		    	}
		   }
		}
		return null;
	}

	public void storeFieldValue(DataNode record,String value)
	{
		// `values` is keyed by the record's field name, the same key the "mrf" and "hrf" rules
		// look up.
		values.putValue(record.getRawValue("fd1"),value);
	}

	public void loadImage(ImageView image,DataNode record,int width,int height)
	{
		String path=record.getValueOrEmpty("ImagePath");
		// Paths starting with "http" (which also covers https) load as URLs; anything else loads
		// as a local file, center-cropped to the given size.
		if(path.startsWith("http"))
		   com.squareup.picasso.Picasso.with(context).load(path).resize(width,height).centerCrop().into(image);
		else com.squareup.picasso.Picasso.with(context).load(new File(path)).resize(width,height).centerCrop().into(image);
	}

	public void loadImageWithCallback(ImageView image,String path,com.squareup.picasso.Callback callback)
	{
		if(path.startsWith("http"))
		   com.squareup.picasso.Picasso.with(context).load(path).into(image,callback);
		else com.squareup.picasso.Picasso.with(context).load(new File(path)).into(image,callback);
	}

	public void refreshIfNeeded(DataNode record)
	{
		// Only fields flagged "fr" trigger a visibility pass after a change.
		if(record.isChecked("fr")){
			refreshVisibility();
		}
	}

	public void showActionMenu(View triggerView, List<ActionItem> items,final ActionItem.ActionListener actionListener)
	{
		((com.cyrotor.bagency.condition.BaseFragment)host).showDraneRenForButton("请选择您要执行的操作",items,actionListener);
	}
	
	public boolean isRecordEnabled(DataNode record)
	{
		return true;
	}

	/**
	 * The pending record and the camera intent use the same generated id, so "ImagePath" already
	 * points at the file the camera will write.
	 */
	public void takePhoto(Activity activity)
	{
		String id=CommonUtils.generateUuid();
		pendingPhoto = new DataNode();
		
		pendingPhoto.putValue("ImageType","");
		pendingPhoto.putValue("ImageID",id);
		pendingPhoto.putValue("ImagePath",ImageFileUtil.getImageFile(id).getAbsolutePath());
		ActivityStarter.takePhoto(activity,ImageFileUtil.getImageFile(id));
	}
	/**
	 * Unlike takePhoto this sets no "ImagePath"; the album activity is started with request code
	 * 2001, and the chosen images come back through loadImageRecords.
	 */
	public void pickFromAlbum(Activity activity)
	{
		String id = CommonUtils.generateUuid();
		pendingPhoto = new DataNode();
		pendingPhoto.putValue("ImageType", "");
		pendingPhoto.putValue("ImageID",id);
		ActivityStarter.startForResult(activity,LocalAlbum.class,2001);
	}
	public DataNode getPendingPhoto()
	{
		return pendingPhoto;
	}
	/**
	 * Builds records only when the album helper reports a change, and resets that flag. Each
	 * selected image gets the given type, a fresh id and a path resolved from its URI; the shared
	 * selection is cleared whether or not anything was built.
	 */
	public List<DataNode> loadImageRecords(String type){
    	List<DataNode> ar=new ArrayList<DataNode>();
		if (AlbumHelper.getInstance().hasChanged()){

			AlbumHelper.getInstance().setChanged(false);

			List<AlbumHelper.ImageItem> selected = AlbumHelper.getInstance().getSelectedImages();

			Activity activity=(Activity)context;

			for (int i = 0;i < selected.size();i++){
				DataNode r = new DataNode();

				r.putValue("ImageType",type);
				r.putValue("ImageID",CommonUtils.generateUuid());
				r.putValue("ImagePath",ActivityStarter.getPathFromUri(activity,Uri.parse(selected.get(i).getUri())));
				ar.add(r);
			}

			selected.clear();
		}
		AlbumHelper.getInstance().getSelectedImages().clear();
    	return ar;	
    }
	public List<DataNode> loadAllImages(){
		return loadImageRecords("");
	}
	/**
	 * An index of -1 opens the editor in new-entry mode and passes row 0 as the template row; a
	 * host that is not a condition BaseFragment opens nothing.
	 */
	public final void openDetailFragment(DataNode record,DataNode subRecord,int idx)
	{
		com.cyrotor.bagency.condition.BaseFragment frag=null;
		if(host instanceof com.cyrotor.bagency.condition.BaseFragment)frag=(com.cyrotor.bagency.condition.BaseFragment)host;
		else return;
		frag.setMyTag(this);
		frag.toFragment(ContactEditFragment.class,ContactEditFragment.newContactInstance(frag,idx ==-1,subRecord,subRecord.getChildren("Rows").get(idx !=-1?idx:0),getDetailParent(record)));
	}
	public void openListFragment(List<DataNode> records,DataNode inner,boolean readOnly)
	{
		com.cyrotor.bagency.condition.BaseFragment frag=null;
		if(host instanceof com.cyrotor.bagency.condition.BaseFragment)frag=(com.cyrotor.bagency.condition.BaseFragment)host;
		else return;
		frag.toFragment(ImageGalleryActivity.class,ImageGalleryActivity.openImageGallery(frag,records,inner,readOnly));
	}
	/**
	 * Only the "lstContact" field opens a detail editor; other fields are left untouched.
	 */
	public void refreshListField(DataNode record)
	{
		String fieldName=record.getRawValue("fd1");
		if("lstContact".equals(fieldName)){
			openDetailFragment(findListRecord(fieldName),findSubRecordByName(fieldName),-1);	
		}
	}
	public DataNode getDetailParent(DataNode record)
	{
		return null;
	}
	/**
	 * Returns the first "ls" record with the given field name, or null.
	 */
	public DataNode findListRecord(String fn){
		if(!CommonUtils.isEmptyString(fn)){
			List<DataNode> ll=records;
			int len=ll.size();
			for(int i=0;i<len;i++){
				String type=ll.get(i).getRawValue("dt");
		    	if("ls".equals(type) && fn.equals(ll.get(i).getRawValue("fd1"))){
		    		return ll.get(i);
		    	}
		    }
		}
		return null;
	}
	/**
	 * Clears v1 of every record whose "rf" names this field; v2 is also cleared except for "tags"
	 * and "seg". Only direct dependents are cleared, so fields further down a chain keep their
	 * values.
	 */
	public void clearDependentValues(DataNode record){
		String fn=record.getRawValue("fd1");
		if(CommonUtils.isEmptyString(fn))return;
		final int len=records.size();
		for(int i=0;i<len;i++){
			DataNode dependent=records.get(i);
			if(fn.equals(dependent.getRawValue("rf"))){
				records.get(i).putValue("v1","");
				String t1=records.get(i).getRawValue("dt");
				if(!"tags".equals(t1) && !"seg".equals(t1)){
					records.get(i).putValue("v2","");
				}
				refreshView(records.get(i));
			}
		}
	}
	/**
	 * Unlike refreshVisibility this reads every record's row without a null check, so each row
	 * must already be built by getView; rows without a show rule are also refreshed.
	 */
	public void applyVisibilityRules(){
		List<DataNode> ll=records;
		int len=ll.size();
		for(int i=0;i<len;i++){
			DataNode record=ll.get(i);
			FormRow view=findView(record);
			if(applyHideRule(view,record))continue;
			String type=record.getRawValue("dt");
			if("hd".equals(type)){
				if(view.getVisibility()!=View.GONE)view.setVisibility(View.GONE);
			}else if(!applyShowRule(view,record)){ 
				if(!view.isShown())view.setVisibility(View.VISIBLE);
				view.refresh();
			}
		}
	}
	/**
	 * "tags" keep everything but their primary value, "ss" also drop their "_Level" child, and
	 * "hd" keep their values. Every stored value is then set to "" before the visibility rules are
	 * applied again.
	 */
	public void resetAllRecords()
	{
		int len=records.size();
		for(int i=0;i<len;i++){
			DataNode r=records.get(i);
			String t1=r.getRawValue("dt");
			if("tags".equals(t1)){
				CommonUtils.clearPrimaryValue(r);
			}else if("ss".equals(t1)){
				CommonUtils.clearAllValues(r);
				r.putChild("_Level",(DataNode)null);
			}else{
				if(!"hd".equals(t1))CommonUtils.clearAllValues(r);
			}
			storeFieldValue(r,"");
		}
		applyVisibilityRules();
	}

	public DataNode findRecordByField(String field)
	{
		if(!CommonUtils.isEmptyString(field)){
			List<DataNode> ll=records;
			int len=ll.size();
			for(int i=0;i<len;i++){
		    	if(field.equals(ll.get(i).getRawValue("fd1"))){
		    		return ll.get(i);
		    	}
		    }
		}
		return null;
	}

	/**
	 * The values are written again after the refresh, so whatever the row's refresh wrote into
	 * v1/v2 is replaced by the given values; `values` and visibility are not updated here.
	 */
	public void setRecordValues(String field,String v1,String v2)
	{
		DataNode record=findRecordByField(field);
		if(record!=null){
			record.putValue("v1",v1);
			record.putValue("v2",v2);
			refreshView(record);
			record.putValue("v1",v1);
			record.putValue("v2",v2);
		}
		
	}

	public void setValueChangeListener(ValueChangeListener valueChangeListener)
	{
		this.valueListener=valueChangeListener;
	}
}
