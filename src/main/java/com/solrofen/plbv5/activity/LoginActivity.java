/*
 * Login screen that sends the entered account and password through Json.doAction and handles the
 * reply on its Handler. onClick copies the fields into mLoginInfo, shows a progress dialog and
 * starts the request. Handler message 1 carries the result, and message 999 reports a timeout. On
 * success the account name is stored through the account content provider and MainTabActivity is
 * opened. onCreate pre-fills both fields from the last stored account row, and each resume
 * reapplies the skin.
 */
package com.solrofen.plbv5.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.LoginInfo;
import com.solrofen.plbv5.utility.ConstString;
import com.solrofen.plbv5.utility.Json;
import com.solrofen.plbv5.utility.V5Log;

public class LoginActivity extends BaseActivity
  implements View.OnClickListener
{
  private EditText account_et;
  private EditText password_et;
  private ImageButton login_btn;
  LoginInfo mLoginInfo = new LoginInfo();
  Json mJson = new Json();
  private static final String TAG = "LoginActivity";
  ProgressDialog dialog = null;

  /**
   * Runs on the main thread. For what 1, the data holds a "ret" string where "0" means success;
   * any pending 999 message is removed first, so a timeout toast cannot follow a real result. For
   * what 999, the handler only dismisses the dialog and shows a timeout message.
   */
  Handler mHandler = new Handler()
  {
      public void handleMessage(Message msg)
      {
        switch (msg.what)
        {
        case 1:
          LoginActivity.this.mHandler.removeMessages(999);
          LoginActivity.this.dialog.dismiss();
          Bundle data = msg.getData();
          String ret = data.getString("ret");
          if (ret.equals("0"))
          {
            ContentValues cValue = new ContentValues();
            cValue.put("account_name", LoginActivity.this.mLoginInfo.mUserName);
            Uri insert_uri = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
            LoginActivity.this.getContentResolver().insert(insert_uri, cValue);
            Intent myIntent = new Intent();
            myIntent.setClass(LoginActivity.this, MainTabActivity.class);
            LoginActivity.this.startActivity(myIntent);
          }
          else
          {
            String mess = "登录失败，请检查网络";
            // The generic network-failure text is replaced by the message carried on mLoginInfo
            // when one was set.
            if (LoginActivity.this.mLoginInfo.mResponseMessage != null) {
              mess = LoginActivity.this.mLoginInfo.mResponseMessage;
            }
            Toast.makeText(LoginActivity.this.getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
          }
          break;
        case 999:
          LoginActivity.this.dialog.dismiss();
          Toast.makeText(LoginActivity.this.getApplicationContext(), "登陆超时，请检查网络", Toast.LENGTH_SHORT).show();
        }
      }
  };

  protected void onCreate(Bundle savedInstanceState)
  {
    V5Log.i("Activity_Lifes", "====>LoginActivity_onCreat");
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // finish() only schedules the close, so the layout and fields are still set up below when the
    // "isexit" extra is "EXIT".
    String str = getIntent().getStringExtra("isexit");
    if ((str != null) && (str.equals("EXIT")))
    {
      finish();
    }
    setContentView(R.layout.login);
    initView();
    this.login_btn.setOnClickListener(this);
    Uri lookup_uri = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
    // Only the most recent row is read (moveToLast). Column 1 fills the account field and column
    // 12 the password field, each only when not null. These indexes follow the order of
    // ComposedStyleActivity.ACCOUNT_PROJECTION.
    Cursor cursor = getContentResolver().query(lookup_uri, ComposedStyleActivity.ACCOUNT_PROJECTION, null, null, null);
    if ((cursor != null) && 
      (cursor.moveToLast()))
    {
      if (!cursor.isNull(1))
        this.account_et.setText(cursor.getString(1));
      if (!cursor.isNull(12))
      {
        this.password_et.setText(cursor.getString(12));

      }
    }
    if (cursor != null)
      cursor.close();
  }

  protected void onDestroy()
  {
    V5Log.i("Activity_Lifes", "====>LoginActivity_onDestroy");
    super.onDestroy();
  }

  protected void onPause()
  {
    V5Log.i("Activity_Lifes", "====>LoginActivity_onPause");
    super.onPause();
  }

  protected void onRestart()
  {
    V5Log.i("Activity_Lifes", "====>LoginActivity_onRestart");
    super.onRestart();
  }

  protected void onResume()
  {
    V5Log.i("LoginActivity", "=====> onResume  " + super.getSkinStyle());
    V5Log.i("Activity_Lifes", "====>LoginActivity_onResume");
    // onCreate has already run initView, so the views restyled here exist by the time onResume is
    // called.
    setSkinStyle(getSkinStyle());
    super.onResume();
  }

  protected void onStart()
  {
    V5Log.i("Activity_Lifes", "====>LoginActivity_onStart");
    super.onStart();
  }

  protected void onStop()
  {
    V5Log.i("Activity_Lifes", "====>LoginActivity_onStop");
    super.onStop();
  }

  private void initView()
  {
    this.account_et = ((EditText)findViewById(R.id.account_et));
    this.password_et = ((EditText)findViewById(R.id.password_et));

    this.login_btn = ((ImageButton)findViewById(R.id.login_btn));

    // Any touch on the account field clears the password field. Returning false lets the field
    // still handle the touch normally.
    this.account_et.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        LoginActivity.this.password_et.setText("");
        return false;
      }
    });
  }

  /**
   * Style values other than the two known ones leave the backgrounds unchanged; the base method it
   * calls is empty.
   */
  protected void setSkinStyle(int skin_style)
  {
    switch (skin_style)
    {
    case SKIN_BLUE:
      this.account_et.setBackgroundResource(R.drawable.edit_blue_selector);
      this.password_et.setBackgroundResource(R.drawable.edit_blue_selector);
      this.login_btn.setBackgroundResource(R.drawable.login_blue_selector);
      break;
    case SKIN_YELLOW:
      this.account_et.setBackgroundResource(R.drawable.edit_ye_selector);
      this.password_et.setBackgroundResource(R.drawable.edit_ye_selector);
      this.login_btn.setBackgroundResource(R.drawable.login_yellow_selector);
    }

    super.setSkinStyle(skin_style);
  }

  public void onClick(View v)
  {
    V5Log.i("LoginActivity", "====>LoginButton.onCliked");
    v.setFocusable(true);
    v.setFocusableInTouchMode(true);
    this.mLoginInfo.mUserName = this.account_et.getText().toString();
    this.mLoginInfo.mPassword = this.password_et.getText().toString();
    // The dialog is indeterminate and cancelable. Nothing here stops the request on cancel, and
    // the Handler dismisses the dialog when a reply or timeout message arrives.
    this.dialog = ProgressDialog.show(this, "正在登陆", "正在登陆...", true);
    this.dialog.setCancelable(true);
    // The Handler passed here is where the login result arrives as message 1.
    this.mJson.doAction(this.mLoginInfo, this.mHandler);
  }
}
