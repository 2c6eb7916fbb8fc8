/*
 * Hosts one of three account screens chosen by the "TYPE_NAME" extra: registration, account
 * binding (which receives the serialized "__Data" record), or password reset as the fallback.
 * Keyboard hiding and back-key blocking work as in LoginAct, driven by whichever fragment was
 * chosen.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.data.DataNode;

public class LoginForOtherCaseAct extends BaseActivity {


    private String typeName;

    private BaseFragment contentFragment;
    private DataNode dataRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__content);

        Bundle savedData = getIntent().getExtras();
        // Without extras or a TYPE_NAME, the screen falls back to "TYPE_FIND_PWD", and dataRecord
        // stays null. Only the binding fragment receives that record.
        if (savedData != null && savedData.getString("TYPE_NAME") != null) {
            typeName = savedData.getString("TYPE_NAME");
            dataRecord = (DataNode) savedData.getSerializable("__Data");
        }else {
            typeName = "TYPE_FIND_PWD";
        }

        // Any type other than the two named ones, for example "TYPE_FIND_PWD", opens
        // ResetPwdFragment.
        if ("TYPE_REGISTER".equals(typeName)) {
            contentFragment = new RegisterFragment();
        } else if("TYPE_WeixinBinding".equals(typeName)){   //微信绑定页面
            contentFragment = new BindAccountFragment(dataRecord);
        }else {
            contentFragment = new ResetPwdFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.__content,
                contentFragment).commit();

        setHideInput(new HideInputChecker() {
            @Override
            public boolean isTouchOutside(View v, MotionEvent event) {
                // contentFragment is assigned above before this checker exists, so the chosen
                // fragment always answers.
                return checkIfInEditText(contentFragment.getEditList(), event);
            }
        });
        setCanHiddenKeyboard(true);

        App.estateTemplateCached = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the content fragment's isOK returns false, whichever of the
        // three fragments it is.
        if (keyCode == KeyEvent.KEYCODE_BACK && !contentFragment.isOK()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
