/*
 * Asks for runtime permissions for a caller and reports back through the activity result:
 * RESULT_OK when granted, RESULT_CANCELED otherwise, finishing in each path. The permission array
 * comes in the "requestpermission" extra and an optional rationale text in "explain". When a
 * rationale is due, the nested dialog shows that text. Its OK button sends the same request that
 * onRequestPermissionsResult answers.
 */
package com.cyrotor.bagency.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;

public class MainRequestPermissionAct extends FragmentActivity {

    private String explanation;
    private String[] permissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra("requestpermission");
        explanation = intent.getStringExtra("explain");
        // Only the first creation starts the flow; on recreation, a dialog already shown is
        // restored by the fragment manager, and starting again would ask twice.
        if (savedInstanceState == null) {
            requestPhonePermission();
        }
    }

    private void requestPhonePermission() {
        // The granted and rationale checks look only at READ_PHONE_STATE, while the request passes
        // the whole permissions array.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainRequestPermissionAct.this, Manifest.permission.READ_PHONE_STATE)) {
            // With no explanation text, a rationale case ends as cancelled without asking.
            if (explanation != null) {
                PermissionExplainDialog.newInstance(explanation).show(getFragmentManager(), "");
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            // Request code 1 is shared with the dialog's OK button, so both answers land in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result means the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_OK);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The OK button casts its host to MainRequestPermissionAct to read its permissions, so this
     * dialog works only inside that activity.
     */
    public static class PermissionExplainDialog extends DialogFragment {


        public static PermissionExplainDialog newInstance(String message) {
            PermissionExplainDialog fragment = new PermissionExplainDialog();
            Bundle args = new Bundle();
            args.putString("explainmsg", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString("explainmsg"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), ((MainRequestPermissionAct) getActivity()).permissions, 1);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().setResult(RESULT_CANCELED);
                            getActivity().finish();
                        }
                    }).create();

            // Outside touches, cancel and back presses are all blocked. The dialog closes only
            // through its two buttons, and each leads to a result and finish.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            return dialog;
        }
    }
}
