/*
 * Builds and saves a customer detail form in one of two modes: curType 0 converts the customer to
 * a visit, and a positive curType completes the customer's details. onActivityCreated reads the
 * customer and mode from the bundle backup. onEnterAnimationEnd then runs loadCustomerCache, which
 * stores the server's field groups under "_Cache" and the customer basics under "_Cache_2" before
 * fillForm turns them into form rows. Single and multi choice picks are kept apart from the row
 * text (singleChoiceValues, multiChoiceItems) and are merged into the submitted data only at save
 * time. onDestroy writes the typed values back into "_Cache" unless back() ran first, and fillForm
 * re-applies them once when the page is rebuilt.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.DeleteFlag;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户资料完善 / 转到访页面
 */
public class CustomerInfoActivity extends MobileBaseFragment {

	private LinearLayout layoutParent;
	private FormBuilder2 formBuilder;

    /**
     * 0：转到访；大于0：资料完善
     */
	private int curType;
	/**
	 * The customer row passed in under the backup's "_Data" child; it supplies CustomerID,
	 * CustomerCode and TCID for the query and the save, and is the node given to the next page.
	 */
	private DataNode customer;
    /**
     * 加载与保存表单数据的任务
     */
    private SafeTask task;
    /**
     * "单选"与"多选"字段的Simcode——选项列表的映射
     */
	private HashMap<String, List<DataNode>> choiceOptions;
    /**
     * 所有使用"单选"控件的字段，它们的Simcode——Value的映射，在点击保存时，用它们覆盖表单中之前的Value
     */
	private DataNode singleChoiceValues;
    /**
     * 所有使用"多选"控件的字段，它们的Simcode——DataNode(包含它的所有选项)的映射，在点击保存时，用于生成它们的Value
     */
	private HashMap<String, DataNode> multiChoiceItems = new HashMap<String, DataNode>();

    /**
     * 为true时，onDestroy会把表单的值缓存到bundle中；返回时置为false
     */
	private boolean cacheReady;

