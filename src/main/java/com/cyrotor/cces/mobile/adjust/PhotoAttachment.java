/*
 * Lets the user attach one photo to a record, picked from the gallery or taken with the camera,
 * and fill in the record's form fields before confirming. onActivityCreated reads the record, its
 * parent list, the mode and optional upload settings from the bundle backup, then builds a preview
 * area above the form rows. The gallery and camera intents return through onActivityResult with
 * request codes 1 and 2, which store the chosen file's path in FileAddress and show a preview.
 * save then either uploads the image as Base64 when upload settings exist or records the row
 * locally, and in both cases sets _CanSearch on the cached data and goes back.
 */
package com.cyrotor.cces.mobile.adjust;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ImageTouchListener;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.WebServiceClient.UploadOptions;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.AttachmentField;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.ViewUtils;
import com.alvafen.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class PhotoAttachment extends MobileBaseFragment {
	/**
	 * Attachment record being edited: FileAddress, FileID, FileAddress_Temp and BeingState are
	 * written onto it, and its "Obj" children are the form rows.
	 */
	private DataNode row;
	/**
	 * Parent data whose "ROWS" list receives the row when a new attachment is saved locally.
	 */
	private DataNode dataRecord;
	/**
	 * Upload settings (_Data2); when non-null, save sends the image to the server instead of only
	 * adding the row locally.
	 */
	private DataNode extraData;
	/**
	 * Set true once the fragment is created and false in back.
	 */
	private boolean isActive;
	private int curType; // 2修改，其余新增
	private ImageView imageView;
	private AttachmentItemAdapter adapter;
	private LinearLayout parentLayout;

	/**
	 * Form adapter for the attachment's field rows, set up so that a validation error draws
	 * attention to the failing row.
	 */
	private static class AttachmentItemAdapter extends FormAdapter {

		public AttachmentItemAdapter(MobileBaseFragment fragment, List<DataNode> rows,
				List<DataNode> extraRows) {
			super(fragment, rows, extraRows);
			setListener(new ValueChangeListener() {

				@Override
				public void onValueChanged(DataNode row, String errorMessage) {
					// Moves focus to the rejected row's input, then shakes its first child with
					// the error text.
					FormRow fv = getRowView(row);
					fv.requestInputFocus();
					// 错误提示
					DialogUtils.showShakeToast(context, fv.getChildAt(0),
							errorMessage);
				}
			});
		}

	}
	
	private void initViews(){
		// Mode 2 edits an existing attachment; every other value, including the 0 that
		// parseIntOrZero gives for a missing _CurType, adds a new one.
		if (curType == 2) {
			setTitle("修改附件");
		} else {
			setTitle("新增附件");
		}
		setTitleLeftBtn("返回");
		setTitleRightBtn("确定");
		parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
		// 点击控件以外区域隐藏键盘
		parentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodUtils.hideKeyboard(getActivity());
			}

		});
	}

	@Override
	public boolean deactivationInputMethod(MotionEvent event) {
		return true;
	}

	/**
	 * Copies the content behind srcUri into dstFile, creating missing parent folders. Any
	 * exception is rethrown unchecked, so the caller can tell that the copy failed.
	 */
	public static void copyUriToFile(Context context, Uri srcUri, String dstFile) {
		InputStream inputStream = null;
		FileOutputStream out = null;
		try {
			inputStream = context.getContentResolver()
					.openInputStream(srcUri);
			File file = new File(dstFile);
			if (!file.exists()) {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			int bytesRead = 0;
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1; FileOutputStream truncates any
			// existing destination, so the file ends up holding only the new content.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			out.close();
			inputStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ignored) {
			}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * Decodes the image off the UI thread, bounded by the screen size, and on completion shows it
	 * fitted in the preview with a fresh ImageTouchListener.
	 */
	private void loadPreview(String path){
		BitmapLoadTask task = new BitmapLoadTask(context);
		task.setWidth(ViewUtils.getScreenWidth());
		task.setHeight(ViewUtils.getScreenHeight());
		task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				imageView.setOnTouchListener(new ImageTouchListener());
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
			}
		});
		task.execute(new String[] { "", path });
	}
	
	private void initPhotoLayout(){
		// Rebuilt from scratch on each activity creation; removeAllViews keeps repeated calls from
		// stacking duplicate previews and rows.
		adapter = new AttachmentItemAdapter(this, row.getChildren("Obj"), null);
		parentLayout.removeAllViews();
		// 图片选择栏
		RelativeLayout photoLayout = new RelativeLayout(context);
		// 预览
		imageView = new ImageView(context);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setOnTouchListener(new ImageTouchListener());
		imageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPullUpMenu(
						null,
						new ActionItem[] {
								new ActionItem(
										0,
										"拍照",
										getResources().getDrawable(
												R.drawable.ic_launcher)),
								new ActionItem(
										1,
										"选择照片",
										getResources().getDrawable(
												R.drawable.ic_launcher)) },
						new ActionItem.IndexListener() {

							@Override
							public void onSelected(int index) {
								// Menu index 1 opens the gallery; index 0 and any other index open
								// the camera.
								if (index == 1) {
									pickFromGallery();
								} else {
									takePhoto();
								}
							}
						});
			}
		});
		photoLayout.addView(imageView, ViewUtils.matchParams());
		// 选择按钮
		ImageView pickBtn = new ImageView(context);
		pickBtn.setImageResource(R.drawable.btn_pick_photo);
		pickBtn.setBackgroundResource(R.drawable.my_bg_imgbtn_float);
		// 点击事件
		pickBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickFromGallery();
			}
		});
		int margin = ViewUtils.dpToPx(8.0F);
		RelativeLayout.LayoutParams params = ViewUtils.wrapRelativeParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);// 设置居左
		params.leftMargin = margin;
		params.topMargin = margin;
		photoLayout.addView(pickBtn, params);
		// 拍照按钮
		ImageView cameraBtn = new ImageView(context);
		cameraBtn.setImageResource(R.drawable.btn_take_photo);
		cameraBtn.setBackgroundResource(R.drawable.my_bg_imgbtn_float);
		// 点击事件
		cameraBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		params = ViewUtils.wrapRelativeParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);// 设置居右
		params.rightMargin = margin;
		params.topMargin = margin;
		photoLayout.addView(cameraBtn, params);
		LinearLayout.LayoutParams linearParams = ViewUtils.matchWidthParams();
		// Weight 1 lets the preview fill whatever height the form rows below it leave free.
		linearParams.weight = 1;
		parentLayout.addView(photoLayout, linearParams);
		
		int count = adapter.getCount();
		// Form rows are inflated once, straight into the layout, beneath the photo area.
		for(int i=0;i<count;i++){
			parentLayout.addView(adapter.getView(i, null, null));
		}
		DataNode filePathItem = FormAdapter.findRowByField(row.getChildren("Obj"), "FilePath");
		// In edit mode the stored FilePath value lets the existing photo show before anything new
		// is picked.
		if(filePathItem!=null){
			loadPreview(filePathItem.getValueOrEmpty("V1"));
		}
	}

	private void save() {
		// A photo is required before validation runs; FileAddress is set only by a successful
		// gallery pick or camera capture.
		if (row.isEmpty("FileAddress")) {
			DialogUtils.showToast(context, "请先选择或拍摄照片！");
			return;
		}
		if (!adapter.validateAndCollect()) {
			return;
		}
		// Only a new attachment copies the picked file's path, id and name into its form fields;
		// for example, FileAddress /x/abc.jpg gives FileName abc.jpg. In edit mode the fields keep
		// the values the user entered.
		if (curType < 2) {
			// 新增状态
			row.putValue("BeingState", "1");
			String filePath = row.getRawValue("FileAddress");
			DataNode filePathItem = adapter.getRowByField("FilePath");
			if(filePathItem!=null){
				filePathItem.putValue("V1", row.getRawValue("FileAddress"));
			}
			DataNode idItem = adapter.getRowByField("FileID");
			if(idItem!=null){
				idItem.putValue("V1", row.getRawValue("FileID"));
			}
			DataNode nameItem = adapter.getRowByField("FileName");
			if(nameItem!=null && !TextUtils.isEmpty(filePath)){
				nameItem.putValue("V1", new File(filePath).getName());
			}
		}
		if(extraData!=null){
			SafeTask task = new SafeTask(context){

				@Override
				public Result doInBackground(XmlBuilder... params) {
					QueryBuilder qb = new QueryBuilder();
					File file = new File(row.getRawValue("FileAddress"));
					UploadOptions options = new UploadOptions();
					// ImageSize bounds both width and height, and ImageQuality is a fraction
					// scaled to a percentage, so 0.8 becomes 80; only the width and quality reach
					// compressToBase64.
					options.setMaxWidth(NumberUtils.parseIntOrZero(extraData.getRawValue("ImageSize")));
					options.setMaxHeight(NumberUtils.parseIntOrZero(extraData.getRawValue("ImageSize")));
					options.setQuality((int) (NumberUtils.parseDoubleOrZero(extraData.getRawValue("ImageQuality"))*100));
					String image = BitmapUtils.compressToBase64(file, options.getMaxWidth(), options.getQuality());
					qb.addEquals("ImageID", row.getRawValue("FileID"));
					qb.addEquals("ImageDataBase64", image);
					qb.addEquals("ImageName", file.getName());
					qb.addEquals("Commid", extraData.getRawValue("CommID"));
					return App.sessionManager.commissionApplyAccessoryInfo(qb.toJson(), 
							App.buildUserParams());
				}

				
				@Override
				public void onPostExecute(Result result){
					if(result.isSuccess()){
						DialogUtils.showToast(context, result.getMessage());
						// Runs only after the server reports success; on failure the result is
						// shown and the screen stays open so the user can retry.
						getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
						back();
					}else{
						result.show(context);
					}
				}
				
			};
			task.setProgressDialog("正在保存中...");
			task.execute(new XmlBuilder[0]);
		}else{
			if (curType < 2) {
				// Only new rows are appended; an edited row is not added to the list again.
				dataRecord.getChildren("ROWS").add(row);
			}
			getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
			back();
		}
	}

	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// Request code 1 is matched in onActivityResult as a gallery pick.
		getActivity().startActivityForResult(intent, 1);
	}

	private void takePhoto() {
		// A fresh FileID is assigned before launching the camera so that the temp file name and
		// the id saved with the row match.
		row.putValue("FileID", App.newUuid());
		File file = FilePaths.tempPictureFile(row.getRawValue("FileID"));
		String filePath = file.getAbsolutePath();
		// The path is parked in FileAddress_Temp and moved to FileAddress only when the camera
		// returns RESULT_OK.
		row.putValue("FileAddress_Temp", filePath);
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		getActivity().startActivityForResult(intent, 2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.public_customer_2, null);
	}

	@Override
	public void onActivityCreated(int what, Bundle data) {
		super.onActivityCreated(what, data);
		// Hidden here and shown again in back.
		hiddenTabLayout();
		if (ifCreateView()) {
			// initViews finds parentLayout, which initPhotoLayout needs, so it has to have run
			// before initPhotoLayout.
			initViews();
		}
		isActive = true;
		extraData = bundle.getBackup().getChild("_Data2");
		curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue(
				"_CurType"));
		row = bundle.getBackup().getChild("ROW");
		dataRecord = bundle.getBackup().getChild("_Data");
		initPhotoLayout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled pick, leaves FileAddress and the
		// preview unchanged.
		if (resultCode == Activity.RESULT_OK) {
			String filePath = "";
			if (requestCode == 1) {
				try {
					filePath = AttachmentField
							.getPathFromUri(getActivity(), data.getData());
					row.putValue("FileAddress", filePath);
					// A gallery image gets its own new id, replacing any id left from an earlier
					// camera attempt.
					row.putValue("FileID", App.newUuid());
				} catch (Exception e) {
					// 无法取得路径时复制到临时文件
					try{
						// This fallback runs when the gallery URI cannot be resolved to a path. It
						// assigns a fresh FileID, then copies the picked image into a temp file
						// named after it.
						Uri uri = data.getData();
						row.putValue("FileID", App.newUuid());
						File file = FilePaths.tempPictureFile(row.getRawValue("FileID"));
						filePath = file.getAbsolutePath();
						copyUriToFile(context, uri, filePath);
						loadPreview(filePath);
						// FileAddress is set only after the copy succeeds, so a failed copy leaves
						// the previous selection in place.
						row.putValue("FileAddress", filePath);
						return;
					}catch(Exception ex){
						DialogUtils.showToast(context, "未能找到文件");
						return;
					}
				}
			} else if (requestCode == 2) {
				filePath = row.getRawValue("FileAddress_Temp");
				// The camera wrote into the file chosen in takePhoto, so that saved path becomes
				// the attachment's address.
				row.putValue("FileAddress", filePath);
			}
			loadPreview(filePath);
		}
	}

	@Override
	public void onEnterAnimationEnd() {
		super.onEnterAnimationEnd();
	}

	@Override
	public void onDestroy() {
		if (isActive) {

		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		// The left title button leaves without saving; the other title button runs save.
		case R.id.titlebar_btn_left:
			back();
			break;
		case R.id.titlebar_btn_other:
			save();
			break;
		default:
			break;
		}
	}

	@Override
	public void back() {
		// showTabLayout runs after super.back, undoing the hiddenTabLayout call in
		// onActivityCreated.
		isActive = false;
		super.back();
		showTabLayout();
	}

	@Override
	public boolean canBackToHome() {
		// Returns false, turning down the base class's return-to-home behaviour for this screen.
		return false;
	}
}
