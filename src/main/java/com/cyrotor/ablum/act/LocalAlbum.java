/*
 * Opens the system chooser for one or more images at once. When the user confirms, each returned
 * uri is appended to the shared AlbumHelper selection and the activity finishes with RESULT_OK. A
 * cancel, an empty result or no app able to pick ends with RESULT_CANCELED.
 */
package com.cyrotor.ablum.act;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotor.ablum.common.AlbumHelper;

/**
 * The local photo picker: lets the user pick one or more photos from the device's gallery and
 * leaves them in {@link AlbumHelper}, then returns to the caller (request 2001).
 */
public class LocalAlbum extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start; a recreated activity still receives the result of the chooser it
        // opened before.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(Intent.createChooser(intent, "选择照片"), REQUEST_PICK);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;
        AlbumHelper helper = AlbumHelper.getInstance();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Several picks come back as ClipData, while a single pick may come only as the
            // intent's data uri, so both forms are read.
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        helper.getSelectedImages().add(new AlbumHelper.ImageItem(clip.getItemAt(i).getUri().toString()));
                    }
                }
            } else if (data.getData() != null) {
                helper.getSelectedImages().add(new AlbumHelper.ImageItem(data.getData().toString()));
            }
            // Items are appended to any earlier selection, so changed is true whenever the list
            // holds anything, not only when new picks arrived.
            helper.setChanged(!helper.getSelectedImages().isEmpty());
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
