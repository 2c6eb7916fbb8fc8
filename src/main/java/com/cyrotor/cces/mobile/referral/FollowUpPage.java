/*
 * Builds a customer follow-up form: fixed rows for the customer, a follow-up result, free text
 * with voice input and a next reminder time, plus custom rows that depend on the chosen result.
 * Picking a follow-up result stores the picked node in the bundle backup, and refreshFollowItems
 * then rebuilds the custom rows from that node's ItemList. Single-choice codes go into
 * singleChoiceValues and multi-choice items into checkedItems. submit later merges both into the
 * form data and sends it as JSON in a background SafeTask. The draft form is cached in the backup
 * on destroy unless back() ran first, and onActivityCreated restores it once.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.JsonUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.alvafen.util.CommonUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.draneren.RemoteFilterMenu;

/**
 * 添加跟进
 *
 */
public class FollowUpPage extends MobileBaseFragment {
	
	/**
	 * Dialog shown while the voice button is held down; its volume image is looked up in
	 * startRecording.
	 */
	com.cyrotor.cces.view.RecordDialog recordDialog;
	private ImageView volumeImage;
	/**
	 * Seven amplitude images, indexed 0 to 6 by onVolumeChanged.
	 */
	private Drawable[] ampDrawables;
	
	private LinearLayout parentLayout;
	
	//FormBuilder：进行表单控件和表单值采集
	private FormBuilder formBuilder;
	/**
	 * Builder for the custom rows of the chosen follow-up result; null when that result has no
	 * ItemList rows, and submit then skips its validation.
	 */
	private FormBuilder2 listBuilder;
	/**
	 * Container added between the follow-up result row and the follow-up content row, so custom
	 * rows appear in that spot.
	 */
	private LinearLayout listLayout;
	//客户资料
	private DataNode customer;
	/**
	 * Kept so onDestroy can hand it to removeTask.
	 */
	private SafeTask followTask;

	private int curType;// 1:公客池 2：任务中心 其他个人
	/**
	 * True from onActivityCreated until back() runs; onDestroy only caches the draft form while it
	 * is true.
	 */
	private boolean canCache;

	/**
	 * Text field that receives the dictated text.
	 */
	private EditText goalEdit;
	private SafeTask voiceTask;

	/**
	 * Partial dictation results keyed by their "sn" field; the LinkedHashMap keeps arrival order,
	 * and a repeated sn replaces its earlier text.
	 */
	private HashMap<String, String> voiceResults = new LinkedHashMap<>();
	
	private SpeechRecognizer recognizer;
		
	private String engineType = SpeechConstant.TYPE_CLOUD;
	
	/**
	 * Speech settings read in setRecognizerParams; opened in onActivityCreated, so that must run
	 * before recording starts.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Option lists of the current single- and multi-choice custom rows, keyed by item code;
	 * refreshFollowItems uses its keys to clear earlier codes before it builds new rows.
	 */
	private HashMap<String,List<DataNode>> listValues = new HashMap<>();
	
	/**
	 * Whole item nodes of multi-choice rows, keyed by code, so submit can map the checked names
	 * back to codes.
	 */
	private HashMap<String, DataNode> checkedItems = new HashMap<>();
	
	/**
	 * Chosen value codes for single-choice rows and for NextWarnDate. The same node is stored in
	 * the bundle backup under "_SingleChoiceValues", so the choices survive the fragment being
	 * rebuilt.
	 */
	private DataNode singleChoiceValues;
	
