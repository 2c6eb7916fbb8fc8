/*
 * Lets the user add or edit one image attachment for a contract row. On activity creation it reads
 * a type flag and a ROW node from the backup bundle. It then builds a photo area with gallery and
 * camera buttons above the adapter's form rows, and previews any image already named in the
 * FilePath field. Gallery and camera are started as other activities with request codes 1 and 2,
 * and onActivityResult stores the chosen local path in FileAddress and previews it. Saving checks
 * the form, and in add mode copies the file details into form fields, then uploads the file with
 * contract data on a background task and goes back on success.
 */
package com.cyrotor.cces.mobile.adjust;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.base.ImageTouchListener;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.AttachmentField;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.ViewUtils;

import app.draneren.ActionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 附件信息
 */
public class AttachmentPage extends MobileBaseFragment {
		
		/**
		 * Form adapter whose value-change listener focuses the input of the row that reported the
		 * change and shows a shaking toast with the message at that row view's first child.
		 */
		private static class AttachmentAdapter extends FormAdapter {
			
			public AttachmentAdapter(MobileBaseFragment fragment, List<DataNode> rows, List<DataNode> interests) {
				super(fragment, rows, interests);
				setListener(new ValueChangeListener() {
					public void onValueChanged(DataNode row, String message) {
						
						FormRow view = getRowView(row);
						view.requestInputFocus();
						
						DialogUtils.showShakeToast(context, view.getChildAt(0), message);
					}
				});
			}
		}
		
		/**
		 * A value of 2 means edit mode: it sets the title and skips copying file fields on save.
		 * Any value below 2 is add mode, and a missing value parses to 0.
		 */
		private int curType;
		private LinearLayout layoutParent;
		private ImageView photoView;
		
		/**
		 * Set true once onActivityCreated has run and cleared again by back().
		 */
		private boolean resumed;

		/**
		 * Holds the form rows under "List", object fields under "Obj", and raw values such as
		 * FileAddress, FileID, ContractID, SaveUrl, ImageSize and ImageQuality.
		 */
		private DataNode row;
		
		private AttachmentAdapter adapter;
		private SafeTask saveTask;
		
