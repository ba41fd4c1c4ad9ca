package com.solrofen.plbv5.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.rensalia.MainActivity;
import com.solrofen.plbv5.R;
import com.solrofen.plbv5.Wait;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.utility.MySharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
	@Test
	public void findsThePlaceWearsTheSkinAndOpensLiveAndWatch() {
		Context app = RuntimeEnvironment.getApplication();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.4);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		new MySharedPreference(app).setKeyandValue("skin_flag", "yellow");
		PersonalInfo.mLocation = "位置未知";

		MainTabActivity tabs = Robolectric.setupActivity(MainTabActivity.class);
		Wait.until("the place", () -> PersonalInfo.mLocation.equals("位置未知 39.9 116.4"));
		assertEquals(R.drawable.zhibo_ye_selector,
				shadowOf(tabs.findViewById(R.id.zhibo_btn).getBackground()).getCreatedFromResId());

		tabs.findViewById(R.id.zhibo_btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		tabs.findViewById(R.id.guankan_btn).performClick();
		assertEquals(WhosePlayActivity.class.getName(),
				shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}
}
