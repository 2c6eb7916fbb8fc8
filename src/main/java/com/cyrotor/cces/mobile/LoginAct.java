/*
 * Login screen host. It fills the content frame with a LoginFragment, hides the soft keyboard on
 * touches outside that fragment's edit fields, and swallows the back key until the fragment
 * reports isOK. On creation it also resets several pieces of shared state: the estate-template
 * flag, the connection status kept by RongIMHelper and the "FlagChoiceDialMethod" preference. It
 * then compares the running app version with the stored "System_S_Version" value.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyrotor.bagencyold.old.api.Prefs;
import com.cyrotor.bagencyold.old.dialog.AdsDialogFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.user.PreferenceScope;

public class LoginAct extends BaseActivity {

    private LoginFragment loginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__content);
        loginFragment = new LoginFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.__content,
                loginFragment).commit();

        setHideInput(new HideInputChecker() {
            @Override
            public boolean isTouchOutside(View v, MotionEvent event) {
                // The fragment field is assigned before this checker is installed, so it is set
                // whenever a touch reaches it.
                return checkIfInEditText(loginFragment.getEditList(), event);
            }
        });
        setCanHiddenKeyboard(true);

        App.estateTemplateCached = false;
        RongIMHelper.resetConnectionStatus();
        Prefs.System.putBoolean3(this, "FlagChoiceDialMethod", false);
        checkVersion();
    }

    private void checkVersion() {
        String version = App.getAppVersion(this);
        String saveVersion = PreferenceScope.System.getStringOr(this, "System_S_Version", "");
        // With nothing stored yet, the default "" is compared, so a first launch also takes this
        // branch unless the app version itself is empty.
        if (!version.equals(saveVersion)) {
            //更新
            PreferenceScope.System.putString(this, "_NewVersion", "");
            AdsDialogFragment.show(getSupportFragmentManager());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the activity stays open while the fragment is
        // not ready.
        if (keyCode == KeyEvent.KEYCODE_BACK && !loginFragment.isOK()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
