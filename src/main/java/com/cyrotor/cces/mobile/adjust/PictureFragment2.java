/*
 * Shows one picture or file attachment, taken from the bundle backup, with that attachment's form
 * fields listed beneath it. onActivityCreated reads ROW and _Data and derives modify and delete
 * rights from a Power field. bindViews then rebuilds the layout: an image area on top, then one
 * view per Obj child built by PictureListAdapter. A PDF attachment shows an icon that opens the
 * file, downloading it first if needed; any other file is loaded as a bitmap with zoom touch
 * handling tied to the parent's pager.
 */
package com.cyrotor.cces.mobile.adjust;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.DownloadTask;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.mobile.form.SectionHeader;
import com.cyrotor.cces.mobile.form.TextValueField;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.NetUtils;
import com.cyrotor.cces.view.ViewUtils;

import java.io.File;
import java.util.List;

/**
 * 图片查看
 */
public class PictureFragment2 extends MobileBaseFragment {
	
	// $property$
	private PictureViewerFragment parent;
	/**
	 * Attachment node whose Obj children are the field rows, read from the backup's ROW child.
	 */
	private DataNode row;
	/**
	 * Parent node whose ROWS list holds row; deleteRow removes row from that list.
	 */
	private DataNode data;
	/**
	 * Both stay false unless granted. A Power value must include the surrounding commas, so
	 * ",Modify,Del," grants both rights, while "Modify" alone grants neither.
	 */
	private boolean canModify, canDelete;
	
	// $view$
	private LinearLayout layoutParent;
	/**
	 * Created anew on every bindViews call rather than found in the layout.
	 */
	private ImageView imageView;
	
	// $logic$
	private PictureListAdapter adapter;

	/** 是否显示 */
	private boolean isActive;

	public PictureFragment2() { }
	
	/**
	 * parent supplies the pager for the zoom listener on non-PDF files, and row clicks call its
	 * refreshTitle.
	 */
	public PictureFragment2(PictureViewerFragment parent) {
		this.parent = parent;
	}

