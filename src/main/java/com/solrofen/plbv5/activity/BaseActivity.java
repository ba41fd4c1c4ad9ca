/*
 * Shared base for the app's activities, handling theme lookup and session-id persistence.
 * getSkinStyle turns the stored skin flag into SKIN_BLUE or SKIN_YELLOW, and subclasses pass that
 * value to their own setSkinStyle override. saveAndgetSidPlace loads the session id into
 * PersonalInfo when it is unset, and otherwise saves it.
 */
package com.solrofen.plbv5.activity;

import android.app.Activity;
import android.content.SharedPreferences;

import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.utility.MySharedPreference;
import com.solrofen.plbv5.utility.V5Log;

public class BaseActivity extends Activity {
	private static final String Tag = "BaseActivity";
	protected final static int SKIN_BLUE = 1; // 蓝色主题
	protected final static int SKIN_YELLOW = 2; // 橙色主题
	protected MySharedPreference mySharedPreference;

	/**
	 * An empty flag is treated as the first run: the blue skin and four feature switches are
	 * stored as defaults. Any stored value other than "blue" gives SKIN_YELLOW.
	 */
	protected int getSkinStyle() {
		mySharedPreference = new MySharedPreference(this);

		String temp = mySharedPreference.getValueByKey("skin_flag");
		V5Log.i(Tag, temp);
		if ("".equals(temp)) {
			mySharedPreference.setKeyandValue("skin_flag", "blue");
			mySharedPreference.setKeyandValue("IsSavetoServer", "true");
			mySharedPreference.setKeyandValue("IsAutoShowMsg", "true");
			mySharedPreference.setKeyandValue("IsLocationPublic", "true");
			mySharedPreference.setKeyandValue("IsVideoHighQuality", "true");
			temp = "blue";
		}

		int skin_flag;
		if ("blue".equals(temp)) {

			skin_flag = SKIN_BLUE;
		} else {

			skin_flag = SKIN_YELLOW;
		}
		return skin_flag;
	}

	protected void setSkinStyle(int skin_style) {
	}

	/**
	 * Either loads or saves, never both in one call. The location is saved only when it differs
	 * from the unknown-location placeholder.
	 */
	public SharedPreferences saveAndgetSidPlace() {
		SharedPreferences mySharedPreferences;
		if (PersonalInfo.mSid == null) {
			mySharedPreferences = getSharedPreferences("itcast", BaseActivity.MODE_PRIVATE);
			PersonalInfo.mSid = mySharedPreferences.getString("sid", "default");
		} else {
			mySharedPreferences = getSharedPreferences("itcast", BaseActivity.MODE_PRIVATE);
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			editor.putString("sid", PersonalInfo.mSid);
			if (!PersonalInfo.mLocation.equals("位置未知")) {
				editor.putString("mLocation", PersonalInfo.mLocation);
			}
			editor.commit();
		}
		return mySharedPreferences;
	}
}
