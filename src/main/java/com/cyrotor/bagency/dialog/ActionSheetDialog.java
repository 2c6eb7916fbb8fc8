/*
 * Shows a bottom-anchored action sheet of text rows, one per ActionItem, and reports the tapped
 * item's code to an ActionListener before dismissing. The static show method builds the dialog
 * from a list and a listener. shareImage builds on it: it downloads an image into a cache file on
 * an ApiAsyncTask, then offers share, save and QR-recognition actions on that file. onCreateView
 * wraps the menu from buildMenu in a container whose own click dismisses the sheet, and
 * onActivityCreated stretches the window so that container covers the screen.
 */
package com.cyrotor.bagency.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.Helpers;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.QrCodeUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ActionSheetDialog extends DialogFragment {
    /**
     * Shared by every instance; createItemView uses it as the colour of each row label.
     */
    private static int textColor = Color.parseColor("#2d2d2d");
    private static int backgroundColor = Color.parseColor("#efefef");
    /**
     * Rows are built from this list, in order, when the view is created; it is replaced only
     * through setItems.
     */
    private List<ActionItem> items;
    private ActionItem.ActionListener listener;

    /**
     * Horizontal and vertical label padding, resolved from dimension resources when the instance
     * is constructed and applied to every row.
     */
    private int itemPaddingH = ScreenUtil.getDimensionPx(R.dimen.dp_8);
    private int itemPaddingV = ScreenUtil.getDimensionPx(R.dimen.dp_16);
    private View contentView;

    public ActionSheetDialog(List<ActionItem> items) {
        setItems(items);
    }

    /**
     * Leaves the list empty, so buildMenu adds no rows; only the list constructor fills it.
     */
    public ActionSheetDialog() {
        setItems(new ArrayList<ActionItem>());
    }

    /**
     * Each row is a LinearLayout holding one single-line label, ellipsised at the end when too
     * long. The row is tagged with its ActionItem so the shared click listener in buildMenu can
     * read the item back from the clicked view.
     */
    private LinearLayout createItemView(Context context, ActionItem item) {
        LinearLayout layout = new LinearLayout(context);
        TextView labelView = new TextView(context);

        labelView.setTextColor(textColor);
        labelView.setText(item.getLabel());
        labelView.setTextSize(16);
        labelView.setPadding(itemPaddingH, itemPaddingV, itemPaddingH, itemPaddingV);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        layout.addView(labelView, ScreenUtil.LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setTag(item);
        return layout;
    }

    public static void shareImage(final Activity activity, final FragmentManager fm, final String imageUrl) {

        // This is the download target. A file left from an earlier call is deleted first, so the
        // exists check in onResult passes only for this download.
        final File cacheFile = Helpers.FilePaths.webCacheDir();
        if (cacheFile.exists()) {
            try {
                cacheFile.delete();
            } catch (Exception ex) {

            }
        }
        // runInBackground downloads, then onResult checks the file and opens the sheet; the three
        // items carry codes 1, 2 and 3, which onAction branches on.
        ApiAsyncTask task = new ApiAsyncTask(activity) {
            @Override
            public Result runInBackground(Void... params) {
                // Download failures are swallowed inside downloadFile; onResult then finds no file.
                downloadFile(imageUrl, cacheFile.getAbsolutePath());
                return null;
            }

            @Override
            public void onResult(Result result) {
                // Success is signalled only by the file existing, since runInBackground always
                // returns null; otherwise a toast is shown and no sheet opens.
                if (!cacheFile.exists()) {
                    UiUtils.showToast(activity, "图片下载失败");
                    return;
                }
                List<ActionItem> items = new ArrayList<>();
                items.add(new ActionItem(1, "发送给朋友"));
                items.add(new ActionItem(2, "保存图片"));
                items.add(new ActionItem(3, "识别二维码"));
                ActionSheetDialog.show(fm, "请选择操作", items, new ActionItem.ActionListener() {
                    @Override
                    public void onAction(int code) {
                        if (code == 1) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // Built from the file, so the Uri carries the file scheme.
                            Uri uri = Uri.fromFile(cacheFile);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(Intent.createChooser(shareIntent, "发送给朋友"));
                        }
                        if (code == 2) {
                            // The name comes from the current time in milliseconds, so each save
                            // gets a new name. renameTo moves the cached file, so after a
                            // successful save cacheFile no longer exists.
                            File newFile = Helpers.FilePaths.saveFile(System.currentTimeMillis() + ".jpg");
                            if (cacheFile.renameTo(newFile)) {
                                UiUtils.showToast(activity, "图片已保存到 acme/CCES/save 文件夹");
                                ActivityStarter.scanFile(activity, newFile);
                            } else {
                                UiUtils.showToast(activity, "图片保存失败");
                            }
                        } else if (code == 3) {
                            // Recognition runs on the cached file. An empty result gives an alert;
                            // otherwise the text is opened as a Uri with ACTION_VIEW. If starting
                            // that activity throws, for example because nothing handles the Uri,
                            // the alert quotes the decoded text.
                            QrCodeUtils.recognizeQrCode(activity, cacheFile.getAbsolutePath(), new QrCodeUtils.ResultCallback() {

                                @Override
                                public void onResult(String text) {
                                    if (CommonUtils.isEmptyString(text)) {
                                        UiUtils.showAlertDialog(activity, "识别失败！", null);
                                    } else {
                                        try {
                                            Uri uri = Uri.parse(text);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                            UiUtils.showAlertDialog(activity, "打开失败！识别的二维码是： " + text, null);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        };
        // The progress message is set before execute starts the task.
        task.showDialog("下载图片中...");
        task.execute(new Void[0]);
    }

    /**
     * An empty list, as judged by CommonUtils.isEmptyList, shows nothing and the listener is never
     * called. Otherwise the dialog is added to the FragmentManager under the class's simple name
     * as its tag.
     */
    public static void show(FragmentManager fm, String title, List<ActionItem> items, ActionItem.ActionListener listener) {
        if (CommonUtils.isEmptyList(items)) {
            return;
        }
        ActionSheetDialog dialog = new ActionSheetDialog(items);
        dialog.setCancelable(true);
        dialog.setOnItemClickListener(listener);
        dialog.show(fm, ActionSheetDialog.class.getSimpleName());
    }

    private void setItems(List<ActionItem> items) {
        this.items = items;
    }

    /**
     * Streams the body of a 200 response into targetFile plus ".temp" in 4096-byte chunks,
     * creating parent directories as needed, then renames the temp file to targetFile, so the
     * target name appears only after the copy finishes. Any other status throws; that and every
     * other exception is caught and printed here, so callers learn of failure only because
     * targetFile is absent.
     */
    private static void downloadFile(String url, String targetFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpClient.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                in = response.getEntity().getContent();
                File cache = new File(targetFile + ".temp");
                if (!cache.getParentFile().exists()) {
                    cache.getParentFile().mkdirs();
                }
                out = new FileOutputStream(cache);
                byte[] buff = new byte[4096];
                int len = -1;
                while ((len = in.read(buff)) != -1) {
                    out.write(buff, 0, len);
                }
                out.flush();
                File oldFile = new File(targetFile);
                cache.renameTo(oldFile);
            } else {
                throw new RuntimeException("请求出错了！");
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            // Runs on success and failure alike; a stream is still null if the failure came before
            // it was opened.
            try {
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stacks one full-width row per item, vertically. Every row shares one listener that reports
     * the tagged item's code when a listener is set and then dismisses, so the sheet closes even
     * when no listener is set.
     */
    public View buildMenu() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rowParams = ScreenUtil.LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ScreenUtil.LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionItem item = (ActionItem) v.getTag();
                if (ActionSheetDialog.this.listener != null) {
                    ActionSheetDialog.this.listener.onAction(item.getCode());
                }
                dismiss();
            }
        };
        LinearLayout view;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            view = createItemView(context, items.get(i));
            view.setOnClickListener(listener);
            layout.addView(view, rowParams);
        }
        layout.setBackgroundColor(Color.WHITE);
        contentView = layout;
        return layout;
    }

    public void setOnItemClickListener(ActionItem.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stretching the window to full screen lets the outer container from onCreateView cover the
     * whole display, so a tap anywhere outside the menu reaches its dismiss listener.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is given a transparent background and no title, so only the white menu is
        // drawn. requestWindowFeature works here because DialogFragment sets the dialog's content
        // after onCreateView returns, and features must be requested before content is set.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getContext();
        LinearLayout view = new LinearLayout(context);
        // Bottom gravity pins the menu to the bottom of the full-screen container.
        view.setGravity(Gravity.BOTTOM);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(buildMenu(), ScreenUtil.LayoutParamsHelper.frameMatchWrap());
        // Tapping outside the menu closes the sheet
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

}
