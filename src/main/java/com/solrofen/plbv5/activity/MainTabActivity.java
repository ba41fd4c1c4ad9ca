/*
 * Two-button menu that opens either MainActivity or WhosePlayActivity. When PersonalInfo.mLocation
 * still holds the unknown-location placeholder, onCreate starts a background thread to resolve the
 * address and then calls saveAndgetSidPlace. That save runs right after start(), so it can still
 * see the placeholder and skip storing the location. Each resume reapplies the skin to both
 * buttons.
 */
package com.solrofen.plbv5.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.MyPhoneInfo;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.utility.BaseLocationPosition;
import com.solrofen.plbv5.utility.V5Log;
import com.rensalia.MainActivity;

public class MainTabActivity extends BaseActivity
  implements View.OnClickListener
{
  private static final String TAG = "MainTabActivity";
  private ImageButton zhibo_btn;
  private ImageButton guankan_btn;

  @SuppressWarnings("unused")
private Camera nCamera;
  /**
   * The thread is created once per activity instance, and a Thread can be started only once.
   * onCreate starts it at most once.
   */
  Thread getPositionThread = new Thread(new Runnable()
  {
    public void run()
    {
      PersonalInfo.mLocation = MainTabActivity.this.getAddress();
    }
  });

  protected void onCreate(Bundle savedInstanceState)
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.maintab);
    this.zhibo_btn = ((ImageButton)findViewById(R.id.zhibo_btn));
    this.guankan_btn = ((ImageButton)findViewById(R.id.guankan_btn));

    this.zhibo_btn.setOnClickListener(this);
    this.guankan_btn.setOnClickListener(this);

    V5Log.i("MainTabActivity", "phoneModel:" + MyPhoneInfo.phoneModel);
    V5Log.i("MainTabActivity", "sdkVersion:" + MyPhoneInfo.sdkVersion);

    if (PersonalInfo.mLocation.equals("位置未知"))
      this.getPositionThread.start();
    saveAndgetSidPlace();
  }

  /**
   * Runs on the background thread. An empty result becomes the placeholder, so later equality
   * checks still treat the location as unknown.
   */
  private String getAddress()
  {
    BaseLocationPosition mBaseLocationPosition = new BaseLocationPosition(this);
    String address = mBaseLocationPosition.getLocation();
    if (address.equals("")) {
      address = "位置未知";
    }
    V5Log.i("MainTabActivity", "address1:" + address);
    return address;
  }

  protected void onResume()
  {
    int skin_style = super.getSkinStyle();
    setSkinStyle(skin_style);
    super.onResume();
  }

  /**
   * Picks selector drawables for both buttons; any other value leaves them unchanged.
   */
  protected void setSkinStyle(int skin_style)
  {
    switch (skin_style)
    {
    case SKIN_BLUE:
      this.zhibo_btn.setBackgroundResource(R.drawable.zhibo_blue_selector);
      this.guankan_btn.setBackgroundResource(R.drawable.guankan_blue_selector);
      break;
    case SKIN_YELLOW:
      this.zhibo_btn.setBackgroundResource(R.drawable.zhibo_ye_selector);
      this.guankan_btn.setBackgroundResource(R.drawable.guankan_ye_selector);

      break;
    }
    super.setSkinStyle(skin_style);
  }

  protected void onPause()
  {
    super.onPause();
  }

  protected void onRestart()
  {
    super.onRestart();
  }

  public void onClick(View v)
  {
    Intent myIntent;
    switch (v.getId())
    {
    case R.id.zhibo_btn:
      myIntent = new Intent(this, MainActivity.class);
      // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
      // new one.
      myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      startActivity(myIntent);
      break;
    case R.id.guankan_btn:
      myIntent = new Intent(this, WhosePlayActivity.class);
      startActivity(myIntent);
    }
  }
}
