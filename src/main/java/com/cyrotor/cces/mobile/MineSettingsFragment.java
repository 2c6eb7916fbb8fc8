/*
 * Shows an account settings screen: a header with the user's avatar, name and role, and a column
 * of option rows. The rows come from the bundle's "options" children or a default list. Clicks on
 * rows go to MineFragmentNew.handleOptionClickListener. renderOptions fills optionViews and
 * optionsById so the refresh methods can find a row by its option_id and update its secondary
 * text. Changing the avatar runs as a chain of activity results: the chooser starts a pick or a
 * camera capture, the result is cropped to the crop file, and the crop result triggers
 * uploadAvatar, which then reloads the avatar.
 */
package com.cyrotor.cces.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.pulldown.ButtonDraneRen;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.WebServiceClient;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.mobile.notmix.MineFragmentNew;
import com.cyrotor.cces.wxapi.WXEntryActivity;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.image.ImageCacheUtil;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task2.ImageLoadTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MineSettingsFragment extends MobileBaseFragment {
	/**
	 * Request code for the crop step; its successful result starts the upload of the cropped file.
	 */
	private final static int UPLOAD_IMAGE = 901;
	private final static int GET_PICTURE = 2001;
	private final static int TAKE_PICTURE = 2002;

	private View headerView;
	private CircleImageView avatarView;
	private LinearLayout optionsLayout;

	/**
	 * Maps each option node to the row view inflated for it; only renderOptions fills it.
	 */
	private HashMap<DataNode, View> optionViews = new HashMap<DataNode, View>();
	/**
	 * Maps option_id to its node, so a later option with the same id replaces the earlier entry.
	 */
	private HashMap<String, DataNode> optionsById = new HashMap<String, DataNode>();

	/**
	 * Builds an option with no option_arrow value; since "0".equals(null) is false, renderOptions
	 * shows the arrow for such options.
	 */
	public static DataNode createOption(String option_name, String option_icon,
			String option_id) {
		DataNode option = new DataNode();
		option.putValue("option_name", option_name);
		option.putValue("option_icon", option_icon);
		option.putValue("option_id", option_id);
		return option;
	}

	public static DataNode createOptionWithArrow(String option_name,
			String option_icon, String option_id, String option_arrow) {
		DataNode option = new DataNode();
		option.putValue("option_name", option_name);
		option.putValue("option_icon", option_icon);
		option.putValue("option_id", option_id);
		option.putValue("option_arrow", option_arrow);
		return option;
	}

	/**
	 * The first five options keep their arrow, and the last three pass "0" to hide it. Each option
	 * uses the same string for its name, icon key and id.
	 */
	public static List<DataNode> buildOptions() {
		List<DataNode> options = new ArrayList<DataNode>();
		options.add(createOption("修改号码", "修改号码", "修改号码"));
		options.add(createOption("修改密码", "修改密码", "修改密码"));
		options.add(createOption("绑定微信", "绑定微信", "绑定微信"));
		options.add(createOption("用户反馈", "用户反馈", "用户反馈"));
		options.add(createOption("联系我们", "联系我们", "联系我们"));
		options.add(createOptionWithArrow("检测更新", "检测更新", "检测更新", "0"));
		options.add(createOptionWithArrow("清除缓存", "清除缓存", "清除缓存", "0"));
		options.add(createOptionWithArrow("注销", "注销", "注销", "0"));
		return options;
	}

	/**
	 * Must run before renderOptions, because it assigns optionsLayout.
	 */
	private void initHeader() {
		headerView = findViewById(R.id.layout_header);
		optionsLayout = (LinearLayout) findViewById(R.id.layout_options);

		avatarView = (CircleImageView) headerView
				.findViewById(R.id.inner_header);
		// Starts with no border; loadAvatar adds a 2dp border only once a bitmap has loaded.
		avatarView.setBorderWidth(0);
		((TextView) headerView.findViewById(R.id.inner_empname))
				.setText(App.empName);
		((TextView) headerView.findViewById(R.id.inner_rolename))
				.setText(App.roleName);

		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser opens only when MenuOptions allows head uploads; otherwise a tap
				// does nothing.
				if (MenuOptions.isHeadUploadAllowed()) {
					showAvatarChooser(getMainBaseAct());
				}
			}
		});
		headerView.findViewById(R.id.inner_btn_back).setOnClickListener(this);
		((TextView) headerView.findViewById(R.id.inner_title)).setText("账户设置");
	}

	private void renderOptions() {
		List<DataNode> items = bundle.getData()
				.getChildren("options");
		// Stores the default list back into the bundle, so later calls reuse the same option nodes
		// instead of building new ones.
		if (items == null) {
			items = buildOptions();
			bundle.getData().putChildren("options",
					items);
		}

		LinearLayout container = optionsLayout;
		Context context = this.context;
		if (CommonUtils.isEmptyList(items)) {
			container.setVisibility(View.GONE);
		} else {
			// Clears earlier rows so that re-rendering does not duplicate them.
			container.removeAllViews();

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DataNode option = (DataNode) v.getTag();
					MineFragmentNew.handleOptionClickListener(MineSettingsFragment.this, option);
				}
			};

			LayoutInflater ll = LayoutInflater.from(context);
			// -1 and -2 are LayoutParams' MATCH_PARENT and WRAP_CONTENT, so each row fills the
			// width and wraps its height.
			LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearParams(-1, -2);
			for (int i = 0, size = items.size(); i < size; i++) {
				DataNode option = items.get(i);
				View optionView = ll.inflate(R.layout.minenew_item__setting,
						null);

				ImageView itemImage = ((ImageView) optionView
						.findViewById(R.id.item_img));
				TextView itemTitle = ((TextView) optionView
						.findViewById(R.id.item_title));
				TextView itemText = ((TextView) optionView
						.findViewById(R.id.item_text));
				itemImage.setImageResource(MineFragmentNew.getOptionImage(option
						.getRawValue("option_icon")));
				itemTitle.setText(option.getRawValue("option_name"));

				// Secondary text is set and shown only when option_desc has a value.
				if (!option.isEmpty("option_desc")) {
					itemText.setText(option.getRawValue("option_desc"));
					itemText.setVisibility(View.VISIBLE);
				}

				// INVISIBLE hides the arrow but keeps its space, so text in rows with and without
				// arrows stays aligned.
				optionView.findViewById(R.id.item_arrow)
						.setVisibility(
								"0".equals(option.getRawValue("option_arrow")) ? View.INVISIBLE
										: View.VISIBLE);

				optionView.setTag(option);
				optionView.setOnClickListener(listener);

				optionViews.put(option, optionView);
				optionsById.put(option.getRawValue("option_id"), option);

				container.addView(optionView, lp);
			}
			container.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPhoneText() {
		// Looks up the row by option_id; the method does nothing if renderOptions has not produced
		// that option.
		DataNode option = optionsById.get("修改号码");

		if (option != null) {
			View optionView = optionViews.get(option);
			if (optionView != null) {
				TextView itemTitle = ((TextView) optionView
						.findViewById(R.id.item_text));

				// Writes the login's EmpTel value into the row's secondary text field.
				itemTitle.setText(App.loginInfo.getValueOrEmpty("EmpTel"));
				itemTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshVersionText() {
		DataNode option = optionsById.get("检测更新");

		if (option != null) {
			View optionView = optionViews.get(option);
			if (optionView != null) {
				TextView itemTitle = ((TextView) optionView
						.findViewById(R.id.item_text));
				String newVersion = PreferenceScope.System.getString(context,
						"_NewVersion");
				// With no stored "_NewVersion", the text shows the current version with the build
				// in brackets, e.g. version 2.1 and build 57 give "当前版本2.1(57)". Otherwise it
				// shows the stored new version.
				if (CommonUtils.isEmptyString(newVersion)) {
					itemTitle.setText("当前版本" + App.getAppVersion(context) + "("
							+ App.getAppBuild(context) + ")");
				} else {
					itemTitle.setText("有新版本" + newVersion);
				}

				itemTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshWeixinText() {
		DataNode option = optionsById.get("绑定微信");

		if (option != null) {
			View optionView = optionViews.get(option);
			if (optionView != null) {
				TextView itemTitle = ((TextView) optionView
						.findViewById(R.id.item_title));
				TextView itemText = ((TextView) optionView
						.findViewById(R.id.item_text));

				// Switches both the title and the nickname line depending on the current binding
				// state.
				if (MineFragmentNew.isBindingWeixin()) {
					itemTitle.setText("解除微信绑定");
					itemText.setText(App.loginInfo
							.getRawValue("WeiXinNickname"));
					itemText.setVisibility(View.VISIBLE);
				} else {
					itemTitle.setText("绑定微信");
					itemText.setText("");
					itemText.setVisibility(View.GONE);
				}

			}
		}
	}

	private void uploadAvatar() {
		SafeTask task = new SafeTask(context) {

			public Result doRequest(XmlBuilder... requests) {
				WebServiceClient.UploadOptions uploadOptions = new WebServiceClient.UploadOptions();
				HashMap<String, File> files = new HashMap<String, File>();
				// Sends the single cropped file under a random UUID key.
				files.put(App.newUuid(), ImageFileUtil.getCropFile());
				String uploadImageURL = App.loginInfo
						.getValueOrEmpty("UploadImageUrl");
				DataNode dn = new DataNode();
				// The only form field is empID, sent as JSON together with the user params.
				dn.putValue("empID", App.empID);
				return App.sessionManager.saveContractInfo(
						uploadImageURL, dn.toJsonString(),
						App.buildUserParams(), "", files, uploadOptions);
			}

			public void handleResult(Result result) {
				// On success the new picture URL from the response's "Pic" is stored in loginInfo
				// and in preferences, then passed to RongIMHelper, and the header is reloaded.
				if (result.isSuccess()) {
					DialogUtils.showToast(context, result.getMessage());
					App.loginInfo.putValue("HeadPicUrl", result.getObj()
							.getValueOrEmpty("Pic"));
					PreferenceScope.System.putString(context, "HeadPicUrl",
							App.loginInfo.getValueOrEmpty("HeadPicUrl"));
					RongIMHelper.saveUserInfoNoHead(App.empID, App.empName,
							App.loginInfo.getValueOrEmpty("HeadPicUrl"));
					loadAvatar();
				} else {
					result.show(context);
				}
			}

			@Override
			public Result doInBackground(XmlBuilder... params) {
				return doRequest(params);
			}

			@Override
			public void onPostExecute(Result result) {
				handleResult(result);
			}

		};
		task.setProgressDialog("正在上传中...");
		// Passes no requests, because doRequest builds everything itself.
		task.execute(new XmlBuilder[0]);
	}

	private void loadAvatar() {
		String imageUrl = App.loginInfo.getValueOrEmpty("HeadPicUrl");
		// Requests a 128x128 version of the stored URL, and the cache key is derived from that
		// sized URL.
		String _imageUrl = App.appendImageSize(imageUrl,
				128, 128, true);
		String cacheKey = ImageCacheUtil.getCacheKey(_imageUrl);
		ImageLoadTask task = new ImageLoadTask(context);
		task.setListener(new ImageLoadTask.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap result) {
				if (result != null) {
					avatarView.setBorderWidth(ScreenUtil.dpToPx(2));
					avatarView.setImageBitmap(result);
				}
			}
		});
		// A width of zero means the view has not been laid out yet. In that case loading is
		// limited to local data. Otherwise network loading is allowed and the bitmap is bounded by
		// the view's size.
		if (avatarView.getWidth() > 0) {
			task.setMaxWidth(avatarView.getWidth());
			task.setMaxHeight(avatarView.getHeight());
			task.setLocalOnly(false);
		} else {
			task.setLocalOnly(true);
		}
		task.execute(new String[] { _imageUrl, cacheKey });
	}

	public void showAvatarChooser(final BaseMainActivity act) {
		// Index 0 picks an existing image and index 1 takes a photo; onItemClick maps these
		// indices to request codes.
		final MenuOption[] choices = new MenuOption[] {
				new MenuOption(0, "选择照片"), new MenuOption(1, "拍\u3000照"), };

		ButtonDraneRen popup = new ButtonDraneRen(act,
				act.getContentLayout(), "请选择操作", choices);
		popup.setListener(new MenuOption.OnItemClickListener() {

			@Override
			public void onItemClick(int index) {
				if (index == 0) {
					ActivityStarter.pickImage(act, GET_PICTURE);
				} else if (index == 1) {
					// The camera writes to getCameraFile, which the TAKE_PICTURE branch of
					// onActivityResult later reads back.
					ActivityStarter.takePhoto(act, TAKE_PICTURE,
							ImageFileUtil.getCameraFile());
				}
			}
		});
		popup.show();
	}

	@Override
	public void onActivityCreated(int type, Bundle savedInstanceState) {
		super.onActivityCreated(type, savedInstanceState);

		// The order matters: the header assigns the layouts, renderOptions fills the lookup maps,
		// and the three refresh calls depend on those maps.
		if (ifCreateView()) {
			initHeader();
			renderOptions();
			refreshPhoneText();
			refreshWeixinText();
			refreshVersionText();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Cancelled or failed results are ignored. Both image sources are cropped to a square
		// 128dp on each side, and the crop then comes back as UPLOAD_IMAGE.
		if (resultCode == Activity.RESULT_OK) {
			int size = ScreenUtil.dpToPx(128);
			switch (requestCode) {
			case GET_PICTURE:
				ActivityStarter.cropImage(getMainBaseAct(),
						intent.getData(), size, size, UPLOAD_IMAGE,
						ImageFileUtil.getCropFile());
				break;
			case TAKE_PICTURE:
				ActivityStarter.cropImage(getMainBaseAct(),
						Uri.fromFile(ImageFileUtil.getCameraFile()), size,
						size, UPLOAD_IMAGE, ImageFileUtil.getCropFile());
				break;
			case UPLOAD_IMAGE:
				uploadAvatar();
				break;
			default:
				break;
			}
		}
		// Runs for every result, whatever this method handled.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; the avatar and option rows have their own.
		switch (v.getId()) {
		case R.id.inner_btn_back:
			back();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.minenew_setting, null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// WXEntryActivity leaves the authorization code in a static field. It is used once for
		// binding and then cleared, so the next resume does not bind again.
		if (!CommonUtils.isEmptyString(WXEntryActivity.authCode)) {
			MineFragmentNew.bindingWeixin(this, true, WXEntryActivity.authCode);
			WXEntryActivity.authCode = null;
		}
		// Reloads the avatar on every resume, which also picks up the layout size once the view
		// has been measured.
		loadAvatar();
	}

	@Override
	public void refresh(int what) {
		// What value 1000 refreshes only the WeChat binding row; other values go to the base
		// class.
		if (what == 1000) {
			refreshWeixinText();
		} else {
			super.refresh(what);
		}
	}

}