		private void initView() {
			if (curType == 2) {
				setTitle("修改附件");
			}
			else {
				setTitle("新增附件");
			}
			setTitleLeftBtn("返回");
			setTitleRightBtn("确定");
			
			layoutParent = (LinearLayout) findViewById(R.id.layout_parent);
			// Tapping an empty part of the parent layout closes the soft keyboard.
			layoutParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					InputMethodUtils.hideKeyboard(getActivity());
				}
			});
		}
		
		/**
		 * Copies a content URI to a local file, creating parent directories when needed, in 4 KB
		 * chunks. Any failure is swallowed; a partly written target is deleted, and the streams
		 * are always closed.
		 */
		public static void copyUriToFile(Context context, Uri uri, String path) {
	        InputStream inputStream = null;
	        FileOutputStream outputStream = null;
	        File target = null;
	        try {
	            inputStream = context.getContentResolver().openInputStream(uri);
	            target = new File(path);
	            // Parent directories are only created when the target file does not yet exist.
	            if (!target.exists()) {
	                if (!target.getParentFile().exists()) target.getParentFile().mkdirs();
	                target.createNewFile();
	            }
	            
	            outputStream = new FileOutputStream(target);
	            byte[] b = new byte[1024 * 4];
	            int n;
	            while ((n = inputStream.read(b)) != -1) {
	                outputStream.write(b, 0, n);
	            }
	            outputStream.flush();
	            outputStream.close();
	            inputStream.close();
	        }
	        catch (Exception e) {
	            // If opening the input fails, outputStream is still null, so a file already at
	            // that path is kept.
	            if (outputStream != null && target != null) target.delete();
	        }
	        finally {
	            try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) { }
	            try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) { }
	        }
	    }
		
		/**
		 * Decodes the image off the UI thread, bounded by the screen size, and shows it
		 * fit-centred with a fresh touch listener once loaded.
		 */
		private void loadImage(String path) {
			
			BitmapLoadTask task = new BitmapLoadTask(context);
			
			task.setWidth(ViewUtils.getScreenWidth());
			task.setHeight(ViewUtils.getScreenHeight());
			
			task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
				public void onBitmapLoaded(Bitmap bitmap) {
					photoView.setOnTouchListener(new ImageTouchListener());
					photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					photoView.setImageBitmap(bitmap);
				}
			});
			
			task.execute(new String[] {"", path});
		}
		
		/**
		 * Clears the parent and rebuilds the whole screen, so it can be called again without
		 * duplicating views; row must already be set.
		 */
		private void buildLayout() {
			
			adapter = new AttachmentAdapter(this, row.getChildren("List"), null);

			layoutParent.removeAllViews();
			
			RelativeLayout pictureLayout = new RelativeLayout(context);

			photoView = new ImageView(context);
			photoView.setBackgroundColor(0xff000000);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setOnTouchListener(new ImageTouchListener());
			photoView.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					
					// Menu index 0 is camera and 1 is gallery; any index other than 1 takes a
					// photo.
					showPullUpMenu(null, new ActionItem[] {
							new ActionItem(0, "拍照", getResources().getDrawable(R.drawable.ic_launcher)),
							new ActionItem(1, "选择照片", getResources().getDrawable(R.drawable.ic_launcher))
						},
						new ActionItem.IndexListener() {
							public void onSelected(int index) {
								
								if (index == 1) {
									pickFromGallery();
								}
								else {
									takePhoto();
								}
							}
						}
					);
				}
			});
			pictureLayout.addView(photoView, ViewUtils.matchParams());
			
			ImageView galleryView = new ImageView(context);
			galleryView.setImageResource(R.drawable.btn_pick_photo);
			galleryView.setBackgroundResource(R.drawable.my_bg_imgbtn_float);
			galleryView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pickFromGallery();
				}
			});
			// The same 8 dp margin places the gallery button at the top left and the camera button
			// at the top right.
			int margin = ViewUtils.dpToPx(8.0f);
			RelativeLayout.LayoutParams galleryParams = ViewUtils.wrapRelativeParams();
			galleryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			galleryParams.leftMargin = margin;
			galleryParams.topMargin = margin;
			pictureLayout.addView(galleryView, galleryParams);
			
			ImageView cameraView = new ImageView(context);
			cameraView.setImageResource(R.drawable.btn_take_photo);
			cameraView.setBackgroundResource(R.drawable.my_bg_imgbtn_float);
			cameraView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					takePhoto();
				}
			});
			RelativeLayout.LayoutParams cameraParams = ViewUtils.wrapRelativeParams();
			cameraParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cameraParams.rightMargin = margin;
			cameraParams.topMargin = margin;
			pictureLayout.addView(cameraView, cameraParams);

			LinearLayout.LayoutParams pictureParams = ViewUtils.matchWidthParams();
			// Weight 1 lets the picture area take the space left after the form rows added below
			// it.
			pictureParams.weight = 1.0f;
			layoutParent.addView(pictureLayout, pictureParams);
			
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				// Each row view is built fresh (no convertView or parent) and added in adapter
				// order under the picture.
				layoutParent.addView(adapter.getView(i, null, null));
			}
			
			// An existing attachment's path is the V1 value of the Obj field named FilePath; with
			// no such field, no preview is loaded.
			DataNode pathRow = FormAdapter.findRowByField(row.getChildren("Obj"), 
					"FilePath");
			if (pathRow != null) {
				loadImage(pathRow.getValueOrEmpty("V1"));
			}
		}

		private void save() {
			
			// A photo must have been picked or taken first, because FileAddress is only set by
			// onActivityResult.
			if (row.isEmpty("FileAddress")) {
				DialogUtils.showToast(context, "请先选择或拍摄照片！");
				return;
			}
			else {
				if (adapter.validateAndCollect()) {
					// In add mode, the chosen file is copied into the form: FilePath gets
					// FileAddress, FileID gets the row's FileID, and FileName gets the base name,
					// so "/a/b/x.jpg" becomes "x.jpg".
					if (curType < 2) {
						row.putValue("BeingState", "1");
						String sourceFile = row.getRawValue("FileAddress");
						DataNode pathNode = adapter.getRowByField("FilePath");
						if (pathNode != null) {
							pathNode.putValue("V1", row.getRawValue("FileAddress"));
						}
						DataNode idNode = adapter.getRowByField("FileID");
						if (idNode != null) {
							idNode.putValue("V1", row.getRawValue("FileID"));
						}
						DataNode nameNode = adapter.getRowByField("FileName");
						if (nameNode != null && !TextUtils.isEmpty(sourceFile)) {
							nameNode.putValue("V1", new File(sourceFile).getName());
						}
					}
					// Made final so the background task can read the type code (V1) and type name
					// (V2).
					final DataNode typeNode = adapter.getRowByField("FileType");
			    	
					saveTask = new SafeTask(context) {
			    		
				    	@Override
				    	public Result doInBackground(XmlBuilder... params) {
				    		
							DataNode info = new DataNode();
											
							HashMap<String, File> files = new HashMap<String, File>();
							
							// The upload is keyed by a new UUID that is also sent as FileID in the
							// info, separate from the row's own FileID.
							String newUuid = App.newUuid();
							files.put(newUuid, new File(row.getRawValue("FileAddress")));
							
				    		WebServiceClient.UploadOptions options = new WebServiceClient.UploadOptions();
				    		// ImageSize caps both width and height; a missing value parses to 0.
				    		int maxSize = NumberUtils.parseIntOrZero(row.getRawValue("ImageSize"));
				    		options.setMaxWidth(maxSize);
							options.setMaxHeight(maxSize);
							// The quality fraction is scaled to a percentage and rounded: 0.85
							// gives 85.5, which truncates to 85; 0.856 gives 86.1, which truncates
							// to 86.
							options.setQuality((int) (NumberUtils.parseFloatOrZero(row.getRawValue("ImageQuality")) * 100 + 0.5f));
				    		
							info.putValue("FileID", newUuid);
							info.putValue("FileType", typeNode.getRawValue("V1"));
							info.putValue("FileTypeName", typeNode.getRawValue("V2"));
							info.putValue("ContractID", row.getRawValue("ContractID"));
							info.putValue("EmpID", App.empID);
				    		
				    		String saveUrl = row.getRawValue("SaveUrl");
				    		
				    		return App.sessionManager.saveContractInfo(
				    				saveUrl, info.toJsonString(), 
				    				App.buildUserParams(), row.getRawValue("ContractID"), files, options);
				    	}

				    	@Override
				    	public void onPostExecute(Result result) {
				    		// On success the server message is shown, the cache status is set to
				    		// "1" and the page closes; on failure the result shows itself and the
				    		// page stays open.
				    		if (result.isSuccess()) {
				    			DialogUtils.showToast(context, result.getMessage());
				    			setCanCacheStatus("1");
				    			back();
				    		}
				    		else {
				    			result.show(context);
				    		}
				    	}


					};
					
					saveTask.setProgressDialog("正在保存中...");
					// doInBackground reads everything from row, so no parameters are passed.
					saveTask.execute(new XmlBuilder[0]);
				}
			}
		}
		
		/**
		 * Request code 1 is handled in onActivityResult by resolving or copying the picked
		 * content.
		 */
		private void pickFromGallery() {
			Intent i = new Intent(Intent.ACTION_PICK, null);
			i.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			getActivity().startActivityForResult(i, 1);
		}
		
		private void takePhoto() {
			
			// A new FileID is made first so the temp picture file is named by it.
			row.putValue("FileID", App.newUuid());
			String destFile = Helpers.FilePaths.tempPictureFile(row.getRawValue("FileID")).getAbsolutePath();
			// The path is kept in FileAddress_Temp and only moved to FileAddress on RESULT_OK, so
			// cancelling the camera leaves the previous photo in place.
			row.putValue("FileAddress_Temp", destFile);

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(destFile)));
			getActivity().startActivityForResult(i, 2);
		}
	    
	    @Override
		public View onCreateView(LayoutInflater inflater, Bundle arguments) {
	    	return inflater.inflate(R.layout.public_customer_2, null);
	    }
	    
	    @Override
	    public void back() {
	    	// Clearing the flag before leaving, then showing again the tab bar that
	    	// onActivityCreated hid.
	    	resumed = false;
	    	super.back();
	    	
	    	showTabLayout();
	    }
	    
	    @Override
	    public boolean canBackToHome() {
	    	return false;
	    }
	    
		@Override
		public boolean deactivationInputMethod(MotionEvent ev) {
			return true;
		}
		
	    @Override
	    public void onActivityCreated(int anim, Bundle lastInstance) {
	    	
	    	super.onActivityCreated(anim, lastInstance);	    	
	    	
	    	// The tab bar stays hidden while this page is shown; back() restores it.
	    	hiddenTabLayout();
	    	
	    	if (ifCreateView()) {
	    		initView();
	    	}
	    	
	    	resumed = true;
	    	
	    	//get current type
	    	curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
	    	
	    	//get current row
	    	row = bundle.getBackup().getChild("ROW");
	    	
			// Runs after row is read from the backup bundle, since the adapter and preview both
			// depend on it.
			buildLayout();
	    }
	    
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
						
			// Cancelled or failed results are ignored and FileAddress keeps its old value.
			if (resultCode == Activity.RESULT_OK) {
				String path = "";
				if (requestCode == 1) {
					try {
						// Direct path resolution comes first. If it throws, a new FileID is made
						// and the content is copied to a temp file named by it.
						path = AttachmentField.getPathFromUri(getActivity(), data.getData());
						row.putValue("FileAddress", path);
						// In this direct case FileAddress points at the source file itself, and no
						// copy is made.
						row.putValue("FileID", App.newUuid());
					}
					catch (Exception ex) {
						try {
							Uri uri = data.getData();
							row.putValue("FileID", App.newUuid());
							String destPath = Helpers.FilePaths.tempPictureFile(row.getRawValue("FileID")).getAbsolutePath();
							copyUriToFile(context, uri, destPath);
							File copied = new File(destPath);
							// copyUriToFile swallows its errors, so success is judged by the
							// target being a non-empty regular file.
							if (!copied.isFile() || copied.length() == 0) {
								DialogUtils.showToast(context, "未能找到文件");
								return;
							}
							loadImage(destPath);
							row.putValue("FileAddress", destPath);
							// Returns early because the preview for the copied file is already
							// loading.
							return;
						}
						catch (Exception e) {
							DialogUtils.showToast(context, "未能找到文件");
							return;
						}
					}
				}
				else if (requestCode == 2) {
					// The camera wrote its image to the path that takePhoto stored before starting
					// it.
					path = row.getRawValue("FileAddress_Temp");
					row.putValue("FileAddress", path);
				}
				
				// Shared preview step for the direct gallery path and the camera path.
				loadImage(path);
			}
		}

		public void onEnterAnimationEnd() {
			super.onEnterAnimationEnd();
		}
		
		@Override
		public void onDestroy() {
			if (resumed) {
			}
			super.onDestroy();
		}

		/**
		 * The left title button closes the page, and titlebar_btn_other starts the save.
		 */
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.titlebar_btn_left:
				this.back();
				break;
			case R.id.titlebar_btn_other:
				save();
				break;
			default:
				break;
			}
		}
	}
