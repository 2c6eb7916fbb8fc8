/*
 * Builds the personal settings screen: a header with avatar and name, a list of rows described by
 * server data, and a logout button, all stacked in one vertical container inside a scroll view.
 * loadData fetches the row list, caches it in dataList and in the fragment bundle under "_Data",
 * and showData rebuilds the container from it. Row clicks go through SettingsAdapter to
 * handleItemEvent, which dispatches on the event name to other fragments, WeChat binding, cache
 * clearing or the update check. Avatar changes run showPickerDialog, then onActivityResult (pick
 * or capture, then crop), then uploadHeadPic. WeChat binding starts with an auth request and
 * finishes in onResume, which passes the returned code to bindWeixin; App.loginInfo is the shared
 * store for the picture URL and the binding state.
 */
package com.cyrotor.bagency.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseActivity;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.cell.InnerRowItem;
import com.cyrotor.bagency.cell.LineDividerItem;
import com.cyrotor.bagency.cell.SpaceDividerItem;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.bagency.fragment.estate.ReportListFragment;
import com.cyrotor.bagency.fragment.transfer.TransferRecordsFragment;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.bagency.popup.PullUpButtonMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.async.UpdateService;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.LoginAct;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.cces.wxapi.WXEntryActivity;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.BitmapUtils;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

/**
 * Fragment without a title bar. Each rebuild of the container inflates a new header, so headImage
 * and nameText always point at the most recently created header views.
 */
public class MineFragment extends BaseFragment {
   private LinearLayout container;
   private ImageView headImage;
   private TextView nameText;
   /**
    * Row records from the server; also kept in the bundle under "_Data" so onActivityCreated can
    * show them again without waiting for a load.
    */
   private List<DataNode> dataList;
   /**
    * Width and height in pixels, used both for the crop request and for decoding the cropped file
    * in onActivityResult.
    */
   public static int cropSize = 128;
   /**
    * Row of the last WeChat click; refreshWeixinItem rewrites its title and count views, so it
    * must have been set by handleItemEvent before bindWeixin finishes.
    */
   private View weixinRowView;
   /**
    * Margins are filled in onActivityCreated; the same instance is passed each time a logout
    * button is added.
    */
   LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
   /**
    * Set when the update row is clicked; showVersion writes its title.
    */
   private View updateRowView;
   /**
    * Created by showData; refreshViews needs it, so it is null until data has been shown once.
    */
   private MineFragment.SettingsAdapter settingsAdapter;

   @Override
   public boolean hasTitleBar() {
      return false;
   }