	/**
	 * Sets the title from the mode, then wires the two click listeners. Each listener reads the
	 * clicked row's tag as the field Simcode and uses it to find that field's options in
	 * choiceOptions, so a row must be added by fillForm before it can be clicked.
	 */
	private void initView() {
		layoutParent = (LinearLayout)findViewById(R.id.layout_parent);
		if (curType > 0) {
			setTitle("资料完善");
		} else {
			setTitle("转到访");
		}
        setTitleLeftBtn("返回");

        setTitleRightBtn("保存");

		formBuilder = new FormBuilder2(this, layoutParent);

        //添加"单选"项的点击处理逻辑
		formBuilder.setRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is the Simcode given to addLinkRow or addLinkItemRow in fillForm;
				// choiceOptions is keyed the same way.
				final String key = view.getTag().toString();
				final TextView target = (TextView)view;
				final List<DataNode> options = choiceOptions.get(key);
				showSingleChoiceDialog(key, target, options);
			}
		});
        //添加"多选"项的点击处理逻辑
		formBuilder.setItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String key = view.getTag().toString();
				final TextView target = (TextView) view;
				final List<DataNode> options = choiceOptions.get(key);
				showMultiChoiceDialog(key, target, options);
			}
		});
	}

	/**
	 * The row's hint is the dialog title and its current text marks the current pick. A selection
	 * shows the option's Name in the row but records its Value in singleChoiceValues; the Value is
	 * what gets submitted.
	 */
	private void showSingleChoiceDialog(final String key, final TextView target, final List<DataNode> options) {
		DialogUtils.showListSelection(context, target.getHint().toString(), target.getText().toString(), options, "Name", new DialogUtils.ClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				target.setText(options.get(which).getRawValue("Name"));
				//记录所选项的Value，保存时提交
				singleChoiceValues.putValue(key, choiceOptions.get(key).get(which).getRawValue("Value"));
			}
		});
	}

    /**
     * 从bundle的"_Cache"/"_Cache_2"节点中读取数据，构造表单
     */
	private void fillForm() {
        // With no field groups there is nothing to build, so the page tells the user and leaves.
        List<DataNode> combs = bundle.getData().getChildren("_Cache");
        if (combs == null || combs.size() == 0) {
            DialogUtils.showToast(context, "获取数据失败！");
            back();
            return;
        }
        // fillForm can run more than once on the same layout (after a load, or after the view is
        // recreated), so old rows are cleared first to avoid duplicates.
        layoutParent.removeAllViews();

		choiceOptions = new HashMap<String, List<DataNode>>();
		// Indexes every item of every group by Simcode, so a range field can find its max partner
		// even when it sits in another group; a repeated Simcode keeps the later item.
		HashMap<String, DataNode> itemMap = new HashMap<String, DataNode>();
		//将所有组合中的列表项整合在一起
		for (int i = 0, size = combs.size(); i < size; i++) {
			List<DataNode> list = combs.get(i).getChildren("LItem");
			for (int j = 0, size2 = list.size(); j < size2; j++) {
				itemMap.put(list.get(j).getRawValue("ItemSimcode"), list.get(j));
			}
		}
        //curType为0时按IsMust判断是否必填，否则只有客户姓名与联系方式必填
		boolean isRequired = (curType == 0);
		HashMap<String, String> requiredItems = new HashMap<String, String>();
		requiredItems.put("ContactNumber", null);
		requiredItems.put("CustName", null);
		for (int i = 0, size = combs.size(); i < size; i++) {
			DataNode combNode = combs.get(i);
			//从每个组合中提取标题，并添加成一个表单项
			formBuilder.addSection(combNode.getRawValue("CombExplain"), combNode.getRawValue("CombCode"));
			List<DataNode> items = combNode.getChildren("LItem");
			//把每个组合内的字段添加到表单中

			for (int i2 = 0, size2 = items.size(); i2 < size2; i2++) {
				DataNode item = items.get(i2);
				List<DataNode> valueList = item.getChildren("ListVal");
				String itemName = item.getRawValue("ItemName");
                String simCode = item.getRawValue("ItemSimcode");
                String type = item.getRawValue("ItemType");
				// For example, in completion mode (curType 1) "CustName" is required whatever its
				// IsMust says; in visit mode (curType 0) a field is required only when IsMust is
				// "1".
				boolean isMust = isRequired ? "1".equals(item.getRawValue("IsMust")) : requiredItems.containsKey(simCode);
				if ("1".equals(type)) {//输入类型的
					// A range field is added as one row holding both the min item and the item
					// found under its max key; when getRangeMaxKey returns null, no row is added
					// for it.
					if (FormBuilder.isRangeKey(simCode)) {
						String maxKey = FormBuilder.getRangeMaxKey(simCode);
						if (maxKey != null) {
							//"范围"类型的字段与其最大值对应的项一起添加
							formBuilder.addRangeRow(item, itemMap.get(maxKey), simCode, isMust);
						}
					} else {
						String value = valueList.size() > 0 ? valueList.get(0).getRawValue("Value") : "";
                        // A stored age of "0" is shown as an empty box, so the hint appears
                        // instead of a zero.
                        if ("Age".equals(simCode) && "0".equals(value)) {
                            value = "";
                        }
						formBuilder.addInputRow(itemName, value, "请输入" + itemName, simCode, isMust);
					}
				} else if ("2".equals(type)) {//多行文本类型
					String value = valueList.size() > 0 ? valueList.get(0).getRawValue("Value") : "";
					formBuilder.addMultilineRow(itemName, value, "请输入" + itemName, simCode, isMust);
				} else if ("3".equals(type)) {//单选类型
					// Shows the first option flagged IsDefault "1" and records its Value as the
					// current pick. If no option is flagged, the row starts empty and nothing is
					// recorded for it.
					String name = "";
					for (int i3 = 0, size3 = valueList.size(); i3 < size3; i3++) {
						if ("1".equals(valueList.get(i3).getRawValue("IsDefault"))) {
							name = valueList.get(i3).getRawValue("Name");
							singleChoiceValues.putValue(simCode, valueList.get(i3).getRawValue("Value"));
							break;
						}
					}
					formBuilder.addLinkRow(itemName, name, "请选择" + itemName, simCode, isMust);
					choiceOptions.put(simCode, valueList);
				} else if ("4".equals(type)) {//多选类型
					// Joins the Names of options flagged IsCheck "1", each with a leading comma.
					// For example, with A checked, B unchecked and C checked, the buffer is ",A,C"
					// and the row shows "A,C".
					StringBuilder buffer = new StringBuilder();
					//因为有部分项默认就是勾选的
					for (int i3 = 0, size3 = valueList.size(); i3 < size3; i3++) {
						if ("1".equals(valueList.get(i3).getRawValue("IsCheck"))) {
							buffer.append(",").append(valueList.get(i3).getRawValue("Name"));
						}
					}
					// The whole item is kept, with its ListVal options, so the save can turn the
					// shown names back into value codes.
					multiChoiceItems.put(simCode, item);
					String s = buffer.length() > 0 ? buffer.substring(1) : "";
					formBuilder.addLinkItemRow(itemName, s, "请选择" + itemName, simCode, isMust);
					choiceOptions.put(simCode, valueList);
				} else if ("5".equals(type)) {//日期类型
					String value = valueList.size() > 0 ? valueList.get(0).getRawValue("Value") : "";
					//资料完善时"来访日期"与"来电日期"不是必填项
					if (curType > 0 && ("ReceptionDate".equals(simCode) || "CallDate".equals(simCode))) {
						isMust = false;
					}
					formBuilder.addDateRow(itemName, value, simCode, isMust);
				}
			}
		}

		// CustomerClass decides which date rows are locked once filled. Class 2 or more locks both
		// dates, class 1 locks only the call date, and 0 or an unparsable value locks neither.
		DataNode customer2 = bundle.getData().getChild("_Cache_2");
		if (customer2 != null) {
            int customerClass = NumberUtils.parseIntOrZero(customer2.getRawValue("CustomerClass"));
			if (customerClass > 1) {
				//不能修改已填写的"来访日期"
				final View receptionView = formBuilder.getView("ReceptionDate");
				if (receptionView != null && receptionView instanceof TextView && ((TextView) receptionView).getText().toString().length() > 0) {
					// setOnClickListener replaces the row's existing click handler, so tapping a
					// filled reception date only shows the toast.
					receptionView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DialogUtils.showToastAtView(context, receptionView, "不允许修改！");
						}
					});
				}
			}
			if (customerClass > 0) {
				//不能修改已填写的"来电日期"
				final View callView = formBuilder.getView("CallDate");
				if (callView != null && callView instanceof TextView && ((TextView) callView).getText().toString().length() > 0) {
					callView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							DialogUtils.showToast(context, "不允许修改！");
						}
					});
				}
			}
		}
		// Both contact number views get the phone handlers; getView may return null when the
		// template has no such field.
		addPhoneCheck(formBuilder.getView("ContactNumber"));
		addPhoneCheck2(formBuilder.getView("ContactNumber2"));
		// The secondary number row is cast to EditText, so this field must be built as an input
		// row.
		View view = formBuilder.getView("ContactNumber2");
		if (view != null) {
			((EditText)view).setHint("");
		}
        // Values saved by onDestroy are laid over the freshly built rows and then removed, so they
        // are applied only once.
        if (bundle.getData().getChild("_Cache") != null) {
            formBuilder.fillValues(bundle.getData().getChild("_Cache"));
            bundle.getData().putChild("_Cache", (DataNode)null);
        }
	}

	/**
	 * Every toggle rebuilds the row text from the whole checked array, in option order, so the
	 * text always matches the ticks. With nothing checked the row is cleared; names become codes
	 * only at save time.
	 */
	private void showMultiChoiceDialog(final String key, final TextView target, final List<DataNode> options) {
		DialogUtils.showItemPicker(context, target.getHint().toString(), options, target.getText().toString(), "Name", new DialogUtils.ItemClickListener() {
			@Override
			public void onCheckedChanged(boolean[] checkedItems, int which, boolean isChecked) {
				StringBuilder buffer = new StringBuilder();
				for (int i = 0, length = checkedItems.length; i < length; i++) {
					if (checkedItems[i]) {
						buffer.append(",").append(options.get(i).getRawValue("Name"));
					}
				}
				if (buffer.length() == 0) {
					target.setText("");
				} else {
					target.setText(buffer.substring(1));
				}
			}
		});
	}

    /**
     * Queries the template values for this customer in the current estate and company path. On
     * success it stores the rows and the ObjCustomerBasic child in the bundle and builds the form.
     * On failure it shows the result and leaves the page.
     */
    private void loadCustomerCache() {
        task = new SafeTask(context) {
            public Result fetchCache(XmlBuilder... params) {
                QueryBuilder builder = new QueryBuilder();
                builder.addEquals("CustomerID", customer.getRawValue("CustomerID"));
                builder.addEquals("EstateID", App.estateID);
                builder.addEquals("CompanyPath", App.companyPath);

                return App.sessionManager.queryCustomerTemplateValue(builder.toJson(), App.buildUserParams());
            }
            public void handleCacheResult(Result result) {
                if (result.isSuccess()) {
                    bundle.getData().putChildren("_Cache", result.getRows());
                    bundle.getData().putChild("_Cache_2", result.getData().getChild("ObjCustomerBasic"));
                    fillForm();
                } else {
                    result.show(context);
                    back();
                }
            }
            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchCache((XmlBuilder[])params);
            }
            @Override
            public void onPostExecute(Result result) {
                handleCacheResult((Result)result);
            }
            // Dismissing the loading dialog also leaves the page, since the form cannot be built
            // without the data.
            @Override
            public void onProgressDialogDismiss() {
                back();
            }
        };
        task.setProgressDialog("正在努力加载...");

        task.execute(new XmlBuilder[]{new XmlBuilder()});
    }

	/**
	 * Checks run in a fixed order and the first failure stops the save. The order is the two
	 * optional extra phone numbers, the call date, the reception date, and then the builder's own
	 * validation.
	 */
	private void saveCustomerInfo() {
        //以下是对一些常规字段的验证
		View view = formBuilder.getView("ContactNumber2");
        if (view != null && view instanceof EditText) {
            EditText editText = (EditText) view;
            String phone = editText.getText().toString().trim();
            // Empty is allowed; anything else must be 8 to 15 digits after trimming. For example,
            // "13800138000" passes, while "0571-8888" fails on the hyphen.
            if (phone.length() > 0 && !phone.matches("^[0-9]{8,15}$")) {
                editText.requestFocus();
                formBuilder.scrollToView(editText);
                DialogUtils.showToastAtView(context, editText, "请输入正确的电话号码！");
                return;
            }
        }
		view = formBuilder.getView("ContactOther");
        if (view != null && view instanceof EditText) {
            EditText editText = (EditText) view;
            String phone = editText.getText().toString().trim();
            if (phone.length() > 0 && !phone.matches("^[0-9]{8,15}$")) {
                editText.requestFocus();
                formBuilder.scrollToView(editText);
                DialogUtils.showToastAtView(context, editText, "请输入正确的电话号码！");
                return;
            }
        }
		view = formBuilder.getView("CallDate");
        if (view != null && view instanceof TextView) {
            TextView callView = (TextView) view;
            String callDate = callView.getText().toString().trim();
            // A call date later than the current date is rejected; an empty call date is not
            // checked.
            if (callDate.length() > 0 && DateUtils.compareDateTimes(callDate, DateUtils.currentDate()) > 0) {
                formBuilder.scrollToView(callView);
                DialogUtils.showToastAtView(context, callView, "请选择正确的来电日期！");
                return;
            }
        }
        view = formBuilder.getView("ReceptionDate");
        if (view != null && view instanceof TextView) {
            TextView receptionView = (TextView) view;
            String receptionDate = receptionView.getText().toString().trim();
            // A reception date later than the current date is rejected.
            if (DateUtils.compareDateTimes(receptionDate, DateUtils.currentDate()) > 0) {
                formBuilder.scrollToView(receptionView);
                DialogUtils.showToastAtView(context, receptionView, "请选择正确的来访日期！");
                return;
            }
        }
		if (!formBuilder.validate()) {
			return;
		}
		//收集表单中的信息，并修改其中一些值
		final DataNode pendingData = formBuilder.getPendingData();
		task = new SafeTask(context) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
                //根据列表项的"ISCompleteness"计算表单填写完整程度

                //"ISCompleteness"值为1的列表项的个数
				int totalCount = 0;
				List<DataNode> combs = bundle.getData().getChildren("_Cache");
				// Maps every template Simcode to whether it counts toward completeness
				// (ISCompleteness "1"); totalCount is how many do.
				HashMap<String, Boolean> mustItems = new HashMap<String, Boolean>();
				for (int i = 0, size = combs.size(); i < size; i++) {
					List<DataNode> items = combs.get(i).getChildren("LItem");
					for (int j = 0, size2 = items.size(); j < size2; j++) {
                        String simCode = items.get(j).getRawValue("ItemSimcode");
						if ("1".equals(items.get(j).getRawValue("ISCompleteness"))) {
                            mustItems.put(simCode, true);
							totalCount++;
						} else {
							mustItems.put(simCode, false);
						}
					}
				}
                //生成CompletePercent的值
				if (totalCount == 0) {
					//没有"ISCompleteness"为1的列表项，按表单中所有字段计算
                    int emptyCount = 0;
					// An empty form scores "0" and skips the division by zero below.
					if (pendingData.size() == 0) {
						pendingData.putValue("CompletePercent", "0");
					} else {
						for (Map.Entry<String, String> entry : pendingData.getValues().entrySet()) {
                            if (FormBuilder.isRangeKey(entry.getKey())) {
                                String maxKey = FormBuilder.getRangeMaxKey(entry.getKey());
                                // The min value, a dash and the max value are joined; a length of
                                // 1 means both ends are empty. For example, "" and "" give "-",
                                // which counts as empty, while "50" and "" give "50-", which does
                                // not.
                                if (maxKey != null && (pendingData.getValueOrEmpty(entry.getKey()) + "-" + pendingData.getValueOrEmpty(maxKey)).length() == 1) {
                                    emptyCount++;
                                }
                            } else if (entry.getValue() == null || entry.getValue().length() == 0) {
                                emptyCount++;
                            }
                        }
						// Integer percentage of filled entries. For example, 10 entries with 3
						// empty give 7*100/10 = 70, and 3 entries with 1 empty give 200/3 = 66.
						pendingData.putValue("CompletePercent", (pendingData.size() - emptyCount) * 100 / pendingData.size() + "");
					}
				} else {
                    //只按"ISCompleteness"值为1的项计算百分比
                    int emptyCount = 0;
					for (Map.Entry<String, String> entry : pendingData.getValues().entrySet()) {
                        if (FormBuilder.isRangeKey(entry.getKey())) {
                            String maxKey = FormBuilder.getRangeMaxKey(entry.getKey());
                            if (maxKey != null) {
                                if (mustItems.containsKey(entry.getKey()) && mustItems.get(entry.getKey())
                                        && (pendingData.getValueOrEmpty(entry.getKey()) + "-" + pendingData.getValueOrEmpty(maxKey)).length() == 1) {
                                    emptyCount++;
                                }
                            }
                        } else {
                            // A key in pendingData that has no LItem entry is not counted.
                            if (Boolean.TRUE.equals(mustItems.get(entry.getKey()))) {
                                if (entry.getValue() == null || entry.getValue().length() == 0) {
                                    emptyCount++;
                                }
                            }
                        }
					}
					// Only flagged fields count here. For example, totalCount 4 with one flagged
					// field left empty gives 3*100/4 = 75.
					pendingData.putValue("CompletePercent", (totalCount - emptyCount) * 100 / totalCount + "");
				}
                //将所有控件的值合并到数据中
                //合并单选项的值
				for (Map.Entry<String, String> entry : singleChoiceValues.getValues().entrySet()) {
					pendingData.putValue(entry.getKey(), entry.getValue());
				}
                //合并多选项的值
				for (Map.Entry<String, DataNode> entry : multiChoiceItems.entrySet()) {
					pendingData.putValue(entry.getKey(),
							com.cyrotor.cces.mobile.FormBuilder.joinValueCodes(entry.getValue(), entry.getValue().getChildren("ListVal"), pendingData.getRawValue(entry.getKey())));
				}

                //其他参数
				pendingData.putValue("CompanyPath", App.companyPath);
				pendingData.putValue("EstateID", App.estateID);
				pendingData.putValue("OwnedEmpID", App.empID);
				pendingData.putValue("CustomerID", customer.getRawValue("CustomerID"));
				pendingData.putValue("CustomerCode", customer.getRawValue("CustomerCode"));
				pendingData.putValue("CustomerPlatform", "2");
                // PerfectType follows the mode: curType above 1 sends "1", curType 1 sends "3"
                // along with the customer's TCID, and 0 (or anything lower) sends "2" for the
                // visit conversion.
                if (curType > 1) {
                    pendingData.putValue("PerfectType", "1");
                } else if (curType == 1) {
                    pendingData.putValue("PerfectType", "3");
                    pendingData.putValue("TCID", customer.getRawValue("TCID"));
                } else {
                    pendingData.putValue("PerfectType", "2"); //转到访
                }
                //提交数据
				return App.sessionManager.perfectCustomerVisitInfo(pendingData.toJsonString(), App.buildUserParams());
			}
			@Override
			public void onPostExecute(Result result) {
                Result r = (Result) result;
                if (r.isOk()) {
                    showToast(r.getMessage());
                    setCanCacheStatus("1");
                    if (curType == 0) {
                        DeleteFlag.setDeleteFlag(customer, true);
                    }
                    PairEstateFragment.startWithoutPush(CustomerInfoActivity.this, customer, null);
                } else if (r.isSuccess()) {
                    DialogUtils.showAlertWithTitleAndCancel(context, "提示", ((Result) result).getMessage(), new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    ((Result) result).show(context);
                }
			}
		};
		task.setProgressDialog("正在保存中...");
		task.execute(new XmlBuilder[]{new XmlBuilder()});
	}

    @Override
    public void back() {
        cacheReady = false;
        super.back();
    }

    @Override
	public void onActivityCreated(int showTime, Bundle savedInstanceState) {
		super.onActivityCreated(showTime, savedInstanceState);

		customer = bundle.getBackup().getChild("_Data");
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
		singleChoiceValues = bundle.getData().getChild("_SingleChoiceValues");
		if (singleChoiceValues == null) {
			singleChoiceValues = new DataNode();
			bundle.putData("_SingleChoiceValues", singleChoiceValues);
		}

		if (ifCreateView()) {
			initView();
		}
		cacheReady = true;
		if (bundle.getData().getChildren("_Cache") != null) {
			fillForm();
		}
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;

            case R.id.titlebar_btn_other:
                saveCustomerInfo();
                break;
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer, null);
	}

	@Override
	public void onDestroy() {
		removeTask(phoneTask2);
		removeTask(task);
		if (cacheReady) {
			bundle.getData().putChild("_Cache", formBuilder.collectValues());
		}
		super.onDestroy();
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		if (bundle.getData().getChildren("_Cache") == null) {
			loadCustomerCache();
		}
	}
}