	/*
	 * [生命周期]第一阶段： 界面创建 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflated without a root; initViews later finds layout_parent inside it.
		return inflater.inflate(R.layout.table_contract_picture, null);
	}

	/**
	 * 初始化页面
	 */
	private void initViews() {
		
		/* 注册监听 */
		layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
		/* 退出输入模式 */
		layoutParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping outside the fields closes the soft keyboard.
				InputMethodUtils.hideKeyboard(getActivity());
			}
		});
	}
	
	/**
	 * Decodes the image at screen size and shows it when the task finishes. bindViews passes an
	 * empty URL for rows whose BeingState is "1", and the remote path plus a cache file path
	 * otherwise.
	 */
	private void loadImage(final String pageUrl, final String filePath){
		BitmapLoadTask bitmapLoadTask = new BitmapLoadTask(context);
		bitmapLoadTask.setWidth(ViewUtils.getScreenWidth());
		bitmapLoadTask.setHeight(ViewUtils.getScreenHeight());
		bitmapLoadTask.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
			}
		});
		bitmapLoadTask.execute(pageUrl, filePath);
	}
	
	/**
	 * Opens a local copy if one exists; otherwise downloads remotePath to filePath behind a
	 * progress dialog, then opens the file only if it now exists.
	 */
	private void openFile(String remotePath, final String filePath, final String fileMineType){
		File file = new File(filePath);
		if(file.exists()){
			IntentUtils.openFile(context, file, fileMineType);
		}else{
			DownloadTask downloadTask = new DownloadTask(context, null, -1){
				@Override
				public String doInBackground(String... params) {
					download(params[0], params[1]);
					// Returns the target path whatever download did, so onPostExecute checks the
					// file's existence again.
					return params[1];
				}
				
				@Override
				public void onProgressUpdate(Integer... progress) { }
				
				@Override
				public void onPostExecute(String result) {
					File file = new File(filePath);
					if(file.exists()){
						IntentUtils.openFile(context, file, fileMineType);
					}
				}
			};
			downloadTask.setProgressDialog("正在下载中...");
			downloadTask.execute(remotePath, filePath);
		}
	}

	/**
	 * 绑定到控件
	 */
	private void bindViews() {

		// 绑定
		adapter = new PictureListAdapter(this, row.getChildren("Obj"), null);
		// When editing is allowed, rows use FormAdapter's default views; otherwise createRowView
		// builds read-only headers and text fields.
		adapter.useFallbackView = canModify;
		// Needed because bindViews rebuilds the whole layout each time it runs.
		layoutParent.removeAllViews();
		
		RelativeLayout rLayout = new RelativeLayout(context);
		imageView = new ImageView(context);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		rLayout.addView(imageView, ViewUtils.matchParams());
		LinearLayout.LayoutParams lp = ViewUtils.matchWidthParams();
		// Weight 1 lets the image take the height left after the field rows.
		lp.weight = 1;
		layoutParent.addView(rLayout, lp);
		
		for ( int i = 0, count = adapter.getCount(); i < count; i++) {
			// All rows are built at once and added directly, with no recycling.
			layoutParent.addView(adapter.getView(i, null, null));
		}
		
		List<DataNode> rows = row.getChildren("Obj");
		FormAdapter.findRowByField(rows, "FilePath");
		final DataNode pathRow = FormAdapter.findRowByField(rows, "FilePath");
		if (pathRow != null) {
			final String fileName = pathRow.getRawValue("V1");
			if(IntentUtils.hasFileExtension(fileName, "pdf")){
				imageView.setImageResource(R.drawable.mimetype_pdf);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The cache name joins a digest of the full path with its last segment, so
						// two remote files that share a name map to different local files.
						File file = Helpers.FilePaths.fileFile(App.digest(fileName) + "_" + NetUtils.lastPathSegment(fileName));
						openFile(fileName, file.getAbsolutePath(), null);
					}
				});
				DialogUtils.showToast(context, "点我可查看附件！");
			}else{
				// 附加缩放功能
				imageView.setOnTouchListener(new PictureFragment.ZoomTouchListener(parent.pager));
				// For BeingState "1", V1 is passed as the file path with an empty URL.
				if ("1".equals(row.getRawValue("BeingState"))) {
					loadImage("", pathRow.getRawValue("V1"));
				}else{
					DataNode idRow = FormAdapter.findRowByField(rows,"FileID");
					// With no FileID field, the cache file name falls back to row.toString().
					String fileId = (idRow == null) ? row.toString() : idRow.getRawValue("V1");
					loadImage(pathRow.getRawValue("V1"), Helpers.FilePaths.pictureFile(fileId).getAbsolutePath());
				}
			}
		}
	}
	
	private void deleteRow(){
		if("1".equals(row.getRawValue("BeingState"))){
			data.getChildren("ROWS").remove(row);
		}else{
			data.getChildren("ROWS").remove(row);
		}
		// Sets _CanSearch on the cached data before leaving the screen.
		getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
		back();
	}

	/*
	 * [事件]点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_left: // 返回
			back();
			break;
		case R.id.titlebar_btn_other: // 删除
			// Runs only when Power grants ",Del," or no Power field exists.
			if (canDelete) deleteRow();
			break;
		}
	}

	/*
	 * [生命周期]第二阶段：数据赋值
	 */
	@Override
	public void onActivityCreated(int tabIndex, Bundle savedInstanceState) {
		super.onActivityCreated(tabIndex, savedInstanceState);
		isActive = true;

		row = bundle.getBackup().getChild("ROW");
		data = bundle.getBackup().getChild("_Data");
		// Without a Power field, both rights are granted.
		DataNode powerRow = FormAdapter.findRowByField(row.getChildren("Obj"), "Power");
		if(powerRow == null){
			canModify = true;
			canDelete = true;
		}else{
			if(powerRow.getValueOrEmpty("V1").indexOf(",Modify,")>=0) canModify = true;
			if(powerRow.getValueOrEmpty("V1").indexOf(",Del,")>=0) canDelete = true;
		}
		// Views are found only when freshly created, but binding runs on every call.
		if (ifCreateView()) {
			initViews();
		}

		bindViews();
	}
	 
	/*
	 * [生命周期]第四阶段：活动状态
	 */
	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
		
	}

	/*
	 * [生命周期]第六阶段：界面销毁
	 */
	@Override
	public void onDestroy() {
		if (isActive) {
		}
		super.onDestroy();
	}

	@Override
	public void back() {
		isActive = false;
		
		super.back();
		 
	}

	// $logic$
	private static class PictureListAdapter extends FormAdapter {
		private PictureFragment2 fragment;
		private boolean useFallbackView;
		
		public PictureListAdapter(PictureFragment2 fragment, List<DataNode> rows, List<DataNode> achieverData) {
			super(fragment, rows, achieverData);
			this.fragment  = fragment;
			setListener(new ValueChangeListener() {
				@Override
				public void onValueChanged(DataNode data, String errorMsg) {
					// On a validation error, focus moves to that row and a shaking toast is
					// anchored to its first child.
					FormRow row = getRowView(data);
					row.requestInputFocus();
					DialogUtils.showShakeToast(context, row.getChildAt(0), errorMsg);
				}
			});
		}
		
		@Override
		public FormRow createRowView(int position) {
			FormRow row;
			if (useFallbackView) {
				row = super.createRowView(position);
			} else {
				DataNode data = rows.get(position);
				// Rows whose FT is "G" become section headers; all others become formatted text
				// fields.
				row = ("G".equals(data.getRawValue("FT")) ? new SectionHeader(this,
						data) : new TextValueField(this, data).setFormatted(true));
			}
			return row;
		}
		
		@Override
		public void onRowClick(DataNode row) {
			// Flags the host's cached data with _CanSearch and asks the parent to refresh its
			// title.
			host.getCacheBase(host.getMyData().getData()).putValue("_CanSearch", "1");
			fragment.parent.refreshTitle();
		}
	}

}