   /**
    * Returns a new drawable each call; borderWidth and cornerRadius are in pixels, so callers
    * convert dp first as createLogoutButton does.
    */
   public static GradientDrawable createRoundedBackground(int backgroundColor, int borderColor, int borderWidth, float cornerRadius) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(backgroundColor);
      drawable.setStroke(borderWidth, borderColor);
      drawable.setCornerRadius(cornerRadius);
      return drawable;
   }

   /**
    * Appends the size parameters with "&", so imageUrl must already carry a query string. Example:
    * "pic?id=7" with 64 and 64 gives "pic?id=7&ImageWidth=64&ImageHeight=64&IsThumb=1". Nothing is
    * escaped, and a null imageUrl turns into the text "null".
    */
   private String buildImageUrl(String imageUrl, int width, int height) {
      StringBuilder sb = new StringBuilder();
      sb.append(imageUrl).append("&").append("ImageWidth").append("=").append(width).append("&").append("ImageHeight").append("=").append(height).append("&").append("IsThumb").append("=").append(1);
      return sb.toString();
   }

   /**
    * The header goes in right away so the avatar view exists before any row data arrives. The cast
    * assumes addLinearLayoutParent(true) puts the container inside a MyScrollView.
    */
   private void setupContainer() {
      this.container = this.addLinearLayoutParent(true);
      this.container.addView(this.createHeaderView());
      ((MyScrollView)this.container.getParent()).setBackgroundColor(ColorPalette.GREY_SURFACE);
   }

   /**
    * "MyReferral" is tested before the switch; any other event name is switched on, so a null
    * eventName throws NullPointerException there. Unknown names do nothing.
    */
   private void handleItemEvent(View rowView, String eventName, String url) {
      if("MyReferral".equals(eventName)) {
         this.toFragment(TransferRecordsFragment.class, new FragmentArgs());
      } else {
         switch(eventName) {
            case "MOQRCodeEvent":
               // The URL is written into the shared bundle; when url is empty, any "eventUrl" left
               // by an earlier event stays and is passed on.
               if(!TextUtils.isEmpty(url)) {
                  this.bundle.put("eventUrl", url);
               }

               this.toFragment(QrWebFragment.class, this.bundle);
               break;
            case "FunctionIntroductionEvent":
               if(!TextUtils.isEmpty(url)) {
                  this.bundle.put("eventUrl", url);
               }

               this.toFragment(WebPageFragment.class, this.bundle);
               break;
            case "MyEstateFouceEvent":
               this.toFragment(FocusListFragment.class, new FragmentArgs());
               break;
            case "MyEstateReport":
               this.toFragment(ReportListFragment.class, new FragmentArgs());
               break;
            // This case and "RelieveWeiXBandEvent" act the same way: a bound account is asked to
            // confirm unbinding, and an unbound one starts WeChat authorization.
            case "WeiXBandEvent":
               this.weixinRowView = rowView;
               if(this.isWeixinBound()) {
                  DialogUtils.showConfirm(this.context, "是否解除微信绑定？", new DialogUtils.ClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MineFragment.this.context, "解除微信绑定", Toast.LENGTH_LONG).show();
                        // Unbinding sends the unionid currently stored in loginInfo.
                        MineFragment.this.bindWeixin(false, App.loginInfo.getRawValue("WeiXinUnionid"));
                     }
                  }, null);
               } else {
                  // Binding is not finished here; onResume picks up the auth code when the app
                  // returns to this fragment.
                  ShareUtils.requestWeixinAuth(this.context);
                  Toast.makeText(this.context, "微信绑定", Toast.LENGTH_LONG).show();
               }
               break;
            case "RelieveWeiXBandEvent":
               this.weixinRowView = rowView;
               if(this.isWeixinBound()) {
                  DialogUtils.showConfirm(this.context, "是否解除微信绑定？", new DialogUtils.ClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MineFragment.this.context, "解除微信绑定", Toast.LENGTH_LONG).show();
                        MineFragment.this.bindWeixin(false, App.loginInfo.getRawValue("WeiXinUnionid"));
                     }
                  }, null);
               } else {
                  ShareUtils.requestWeixinAuth(this.context);
                  Toast.makeText(this.context, "微信绑定", Toast.LENGTH_LONG).show();
               }
               break;
            case "ClearCacheEvent":
               DialogUtils.showConfirm(this.context, "是否清除缓存？", new DialogUtils.ClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     try {
                        // The size is read before the cache is cleared so the toast can report how
                        // much was freed; any exception in these steps shows the failure toast.
                        String cacheSize = CacheUtils.getTotalCacheSize(MineFragment.this.context);
                        CacheUtils.clearCache(MineFragment.this.context);
                        Toast.makeText(MineFragment.this.context, "已清除缓存：" + cacheSize, Toast.LENGTH_LONG).show();
                     } catch (Exception ignored) {
                        Toast.makeText(MineFragment.this.context, "清除缓存失败", Toast.LENGTH_LONG).show();
                     }

                  }
               }, null);
               break;
            case "CheckUpdateEvent":
               // The row must be remembered before the check, because showVersion writes into it.
               this.updateRowView = rowView;
               this.checkUpdate(false);
               break;
            case "UserFeedBackEvent":
               this.toFragment(FeedbackFragment.class, this.bundle);
               this.weixinRowView = rowView;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Index 0 picks from the gallery with request 2001; index 1 captures into the shared camera
    * file with request 2002. Both results arrive in onActivityResult.
    */
   private void showPickerDialog(final BaseActivity activity) {
      ActionItem albumItem = new ActionItem(0, "选择照片");
      ActionItem cameraItem = new ActionItem(1, "拍照");
      ActionItem[] items = new ActionItem[]{albumItem, cameraItem};
      PullUpButtonMenu menu = new PullUpButtonMenu(activity, activity.getDraneRen(), "请选择操作", items);
      menu.setOnItemClickListener(new ActionItem.ActionListener() {
         @Override
         public void onAction(int index) {
            if(index == 0) {
               ActivityStarter.pickImage(activity, 2001);
            } else if(index == 1) {
               ActivityStarter.takePhoto(activity, 2002, ImageFileUtil.getCameraFile());
            }

         }
      });
      menu.show();
   }

   /**
    * An empty URL is ignored, so the current image stays. Otherwise the URL is stored in loginInfo
    * and read back to build a 64×64 thumbnail request, with the default portrait shown while
    * loading and on error.
    */
   private void updateHeadPic(String headPicUrl) {
      if(!TextUtils.isEmpty(headPicUrl)) {
         App.loginInfo.putValue("HeadPicUrl", headPicUrl);
         String imageUrl = this.buildImageUrl(App.loginInfo.getRawValue("HeadPicUrl"), 64, 64);
         this.loadImageWithPicasso(this.headImage, imageUrl, 0, 0, R.drawable.mo_small_header_for_person, R.drawable.mo_small_header_for_person, null);
      }

   }

   /**
    * The previous loadTask is removed first, so only one load runs at a time. On failure the
    * screen falls back to header plus logout button, so logout stays reachable; the error is
    * reported only when showLoading is true.
    */
   private void loadData(final boolean showLoading) {
      this.removeTask(this.loadTask);
      this.loadTask = new ApiAsyncTask(this.context) {
         @Override
         public Result runInBackground(Void... params) {
            return App.bagencyManager.getMyViewToolbar(this);
         }

         @Override
         public void onResult(Result result) {
            if(result.isOk()) {
               MineFragment.this.dataList = result.getContentData().getChildren("Fields");
               // Cached in the bundle so a recreated view can be filled in onActivityCreated
               // before a new load.
               MineFragment.this.bundle.put("_Data", MineFragment.this.dataList);
               MineFragment.this.showData();
            } else {
               MineFragment.this.container.removeAllViews();
               MineFragment.this.container.addView(MineFragment.this.createHeaderView());
               MineFragment.this.container.addView(MineFragment.this.createLogoutButton(), MineFragment.this.buttonParams);
               if(showLoading) {
                  result.handleError(this.context);
               }
            }

         }
      };
      if(showLoading) {
         this.loadTask.showDialog("正在加载数据！", false);
      }

      this.loadTask.execute(new Void[0]);
   }

   /**
    * When bind is true, unionid carries the auth code from onResume; when false, it is the stored
    * unionid. Binding saves the returned unionid and nickname to loginInfo and to preferences
    * ("WXData", "WeiXinNickname"). Unbinding clears loginInfo's unionid. Both paths refresh the
    * avatar and then the WeChat row.
    */
   private void bindWeixin(final boolean bind, final String unionid) {
      String message = bind?"正在绑定微信中...":"正在解除微信绑定...";
      this.loadTask = new ApiAsyncTask(this.context) {
         @Override
         public Result runInBackground(Void... params) {
            return bind?App.bagencyManager.bindWeiXin(this, unionid):App.bagencyManager.unbindWeiXin(this, unionid);
         }

         @Override
         public void onResult(Result result) {
            if(result.isOk()) {
               if(bind) {
                  App.loginInfo.putValue("WeiXinUnionid", result.getContentData().getRawValue("WeiXinUnionid"));
                  App.loginInfo.putValue("WeiXinNickname", result.getContentData().getRawValue("WeiXinNickName"));
                  PreferenceScope.System.putString(this.context, "WeiXinNickname", result.getContentData().getRawValue("WeiXinNickName"));
                  PreferenceScope.System.putString(this.context, "WXData", App.loginInfo.getRawValue("WeiXinUnionid"));
                  MineFragment.this.updateHeadPic(result.getContentData().getRawValue("HeadPicUrl"));
                  DialogUtils.showToast(this.context, result.getData().getRawValue("RtnMsg"));
               } else {
                  String unionid = App.loginInfo.getRawValue("WeiXinUnionid");
                  // Stored preferences are wiped only when they belong to the account being
                  // unbound, so another account's saved binding stays.
                  if(PreferenceScope.System.getString(this.context, "WXData").equals(unionid)) {
                     PreferenceScope.System.putString(this.context, "WXData", "");
                     PreferenceScope.System.putString(this.context, "WeiXinNickname", "");
                  }

                  App.loginInfo.putValue("WeiXinUnionid", (String)null);
                  MineFragment.this.updateHeadPic(result.getContentData().getRawValue("HeadPicUrl"));
                  DialogUtils.showToast(this.context, result.getData().getRawValue("RtnMsg"));
               }

               // Runs after loginInfo is updated, so isWeixinBound reflects the new state when the
               // row is redrawn.
               MineFragment.this.refreshWeixinItem();
            } else {
               result.handleError(this.context);
            }

         }
      };
      this.loadTask.showDialog(message);
      this.loadTask.execute(new Void[0]);
   }

   /**
    * Reloads the avatar and reapplies the adapter's visibility rules without rebuilding any rows.
    */
   private void refreshViews() {
      this.refreshHeadPic();
      this.settingsAdapter.applyVisibilityRules();
   }

   private SafeTask updateTask;

   // In silent mode only the newest version number is stored, without any dialog.
   private void checkUpdate(final boolean silent) {
      // A non-silent call always queries. A silent call queries only when no "_NewVersion" is
      // stored yet, so once stored it is not refreshed silently.
      if(!silent || TextUtils.isEmpty(PreferenceScope.System.getString(this.context, "_NewVersion"))) {
         updateTask = new SafeTask(this.context) {
            @Override
            public com.cyrotor.cces.data.Result doInBackground(XmlBuilder... params) {
               return App.sessionManager.checkAppVersionNormal();
            }

            @Override
            public void onPostExecute(com.cyrotor.cces.data.Result result) {
               if(silent) {
                  if(result.isOk()) {
                     List<DataNode> list = result.getRows();
                     if(list != null && list.size() > 0) {
                        DataNode update = list.get(0);
                        PreferenceScope.System.putString(context, "_NewVersion", update.getRawValue("Version"));
                        MineFragment.this.showVersion();
                     }
                  }
               } else if(result.isOk()) {
                  List<DataNode> list = result.getRows();
                  if(list != null && list.size() > 0) {
                     final DataNode update1 = list.get(0);
                     // ForceUpdating "1" shows a single-button alert that starts the download and
                     // exits; any other value gives an update button and a dismiss button.
                     boolean forceUpdating = "1".equals(update1.getRawValue("ForceUpdating"));
                     String updatecon = update1.getRawValue("Updatecon");
                     if(forceUpdating) {
                        DialogUtils.showCustomAlert(context, "最新版本：" + update1.getRawValue("Version"), updatecon, "更新", new DialogUtils.ClickListener() {
                           @Override
                           public void onClick(DialogInterface p1, int p2) {
                              UpdateService.start2(context, update1.getRawValue("UpdateFilePath"));
                              MineFragment.this.exit();
                           }
                        });
                     } else {
                        DialogUtils.showTwoButtonAlert(context, "最新版本：" + update1.getRawValue("Version"), updatecon, "更新", new DialogUtils.ClickListener() {
                           @Override
                           public void onClick(DialogInterface p1, int p2) {
                              UpdateService.start2(context, update1.getRawValue("UpdateFilePath"));
                           }
                        }, "下次再说", null);
                     }
                  }
               } else if("2".equals(result.getCode())) {
                  DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), (DialogUtils.ClickListener)null);
               } else {
                  DialogUtils.showToast(context, result.getMessage());
               }

            }
         };
         // Only the user-triggered check shows progress.
         if(!silent) {
            updateTask.setProgressDialog("正在检测更新...");
         }

         this.updateTask.execute(new XmlBuilder[]{new XmlBuilder()});
      }
   }

   /**
    * A null or empty list leaves the current views untouched. Otherwise everything is rebuilt: a
    * new header, one freshly created row per record (getView gets no view to reuse), and the
    * logout button. refreshHeadPic then loads the picture into the new header.
    */
   private void showData() {
      if(!CommonUtils.isEmptyList(dataList)) {
         container.removeAllViews();
         container.addView(this.createHeaderView());
         settingsAdapter = new MineFragment.SettingsAdapter(this, dataList);
         int size = dataList.size();

         for(int i = 0; i < size; ++i) {
            View rowView = this.settingsAdapter.getView(i, null, null);
            this.container.addView(rowView);
         }

         this.container.addView(this.createLogoutButton(), this.buttonParams);
         this.refreshHeadPic();
      }

   }

   private void refreshHeadPic() {
      String headPicUrl = App.loginInfo.getRawValue("HeadPicUrl");
      this.updateHeadPic(headPicUrl);
   }

   /**
    * Reads the camera file, which onActivityResult has just overwritten with the cropped image,
    * and sends it as Base64 using the arguments 480 and 100. On success the returned URL goes to
    * loginInfo and preferences, and the avatar is reloaded. A failed result shows no message, and
    * exceptions while applying the URL are ignored.
    */
   private void uploadHeadPic() {
      ApiAsyncTask task = new ApiAsyncTask(this.context) {
         @Override
         public Result runInBackground(Void... params) {
            DataNode dataRecord = new DataNode();
            dataRecord.putValue("ImageDataBase64", BitmapUtils.compressToBase64(ImageFileUtil.getCameraFile(), 480, 100));
            return App.bagencyManager.uploadHeadPortrait(this, dataRecord);
         }

         @Override
         public void onResult(Result result) {
            if(result.isOk()) {
               Toast.makeText(this.context, "上传成功", Toast.LENGTH_LONG).show();

               try {
                  String headPicUrl = result.getContentData().getRawValue("HeadPicUrl");
                  App.loginInfo.putValue("HeadPicUrl", headPicUrl);
                  PreferenceScope.System.putString(this.context, "HeadPicUrl", App.loginInfo.getRawValue("HeadPicUrl"));
                  MineFragment.this.updateHeadPic(headPicUrl);
               } catch (Exception e) {
                  ;
               }
            }

         }
      };
      task.showDialog("正在上传中。。。。");
      task.execute(new Void[0]);
   }

   /**
    * Inflates a new header each call and repoints headImage and nameText at it. The name comes
    * from loginInfo "empName", and tapping the avatar opens the picker only when
    * MenuOptions.isHeadUploadAllowed() is true.
    */
   private View createHeaderView() {
      LayoutInflater factory = LayoutInflater.from(this.context);
      View headerView = factory.inflate(R.layout.mo_mine, null);
      this.headImage = (ImageView)headerView.findViewById(R.id.inner_header);
      this.nameText = (TextView)headerView.findViewById(R.id.inner_text);
      this.nameText.setText(App.loginInfo.getRawValue("empName"));
      this.headImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            BaseActivity bActivity = (BaseActivity)MineFragment.this.getActivity();
            if(MenuOptions.isHeadUploadAllowed()) {
               MineFragment.this.showPickerDialog(bActivity);
            }
         }
      });
      return headerView;
   }

   private View createLogoutButton() {
      TextView button = new TextView(this.context);
      button.setText("注销");
      button.setGravity(Gravity.CENTER);
      button.setTextColor(Color.WHITE);
      // Vertical padding is 20 pixels, not dp.
      button.setPadding(0, 20, 0, 20);
      // Red is used for both fill and border; the border width is 0, so only the 5 dp
      // rounded fill shows.
      button.setBackgroundDrawable(createRoundedBackground(Color.RED, Color.RED, 0, ScreenUtil.dpToPx(5)));
      button.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View p1) {
            MineFragment.this.logout();
         }
      });
      return button;
   }

   /**
    * Only starts LoginAct with the given flags; loginInfo and preferences are not cleared here.
    */
   private void logout() {
      final Intent intent = new Intent(this.context, LoginAct.class);
      intent.setFlags(268468224);
      this.context.startActivity(intent);
   }

   /**
    * Bound: the title switches to the unbind text and the nickname is shown in red. Unbound: the
    * title switches to the bind text and the count is blanked. A null weixinRowView makes this
    * throw.
    */
   private void refreshWeixinItem() {
      TextView countText = (TextView)this.weixinRowView.findViewById(R.id.inner_count);
      TextView titleText = (TextView)this.weixinRowView.findViewById(R.id.inner_title);
      if(this.isWeixinBound()) {
         titleText.setText("解除微信绑定");
         countText.setTextColor(Color.RED);
         countText.setText(App.loginInfo.getRawValue("WeiXinNickname"));
      } else {
         titleText.setText("绑定微信");
         countText.setText("");
      }

   }

   /**
    * Bound means loginInfo holds a non-empty "WeiXinUnionid".
    */
   private boolean isWeixinBound() {
      return !App.loginInfo.isEmpty("WeiXinUnionid");
   }

   /**
    * Shows a stored new version when there is one, otherwise the installed version from
    * App.getAppVersion.
    */
   private void showVersion() {
      String newversion = PreferenceScope.System.getString(this.context, "_NewVersion");
      if(TextUtils.isEmpty(newversion)) {
         ((TextView)this.updateRowView.findViewById(R.id.inner_title)).setText("当前版本" + App.getAppVersion(context));
      } else {
         ((TextView)this.updateRowView.findViewById(R.id.inner_title)).setText("有新版本" + newversion);
      }

   }

   private ApiAsyncTask loadTask;

   @Override
   public void onActivityCreated(int requestCode, HashMap<String, Object> dataIn) {
      super.onActivityCreated(requestCode, dataIn);
      this.dataList = (List)this.bundle.get("_Data");
      int padding = ScreenUtil.dpToPx(20);
      this.buttonParams.leftMargin = padding;
      this.buttonParams.rightMargin = padding;
      this.buttonParams.topMargin = 40;
      this.buttonParams.bottomMargin = 100;
      if(this.ifCreateView()) {
         this.setTitle("我的");
         this.setupContainer();
         this.refreshHeadPic();
         this.showData();
      }

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only resultCode -1 is handled. Gallery (2001) and camera (2002) results both go to
      // cropping with request 2003, and the crop result is saved and uploaded. super runs in every
      // case.
      if(resultCode == -1) {
         Bitmap bmp;
         switch(requestCode) {
            case 2001:
               // Gallery results carry the chosen image's Uri; camera results are read from the
               // shared camera file instead.
               ActivityStarter.cropImage(this.getActivity(), data.getData(), cropSize, cropSize, 2003);
               break;
            case 2002:
               ActivityStarter.cropImage(this.getActivity(), Uri.fromFile(ImageFileUtil.getCameraFile()), cropSize, cropSize, 2003);
               break;
            case 2003:
               bmp = null;
               Uri imageUri = data.getData();
               if(imageUri != null) {
                  // The crop output is read as a file path and decoded at cropSize; a null Uri
                  // leaves bmp null.
                  bmp = BitmapUtils.decodeSampledFile(imageUri.getPath(), cropSize, cropSize);
               }

               // Some croppers return the bitmap in the extras instead of a file
               if(bmp == null) {
                  Bundle extras = data.getExtras();
                  if(extras != null) {
                     bmp = (Bitmap)extras.get("data");
                  }
               }

               if(bmp != null) {
                  try {
                     // Overwrites the camera file, which uploadHeadPic then reads, so the save has
                     // to finish before the upload starts. A save failure shows a toast and skips
                     // the upload.
                     BitmapUtils.saveBitmap(bmp, ImageFileUtil.getCameraFile(), 100);
                     this.uploadHeadPic();
                  } catch (Exception e) {
                     Toast.makeText(this.context, "保存图片失败", Toast.LENGTH_LONG).show();
                  }
               }
               break;
            default:
               break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> dataOut) {
      // Result code 1 from a returning fragment refreshes the avatar and row visibility; every
      // other code goes to the superclass.
      if(resultCode == 1) {
         this.refreshViews();
      } else {
         super.onActivityResult(requestCode, resultCode, dataOut);
      }

   }

   @Override
   public void onDestroy() {
      // Removes whichever task loadTask holds last, from loadData or bindWeixin.
      this.removeTask(this.loadTask);
      super.onDestroy();
   }

   @Override
   public void onEnterAnimationEnd() {
      super.onEnterAnimationEnd();
      if(CommonUtils.isEmptyList(this.dataList)) {
         this.loadData(true);
      } else {
         this.loadData(false);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // The static auth code is used once: it is passed to bindWeixin and then cleared so a later
      // resume does not bind again.
      if(!TextUtils.isEmpty(WXEntryActivity.authCode)) {
         this.bindWeixin(true, WXEntryActivity.authCode);
         WXEntryActivity.authCode = null;
      }

   }

   /**
    * Chooses the row type from each record's "dt" value: "l" is a line divider, "itb" is a
    * clickable row that forwards clicks to handleItemEvent, and "bl" is a spacer. Any other value
    * uses the superclass's default row.
    */
   public class SettingsAdapter extends FormAdapter {
      public SettingsAdapter(com.alvafen.base.BaseFragment fragment, List<DataNode> records) {
         super(fragment, records, null);
      }

      @Override
      public FormRow createView(int position) {
         DataNode record = this.records.get(position);
         String dt = record.getRawValue("dt");
         FormRow row;
         if("l".equals(dt)) {
            row = new LineDividerItem(this, record);
         } else if("itb".equals(dt)) {
            InnerRowItem innerRow = new InnerRowItem(this, record);
            innerRow.setItemClickListener(new InnerRowItem.ItemClickListener() {
               @Override
               public void onItemClick(View rowView, String name, String param) {
                  // Passes the clicked view, event name and parameter; handleItemEvent uses the
                  // parameter as the URL for web events.
                  MineFragment.this.handleItemEvent(rowView, name, param);
               }
            });
            row = innerRow;
         } else if("bl".equals(dt)) {
            row = new SpaceDividerItem(this, record);
         } else {
            row = super.createView(position);
         }

         return row;
      }
   }
}
