/*
 * Shows a red-bag screen. The record passed in the launching intent supplies the remaining count
 * and a list of rows, and tapping the open image asks the server to draw one. A successful draw
 * refills the shared records list in place from the response, updates the count and refreshes the
 * adapter, hiding the open image when the count reaches zero. Other taps close the screen or start
 * RedpackageSecondAct.
 */
package com.cyrotor.cces.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.constant.RedBagKeys;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.redbag.RedBagFirstAdapter;

import java.util.ArrayList;
import java.util.List;

public class RedpackageFirstAct extends BaseActivity implements
		android.view.View.OnClickListener {

	private TextView lookButton;
	private TextView remainCountView;
	private ListView listView;
	private RedBagFirstAdapter adapter;
	private ImageView openButton;
	private Intent intent;
	private DataNode redBagRecord;
	/**
	 * The same list object is handed to the adapter, so onResult edits it in place rather than
	 * replacing it.
	 */
	private List<DataNode> records;
	private LinearLayout backLayout;
	private SafeTask redPackTask;
	private ImageView openIcon;

	private void loadRecord() {
		redBagRecord = (DataNode) intent.getSerializableExtra("redBagRecord");
		if (redBagRecord != null || !(redBagRecord.equals(""))) {
			String rc = redBagRecord.getRawValue(RedBagKeys.remainCount);
			remainCountView.setText(rc);
			// A remaining count of zero hides the open image, so no further draw can be started
			// from it.
			if (Integer.parseInt(rc) == 0) {
				openIcon.setVisibility(View.INVISIBLE);
			}

		}
		records = new ArrayList<DataNode>();
		records = redBagRecord.getChildren(RedBagKeys.rows);
		adapter = new RedBagFirstAdapter(this.getApplicationContext(), records);
		listView.setAdapter(adapter);

	}

	private void initViews() {
		lookButton = (TextView) findViewById(R.id.tv_redpackage_third_look);
		lookButton.setClickable(true);
		lookButton.setOnClickListener(this);
		remainCountView = (TextView) findViewById(R.id.tv_redpackage_remaincount);
		listView = (ListView) findViewById(R.id.lv_redpackage_second);
		openButton = (ImageView) findViewById(R.id.iv_redpackage_third_open);
		openButton.setOnClickListener(this);
		openButton.setClickable(true);
		// openIcon and openButton are looked up with the same id, so hiding openIcon also hides
		// the tap target.
		openIcon = (ImageView) findViewById(R.id.iv_redpackage_third_open);
		backLayout = (LinearLayout) findViewById(R.id.ll_redpackage_third_back);
		backLayout.setOnClickListener(this);
		backLayout.setClickable(true);
	}

	private void drawRedBag() {
		redPackTask = new SafeTask(this) {
			public Result buildRequest(XmlBuilder... args) {
				DataNode json = new DataNode();
				// Only the employee id is sent to the DrawRedBag service, as strJson beside the
				// base user params.
				json.putValue("EmpID", App.empID);
				XmlBuilder params = new XmlBuilder();
				params.put("strJson", json.toJsonString());
				params.put("strBaseItem", App.buildUserParams());

				return App.sessionManager.callService("DrawRedBag", params).toApiResult();

			}

			public void onResult(Result result) {
				if (result.isSuccess()) {
					DataNode redBag = result.getObj();
					Toast.makeText(context, result.getMessage(),
							Toast.LENGTH_LONG).show();

					List<DataNode> redBagList = redBag
							.getChildren(RedBagKeys.rows);

					// Clearing and refilling keeps the list the adapter holds, so
					// notifyDataSetChanged in refreshList shows the new rows.
					records.clear();
					records.addAll(redBagList);
					remainCountView.setText(redBag
							.getRawValue(RedBagKeys.remainCount));

					if (Integer
							.parseInt(redBag.getRawValue(RedBagKeys.remainCount)) == 0) {
						openIcon.setVisibility(View.INVISIBLE);
					}

					// Scrolls back to the top so the refreshed rows are seen from the start.
					listView.setSelection(0);
					refreshList();
				} else {
					Toast.makeText(context, result.getMessage(),
							Toast.LENGTH_LONG).show();
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return buildRequest(params);
			}

			@Override
			public void onPostExecute(Result result) {
				onResult(result);
			}
		};
		redPackTask.execute(new XmlBuilder[0]);
	}

	private void refreshList() {
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_redpackage_third_back:
			finish();
			break;
		case R.id.iv_redpackage_third_open:
			drawRedBag();
			break;
		case R.id.tv_redpackage_third_look:
			startActivity(new Intent(this, RedpackageSecondAct.class));
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.redpackage_second);
		intent = getIntent();
		initViews();
		// initViews must run first because loadRecord writes into the views it looks up.
		loadRecord();

	}

	@Override
	protected void onDestroy() {
		if (redPackTask != null && !redPackTask.canExecute()) {
			redPackTask.cancel();
		}
		super.onDestroy();
	}

}
