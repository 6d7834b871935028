/*
 * A password popup for the screen lock. It compares the typed text with the screen-lock password
 * stored in UserConfig. On a match it returns RESULT_OK to its caller, finishes, and then tells
 * the global screen-lock service to close its password screen and start the screen lock again. An
 * empty entry or a wrong password shows an alert message; a wrong password also clears the field
 * so the user can type again.
 */
package com.sz.fspmobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sz.fspmobile.BasePopupActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.DialogHelper;

public class ScreenLockPwdPopupActivity extends BasePopupActivity
{
  private static final String LAYOUT_NAME = "screen_lock_password";

  @Override
  protected void doCreate(Bundle savedInstanceState) {
    //無標題
    setContentViewWithoutTitle(LAYOUT_NAME);

    Button btnOk = (Button) findViewById(getResourceHelper().getItemId("btnOk"));
    Button btnCancel = (Button) findViewById(getResourceHelper().getItemId("btnCancel"));
    Button btnClose = (Button) findViewById(getResourceHelper().getItemId("btnClose"));

    final EditText txtPwd = (EditText) findViewById(getResourceHelper().getItemId("txtPwd"));

    // Each button may be absent from the layout; handlers are attached only to the buttons that
    // are found.
    if(btnOk != null)
    {
      btnOk.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          String enteredPassword = txtPwd.getText().toString();
          String savedPassword = UserConfig.getSharedInstance().getScreenLockPassword();

          // Input that AppDataUtility.isNull reports as empty is rejected before any comparison.
          if(AppDataUtility.isNull(enteredPassword))
          {
            String msg = getLogger().getMessage("FMACT00001");
            DialogHelper.alert(ScreenLockPwdPopupActivity.this, msg);
          }
          else
          {
            // The comparison uses String.equals, so it is exact and case-sensitive.
            if(!savedPassword.equals(enteredPassword))
            {
              String msg = getLogger().getMessage("FMACT00002");
              DialogHelper.alert(ScreenLockPwdPopupActivity.this, msg);
              txtPwd.setText("");
            }
            else
            {
              // The result is set before finish so the caller, ScreenLockActivity, receives
              // RESULT_OK and closes.
              setResult(RESULT_OK);

              finish();

              FSPGlobalApplication.getGlobalApplicationContext().getScreenLockService().closePasswordScreen();
              FSPGlobalApplication.getGlobalApplicationContext().getScreenLockService().startScreenLock();
            }
          }
        }
      });
    }

    // A single listener instance is shared by the Cancel and Close buttons.
    ScreenCloseClickListener screenCloseClickListener = new ScreenCloseClickListener();

    if(btnCancel != null)
    {
      btnCancel.setOnClickListener(screenCloseClickListener);
    }

    if(btnClose != null)
    {
      btnClose.setOnClickListener(screenCloseClickListener);
    }
  }

  public class ScreenCloseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
    }
  }
}