	/**
	 * Handles one recognizer callback. The words are appended straight to goalEdit. On the last
	 * result, the trimmed text of the whole field, which also holds anything typed, is uploaded if
	 * it is not empty.
	 */
	private void appendResult(RecognizerResult results, boolean isLast){
		String text = JsonUtils.extractWords(results.getResultString());
		String sn = null;
		try {
			JSONObject obj = new JSONObject(results.getResultString());
			sn = obj.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing or unparsable sn leaves the key null, so such results share one entry.
		voiceResults.put(sn, text);
		StringBuffer resultBuffer = new StringBuffer();
		for(Object s:voiceResults.keySet()) {
			resultBuffer.append(voiceResults.get(s));
		}
		goalEdit.append(text);
		String s = goalEdit.getText().toString().trim();
		if (isLast) {
			if (s.length() == 0) {
			} else {
				uploadVoice(s);
			}
		}
		// Keeps the cursor after the appended text.
		goalEdit.setSelection(goalEdit.length());
		
	}
	
	private InitListener initListener = new InitListener() {

		@Override
		public void onInit(int errorCode) {
		}
	};
	
	/**
	 * Shows the options by their Name. The chosen index is used both for the shown Name and for
	 * the Value code stored in singleChoiceValues, so items must be the same list as
	 * listValues.get(key).
	 */
	private void showSingleChoice(final String key, final TextView view, final List<DataNode> items) {
		
		DialogUtils.showListSelection
				(context, view.getHint().toString(), view.getText().toString(), items, "Name", new DialogUtils.ClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						view.setText(items.get(which).getRawValue("Name"));
						singleChoiceValues.putValue(key, listValues.get(key).get(which).getRawValue("Value"));
					}
				});	
	}
	
	/**
	 * Rebuilds the shown text from all checked flags on each change. For example, with options A,
	 * B, C and flags true, false, true, the builder holds ",A,C" and the view shows "A,C"; no
	 * flags set shows an empty text. Codes are not stored here; submit derives them from this
	 * text.
	 */
	private void showMultiChoice(final String key, final TextView view, final List<DataNode> items) {
		
		DialogUtils.showItemPicker
				(context, view.getHint().toString(), items, view.getText().toString(), "Name", new DialogUtils.ItemClickListener() {
					
					@Override
					public void onCheckedChanged(boolean[] values, int which, boolean isChecked) {
												
						StringBuilder sb = new StringBuilder();															
						int len = values.length;

						for(int i = 0; i < len; ++i) {
							if (values[i]) sb.append(",").append(items.get(i).getRawValue("Name"));
						}

						if (sb.length() == 0) view.setText("");
						else view.setText(sb.substring(1));
						
					}
				});
	}

	/**
	 * 页面元素初始化
	 */
	protected void initView() {
		
		// Builds the fixed rows. curType and customer must already be set, which onActivityCreated
		// does before it calls here.
		parentLayout = (LinearLayout) this.findViewById(R.id.layout_parent);
		if(curType==2)
			this.setTitle("完成任务");
		else
			this.setTitle("跟进");
		this.setTitleLeftBtn("返回");
		this.setTitleRightBtn("保存");
		
		parentLayout.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

		formBuilder = new FormBuilder(this, parentLayout);
		
		formBuilder.setLabelEms(4);
		
		
		formBuilder.addTextRow("客户姓名", this.customer.getRawValue("CustName"), "CustName");
		formBuilder.addTextRow("联系电话", this.customer.getRawValue("ContactNumber"), "ContactNumber");
		formBuilder.addTextRow("客户来源", LookupTables.getCustomerSourceLabel(customer.getRawValue("CustomerSource")), "CustomerSource");
		formBuilder.addCheckRow("客户复访", false, "IsReVisit", false);

		formBuilder.addSelectRow("跟进结果", "", "请选择", "FollowResult", true);
		
		// 自定义跟进列表
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		formBuilder.getTable().addView(listLayout);
		
		formBuilder.addTextInputRow("跟进内容", "", "请输入", "FollowGoal", true);
		goalEdit = (EditText) formBuilder.getView("FollowGoal");
		LinearLayout parent = (LinearLayout)goalEdit.getParent();
		ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.btn_to_voice);
		// The voice button records only while pressed: down starts listening, and both up and
		// cancel stop it. Returning true consumes the down event so the later up or cancel reaches
		// this listener.
		image.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startRecording();
						break;
					case MotionEvent.ACTION_UP:
						stopRecording();
						break;
					case MotionEvent.ACTION_CANCEL:
						stopRecording();
						break;
				}
				return true;
			}
		});
		int iconSize = ScreenUtils.getDimensionSize(R.dimen.dp_44);
		int iconPadding = ScreenUtils.getDimensionSize(R.dimen.dp_8);
		image.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		// A width of 0 with weight 1 lets the edit take whatever space the fixed-size icon leaves
		// in the row.
		LinearLayout.LayoutParams goalEditLp = (LinearLayout.LayoutParams) goalEdit.getLayoutParams();
		goalEditLp.width = 0;
		goalEditLp.weight = 1;
		goalEdit.setLayoutParams(goalEditLp);
		parent.setGravity(Gravity.CENTER_VERTICAL);
		parent.addView(image,ScreenUtils.createLayoutParams(iconSize,iconSize));
		
		formBuilder.addSelectRow("下次跟进", "", "请选择", "NextWarnDate", false);

		formBuilder.setFieldLines("FollowGoal", 3);
	
		
		formBuilder.setItemClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only tagged rows open a picker; the tag is the field key.
				if (v.getTag() == null) return;
				
				final TextView target = (TextView)v;
				final String tag = v.getTag().toString();
				
				if ("FollowFlag".equals(tag)) {
					
					// 跟进标签（单选，远程查询）
					
					DataNode arg = bundle.getBackup().getChild(tag);
					if (arg == null) arg = new DataNode();
					else {
						
						arg.putValue("V1", arg.getRawValue("Value"));
					}
					
					arg.putValue("PN", "FollowType");
					
					RemoteFilterMenu menu = new RemoteFilterMenu(context, getMainBaseAct().getContentLayout(), "请选择跟进类型", arg, false);
					menu.setLoader(new RemoteFilterMenu.RemoteLoader() {
						
						@Override
						public Result fetchRows(String parentName, String parentValue) {
							
							// The loader is called with the parent name and value and returns the
							// rows from the session manager.
							return App.sessionManager.getItemValueNew(parentName, parentValue);
							
						}
					});
					menu.setPickListener(new RemoteFilterMenu.OnItemPickedListener() {
						
						@Override
						public void onItemPicked(int position, DataNode picked) {
							target.setText(picked.getRawValue("Name"));
							bundle.getBackup().putChild(tag, picked);
						}
					});
					
					menu.show();
					
				} else if ("FollowResult".equals(tag)) {
					
					// 跟进结果（单选，远程查询）
					
					DataNode arg = bundle.getBackup().getChild("FollowResult");
					if (arg == null) arg = new DataNode();
					else {
						
						arg.putValue("V1", arg.getRawValue("Value"));
					}
					
					arg.putValue("PN", "FollowResult");
					
					RemoteFilterMenu menu = new RemoteFilterMenu(context, getMainBaseAct().getContentLayout(), "请选择跟进类型", arg, false);
					DataNode extraParams = new DataNode();
					// Result options are loaded with the customer's ID as an extra parameter.
					extraParams.putValue("CustomerID", customer.getRawValue("CustomerID"));
					menu.setExtraParams(extraParams);
					menu.setLoader(new RemoteFilterMenu.RemoteLoader() {
						
						@Override
						public Result fetchRows(String parentName, String parentValue) {
							
							return App.sessionManager.getItemValueNew(parentName, parentValue);
							
						}
					});
					menu.setPickListener(new RemoteFilterMenu.OnItemPickedListener() {
						
						@Override
						public void onItemPicked(int position, DataNode picked) {
							target.setText(picked.getRawValue("Name"));
							// The backup node is what both refreshFollowItems and submit read the
							// result value from.
							bundle.getBackup().putChild("FollowResult", picked);
							
							// 应动态加载跟进项
							refreshFollowItems();
						}
					});
					
					menu.show();
					
				}  else if ("NextWarnDate".equals(tag)) {
					
					// 跟进时间
					
					DataNode arg = bundle.getBackup().getChild(tag);
					if (arg == null) arg = new DataNode();
					else {
						
						arg.putValue("V1", arg.getRawValue("Value"));
					}
					
					arg.putValue("PN", "NextWarn");
					
					RemoteFilterMenu menu = new RemoteFilterMenu(context, getMainBaseAct().getContentLayout(), "请选择下次跟进时间", arg, false);
					menu.setLoader(new RemoteFilterMenu.RemoteLoader() {
						
						@Override
						public Result fetchRows(String parentName, String parentValue) {
							
							return App.sessionManager.getItemValueNew(parentName, parentValue);
							
						}
					});
					menu.setPickListener(new RemoteFilterMenu.OnItemPickedListener() {
						
						@Override
						public void onItemPicked(int position, DataNode picked) {
							
							// An option with an empty Value opens a date-time picker for a custom
							// time. Any other option is used as is, and its Value becomes both the
							// shown text and the stored code.
							if (CommonUtils.isEmptyString(picked.getRawValue("Value"))) {
								
								DataNode value = bundle.getBackup().getChild(tag);
								com.bigkoo.pickerview.TimePopupWindow pickerView = null;
								Date startDate = null;
								// The picker starts at now when the field is empty. Otherwise it
								// starts at the stored value, and falls back to now if that value
								// does not parse with dateTimeFormat.
								if (target.getText().length() == 0) startDate = new Date();
								else {
									
									try {
										startDate = DateUtils.dateTimeFormat.parse(value.getRawValue("Value"));
									} catch (ParseException e) {
										e.printStackTrace();
										startDate = new Date();
									}
								}
								
								pickerView = new com.bigkoo.pickerview.TimePopupWindow(context, com.bigkoo.pickerview.TimePopupWindow.Type.ALL);
								pickerView.setOnTimeSelectListener(new com.bigkoo.pickerview.TimePopupWindow.OnTimeSelectListener() {
									
									@Override
									public void onTimeSelect(Date date) {
										// A custom time has no separate label, so the formatted
										// string serves as both Name and Value.
										String value = DateUtils.dateTimeFormat.format(date);
										target.setText(value);
										DataNode node = new DataNode();
										node.putValue("Value", value);
										node.putValue("Name", value);
										bundle.getBackup().putChild(tag, node);
										singleChoiceValues.putValue(tag, node.getRawValue("Value"));
									}
								});

								pickerView.showAtLocation(target, Gravity.BOTTOM, 0, 0, startDate);
								
							} else {
								
								target.setText(picked.getRawValue("Value"));
								bundle.getBackup().putChild(tag, picked);
								singleChoiceValues.putValue(tag, picked.getRawValue("Value"));
								
							}
						
						}
					});
					
					menu.show();
					
				}
				
			}
		});
		
		// Check changes are read but nothing is stored here; checkbox values are collected with
		// the form.
		formBuilder.setCheckChangeListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CheckBox cb = (CheckBox)v;
				String tag = v.getTag().toString();
				boolean checked = cb.isChecked();
				
			}
		});
		

	}
	
	/**
	 * Rebuilds the custom rows from the ItemList of the stored follow-up result. Codes of the
	 * earlier rows are removed from singleChoiceValues first, while NextWarnDate, which is not in
	 * listValues, stays.
	 */
	private void refreshFollowItems() {
		
		DataNode result = bundle.getBackup().getChild("FollowResult");
		List<DataNode> rows = result.getChildren("ItemList");

		listLayout.removeAllViews();
		listBuilder = null;
		
		for (String oldKey : listValues.keySet()) {
			singleChoiceValues.removeValue(oldKey);
		}
		checkedItems.clear();
		
		if (!CommonUtils.isEmptyList(rows)) {
			
			listBuilder = new FormBuilder2(this, listLayout);
			
			listBuilder.setRowClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String key = v.getTag().toString();
					
					TextView target = (TextView)v;
					showSingleChoice(key, target, listValues.get(key));
				}
			});
			
			listBuilder.setItemClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					
					TextView target = (TextView)v;
					showMultiChoice(key, target, listValues.get(key));
				}
			});
			
			// listValues is replaced on each refresh; the codes of the earlier follow-up result
			// were removed from singleChoiceValues and checkedItems above.
			listValues = new HashMap<>();
			
			// Maps each item by ItemSimcode so a range row can find its paired max item.
			HashMap<String, DataNode> itemMap = new HashMap<>();
			int size = rows.size();
			for (int i = 0; i < size; ++i) {
				
				itemMap.put(rows.get(i).getRawValue("ItemSimcode"), rows.get(i));
			}
			
			listBuilder.addHiddenSection();
			listBuilder.setLabelEms(4);
			size = rows.size();
			for (int i = 0; i < size; ++i) {

				DataNode item = rows.get(i);
				List<DataNode> listVal = item.getChildren("ListVal");
				String name = item.getValueOrEmpty("ItemName");
				String code = item.getRawValue("ItemSimcode");
				String type = item.getRawValue("ItemType");//1文本、2多行文本、3单选、4多选、5日期、8复选框
				boolean required = "1".equals(item.getRawValue("IsMust"));
				
				
				// Type 1 is a single-line input, or a range row when the code is a range key. A
				// range key with no max key adds no row.
				if ("1".equals(type)) {
					
					if (FormBuilder.isRangeKey(code)) {
						
						String maxKey = FormBuilder.getRangeMaxKey(code);
						
						if (maxKey != null) {
							
							listBuilder.addRangeRow(name, item, itemMap.get(maxKey), code, required);
						}
					} else {
						
						String value;
						
						if (listVal.size() > 0) value = listVal.get(0).getRawValue("Value");
						else value = "";
						
						// An Age of "0" is shown as empty so the hint appears.
						if ("Age".equals(code) && "0".equals(value)) value = "";
							
						listBuilder.addInputRow(name, value, "请输入" + name, code, required);
					}			
				} else if ("2".equals(type)) {
					String value;
					if (listVal.size() > 0) value = listVal.get(0).getRawValue("Value");
					else value = "";
					listBuilder.addMultilineRow(name, value, "请输入" + name, code, required);
				} else if ("3".equals(type)) {
					
					// Type 3 preselects the first option with IsDefault "1", showing its Name and
					// storing its Value code. With no default, the row is empty and no code is
					// stored.
					String value = "";
					
					int len = listVal.size();
					for (int j = 0; j < len; ++j) {
						
						if ("1".equals(listVal.get(j).getRawValue("IsDefault"))) {
							
							value = listVal.get(j).getRawValue("Name");
							singleChoiceValues.putValue(code, listVal.get(j).getRawValue("Value"));
							break;
						}
					}

					listBuilder.addLinkRow(name, value, "请选择" + name, code, required);
					
					listValues.put(code, listVal);

				} else if ("4".equals(type)) {

					// Type 4 shows the names of all options with IsCheck "1", joined by commas.
					StringBuilder sb = new StringBuilder();
					int len = listVal.size();

					for (int j = 0; j < len; ++j) {

						if ("1".equals(listVal.get(j).getRawValue("IsCheck")))
							sb.append(",").append(listVal.get(j).getRawValue("Name"));
					}
					
					// The whole item is kept so that submit can turn the checked names back into
					// value codes through FormBuilder.joinValueCodes.
					checkedItems.put(code, item);
					String value = sb.length() > 0 ? sb.substring(1) : "";

					listBuilder.addLinkItemRow(name, value, "请选择" + name, code, required);
					listValues.put(code, listVal);
					
				} else if ("5".equals(type)) {
					
					String value;
					if (listVal.size() > 0) value = listVal.get(0).getRawValue("Value");
					else value = "";
					
					listBuilder.addDateRow(name, value, code, required);
				} else if ("8".equals(type)) {
					
					// Type 8 shows a checkbox whose text is "是" or "否". submit turns "是" into "1"
					// and anything else into "0" for IsForgo and IsReVisit.
					boolean checked = false;
					if (listVal != null && listVal.size() > 0) {
						
						checked = listVal.get(0).isChecked("Value");
					}
					
					listBuilder.addCheckBoxRow(name, "", code, required);
					
					CheckBox wCheckBox = (CheckBox)listBuilder.getView(code);
					wCheckBox.setText(checked ? "是" : "否");
					wCheckBox.setChecked(checked);
				}
				
			}
		}
	}

	/**
	 * 提交跟进
	 */
	protected void submit() {
		
		// Both the fixed form and any custom rows must pass before anything is sent.
		if (!formBuilder.validateAndCollect() || (listBuilder != null && !listBuilder.validate()))
			return;

		final DataNode formData = formBuilder.getCollected();
		final DataNode extraData = listBuilder == null ? new DataNode() : listBuilder.getPendingData();
		
		// A next reminder time that is not later than now stops the submit. A compare result of 0
		// or less means the chosen time is equal or earlier, and the field gets a toast.
		String nextTime = formData.getRawValue("NextWarnDate");
		if (nextTime != null && nextTime.length() > 0
				&& DateUtils.compareDateTimes(singleChoiceValues.getRawValue("NextWarnDate"), DateUtils.currentDateTime()) <= 0) {
			
			View target = formBuilder.getView("NextWarnDate");
			formBuilder.scrollToView(target);
			DialogUtils.showToastAtView(context, target, "下次跟进时间不能小于当前时间！");
			return;
		}

		followTask = new SafeTask(context) {

			@Override
			public Result doInBackground(XmlBuilder... xml) {

				// This method fills formData on the background thread, so it runs after the UI
				// checks above.
				DataNode result = bundle.getBackup().getChild("FollowResult");

				if(result!=null)
					formData.putValue("FollowResult", result.getRawValue("Value"));
				else
					formData.putValue("FollowResult", "");

				formData.putValue("OwnedEmpID", App.empID);//操作人员工号
				formData.putValue("CustomerSource", customer.getRawValue("CustomerSource"));// 客户来源
				formData.putValue("EstateName", App.currentEstate.getRawValue("estateName"));
				formData.putValue("ContactNumber", customer.getRawValue("ContactNumber"));
				formData.putValue("FollowTime", DateUtils.currentDateTime());
				formData.putValue("OwnedEmpName", App.loginInfo.getRawValue("empName")); //操作人
				// curType picks the source fields: 1 sends FollowType "2" with no TCID, 2 sends
				// the customer's TCID, and any other value counts as the user's own customer.
				if(curType==1)
				{
					formData.putValue("FollowType", "2");
					formData.putValue("DataSource", "PublicCustomer"); //数据来源 
					formData.putValue("TCID", ""); 
				}
				else if(curType==2)
				{
					formData.putValue("FollowType", "1");
					formData.putValue("DataSource", "TASK");
					formData.putValue("TCID", customer.getRawValue("TCID")); 
				}
				else
				{
					formData.putValue("FollowType", "1");//跟进来源
					formData.putValue("DataSource", "MyCustomer");// 数据来源 
					formData.putValue("TCID", ""); 
				}
				

				formData.putValue("CustomerCode", customer.getRawValue("CustomerCode"));
				formData.putValue("CustomerID", customer.getRawValue("CustomerID"));	
				formData.putValue("EstateID", App.estateID);
				
				// Single-choice codes overwrite any text the list builder collected under the same
				// key.
				Set<Entry<String, String>> valuesEntries = singleChoiceValues.getValues().entrySet();
				Entry<String, String> tmpEntry;
				// 自定义项中的单选项(单选或点选)值
				for (Iterator<Entry<String, String>> iterator = valuesEntries.iterator();
						iterator.hasNext();) {
					
					tmpEntry = iterator.next();
					extraData.putValue(tmpEntry.getKey(), tmpEntry.getValue());
				}
				
				// 自定义项中的多项选择
				Entry<String, DataNode> mTmpEntry;
				for (Iterator<Entry<String, DataNode>> iterator = checkedItems.entrySet().iterator();
						iterator.hasNext();) {
					
					mTmpEntry = iterator.next();
					
					// Each multi-choice entry is replaced by the codes that joinValueCodes derives
					// from the item, its ListVal options and the collected names text.
					extraData.putValue(mTmpEntry.getKey(), com.cyrotor.cces.mobile.FormBuilder.joinValueCodes(mTmpEntry.getValue(), mTmpEntry.getValue().getChildren("ListVal"), extraData.getRawValue(mTmpEntry.getKey())));
				}
				
				// Custom values are merged last, so a custom code that equals a fixed field key
				// overrides it.
				formData.merge(extraData);
				// Yes/no fields travel as "1" or "0".
				if (formData.containsKey("IsForgo")) formData.putValue("IsForgo", "是".equals(formData.getRawValue("IsForgo")) ? "1" : "0");
				if (formData.containsKey("IsReVisit")) formData.putValue("IsReVisit", "是".equals(formData.getRawValue("IsReVisit")) ? "1" : "0");
				
				if(!formData.containsKey("FollowNextPlan"))
					formData.putValue("FollowNextPlan", "");//下次跟进计划
				String data = formData.toJsonString();
				return App.sessionManager.insertFollowCustomer(data,  App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {

				// isSuccess and isOk are separate checks: success without ok shows the message in
				// an alert and leaves the page once it is dismissed, while failure shows the
				// message and stays so the user can retry.
				if (result.isSuccess()) {
					// 跟进成功
					setCanCacheStatus("1");
					if (result.isOk()) {
						if (curType == 1 && MenuOptions.isPublicCustomerPullEnabled()) {
							
							// This branch is taken for a customer the user already owns or one
							// with a CustomerClass of 2 or more; all other customers get the
							// offer to pull into the personal pool.
							if (customer.getValueOrEmpty("OwnedEmpID")
									.equals(App.empID)||(!customer.getValueOrEmpty("OwnedEmpID")
									.equals(App.empID)&&NumberUtils.parseIntOrZero(customer.getRawValue("CustomerClass")) >= 2)) {

								showToast(result.getMessage());
								back();
								
							} else {
								DialogUtils.showConfirmWithTitle(context, "提示", result.getMessage() + "是否拉入个人池？",new DialogUtils.ClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Confirming opens the assign page with this customer as
										// the single LItem entry, the current bundle data, and
										// "_From" set to "3".
										DataHolder dataHolder = new DataHolder();
										dataHolder.setData(bundle.getData());
										List<DataNode> list = new ArrayList<>();
										list.add(customer);
										dataHolder.putList("LItem", list);
										
										dataHolder.putString("_CanSearch", bundle.getString("_CanSearch"));
										dataHolder.putString("_CanCloseParent", bundle.getString("_CanCloseParent"));
										
										dataHolder.putString("_From", "3");
										toNotPush(CustomerAssignFragment.class, dataHolder);
									}
								},
								new DialogUtils.ClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										back();
									}
								});
								
							}

						}else{
							// 操作成功
							showToast(result.getMessage());
							back();
						}
					} else {
						DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(),
								new DialogUtils.ClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								back();
							}
						});

					}

				} else {
					DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener) null);
				}

			}
		};

		// The progress dialog is set before execute so it shows while the request runs.
		followTask.setProgressDialog("正在操作中...");
		followTask.execute(new XmlBuilder());
	}
	
	public void initRecordDialog() {
		recordDialog = new com.cyrotor.cces.view.RecordDialog(context, R.style.customDialog, R.layout.record_dialog);
		// The order of these images must match the levels 0 to 6 computed in onVolumeChanged.
		ampDrawables = new Drawable[] { getResources().getDrawable(R.drawable.amp1), getResources().getDrawable(R.drawable.amp2), getResources().getDrawable(R.drawable.amp3), getResources().getDrawable(R.drawable.amp4), getResources().getDrawable(R.drawable.amp5), getResources().getDrawable(R.drawable.amp6), getResources().getDrawable(R.drawable.amp7) };
	}
	
	/**
	 * Sends the dictated text as VoiceContent JSON; success and failure are both ignored.
	 */
	public void uploadVoice(final String content) {
		voiceTask = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... xmlBuilders) {
				DataNode data = new DataNode();
				data.putValue("VoiceContent", content);
				return App.sessionManager.addFlowVoiceLog(data.toJsonString(), App.buildUserParams());
			}

			@Override
			public void onPostExecute(Result result) {
				if (result.isSuccess()) {
				}
			}
		};
		voiceTask.execute(new XmlBuilder[] {});
	}

	
	/**
	 * Runs before each listening session. It clears earlier results and sets engine, JSON output,
	 * language and end-of-speech timing from the stored preferences.
	 */
	public void setRecognizerParams() {
		
		voiceResults.clear();
		//设置听写参数
		recognizer.setParameter(SpeechConstant.PARAMS, null);
		//设置听写引擎
		recognizer.setParameter(SpeechConstant.ENGINE_TYPE, engineType);
		//设置返回结果格式
		recognizer.setParameter(SpeechConstant.RESULT_TYPE,"json");
		
		String language = prefs.getString("iat_language_preference",
				"mandarin");
		// Only "en_us" switches to English; any other stored value, "mandarin" by default, is used
		// as the accent for Chinese.
		if (language.equals("en_us")) {
			// 设置语言
			recognizer.setParameter(SpeechConstant.LANGUAGE, "en_us");
		}else {
			// 设置语言
			recognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
			// 设置语言区域
			recognizer.setParameter(SpeechConstant.ACCENT,language);
		}
		
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		recognizer.setParameter(SpeechConstant.VAD_BOS, prefs.getString("iat_vadbos_preference", "4000"));
		
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 
		//自动停止录音
		recognizer.setParameter(SpeechConstant.VAD_EOS, prefs.getString("iat_vadeos_preference", "100000"));
		
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		recognizer.setParameter(SpeechConstant.ASR_PTT, prefs.getString("iat_punc_preference", "1"));
		
		// 设置音频保存格式和路径
		recognizer.setParameter(SpeechConstant.AUDIO_FORMAT,"wav");
		// The recorded audio is written as a wav file on external storage.
		recognizer.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory()+"/msc/iat.wav");
	}
	
	@Override
	public void back() {
		canCache = false;
		bundle.getData().removeValue("_CanCloseParent");
		super.back();
	}
	
	private RecognizerListener recognizerListener=new RecognizerListener(){
		

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			appendResult(results, isLast);
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Volume is mapped to one of seven images. For example, 13 / 4 gives 3, which shows
			// the fourth image, and anything from 28 up is capped at 6.
			int level = volume / 4;
			if (level > 6) level = 6;
			volumeImage.setImageDrawable(ampDrawables[level]);
		}

		@Override
		public void onError(SpeechError error) {
			Log.i("GZB",error.getPlainDescription(true)+"onError");
			switch (error.getErrorCode()) {
			// Only the no-network error is shown to the user; other errors are just logged.
			case ErrorCode.ERROR_NO_NETWORK:
				Toast.makeText(context, "没有网络,请检查网络",
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
	
	
	/**
	 * The dialog is shown first so its volume image can be found before callbacks start to arrive.
	 */
	public void startRecording(){
		recordDialog.show();
		volumeImage = (ImageView) recordDialog.findViewById(R.id
				.iv_record_change);
		voiceResults.clear();
		setRecognizerParams();
		recognizer.startListening(recognizerListener);
	}
	
	public void stopRecording(){
		recordDialog.dismiss();
		recognizer.stopListening();
	}
	
	@Override
	public void onActivityCreated(int savedInstanceState, Bundle bundle) {
		// The fields below are read from the backup before initView because the title depends on
		// curType and the rows depend on customer.
		super.onActivityCreated(savedInstanceState, bundle);
		
		customer = (DataNode)this.bundle.getBackup().getChild("_Data");		
		curType = NumberUtils.parseIntOrZero(this.bundle.getBackup().getRawValue("_CurType"));
		
		singleChoiceValues = this.bundle.getBackup().getChild("_SingleChoiceValues");
		if (singleChoiceValues == null) {
			
			singleChoiceValues = new DataNode();
			this.bundle.putBackup("_SingleChoiceValues", singleChoiceValues);
		}
		initRecordDialog();
		// Nothing is built when ifCreateView() returns false, and the cache restore below then
		// relies on formBuilder from an earlier build.
		if (ifCreateView())
			initView();
		
		canCache = true;
		
		// A cached draft is applied once and then removed, so later rebuilds start from the live
		// state.
		DataNode cache = this.bundle.getBackup().getChild("_Cache");
		if (cache != null) {
			
			formBuilder.validateAndCollect2(cache);
			this.bundle.getBackup().putChild("_Cache", (DataNode)null);
		}

		// The recognizer and its preferences are created here, so recording needs
		// onActivityCreated to have finished.
		recognizer = SpeechRecognizer.createRecognizer(context, initListener);
		
		prefs = context.getSharedPreferences("com.iflytek.setting", Context.MODE_PRIVATE);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.public_customer, null);
	}
	
	@Override
	public void onClick(View v) {
		
		// The left title button leaves the page, and the right button, labelled "保存", submits.
		switch (v.getId()) {
		
			case R.id.titlebar_btn_left:
				back();
				break;
				
			case R.id.titlebar_btn_other:
				submit();
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		
		removeTask(followTask);
		// Saves the draft only when the page was not left through back().
		if (canCache) bundle.getBackup().putChild("_Cache", formBuilder.buildRecord());
		recognizer.cancel();
		recognizer.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onEnterAnimationEnd() {
		
		super.onEnterAnimationEnd();
	}
}
