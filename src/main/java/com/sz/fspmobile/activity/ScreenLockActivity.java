/*
 * A full-screen lock page. Tapping its background image opens ScreenLockPwdPopupActivity for a
 * result under REQUEST_INPUT_PASSWORD, and only a RESULT_OK answer to that request finishes this
 * activity. Any other outcome leaves the lock page showing, so the image can be tapped again.
 */
package com.sz.fspmobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sz.fspmobile.BaseActivity;

public class ScreenLockActivity extends BaseActivity
{
  /**
   * Request code that links the password popup's answer to the check in onActivityResult.
   */
  public static final int REQUEST_INPUT_PASSWORD = 30;

  protected ImageView imageMainBg;

  private static final String LAYOUT_ID = "screen_lock";

  @Override
  protected String getLayoutID()
  {
    return LAYOUT_ID;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.imageMainBg = (ImageView) findViewById(getGlobal().getResourceHelper().getItemId("img_screenLockBg"));
    if(this.imageMainBg != null)
    {
      // The background drawable is picked by getDrawableIdByWindow for the name screen_lock_bg.
      this.imageMainBg.setBackgroundResource(getGlobal().getResourceHelper().getDrawableIdByWindow("screen_lock_bg"));

      this.imageMainBg.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          startActivityForResult(getScreenLockPwdPopupPageIntent(), REQUEST_INPUT_PASSWORD);
        }
      });
    }
  }

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode)
    {
      case REQUEST_INPUT_PASSWORD:
        // A cancelled or failed entry leaves the lock page in place.
        if(resultCode == RESULT_OK)
        {
          finish();
        }
        break;
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    this.imageMainBg = null;
  }

  /**
   * Protected, so a subclass can return a different intent for the password page.
   */
  protected Intent getScreenLockPwdPopupPageIntent()
  {
    return new Intent(this, ScreenLockPwdPopupActivity.class);
  }
}
