package com.solrofen.plbv5.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private static LoginActivity logIn(String name, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.account_et)).setText(name);
		((EditText) activity.findViewById(R.id.password_et)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		return activity;
	}

	@Test
	public void goodAccountOpensTheTabsAndOnlyItsNameIsPrefilledNextTime() {
		LoginActivity activity = logIn("demo", "123456");
		Wait.until("the tabs", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		LoginActivity next = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("demo", ((EditText) next.findViewById(R.id.account_et)).getText().toString());
		assertEquals("", ((EditText) next.findViewById(R.id.password_et)).getText().toString()); // the password is not kept
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		LoginActivity activity = logIn("demo", "123456&wrong"); // an & stays part of the password
		Wait.until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void exitExtraClosesIt() {
		Intent intent = new Intent().putExtra("isexit", "EXIT");
		assertTrue(Robolectric.buildActivity(LoginActivity.class, intent).create().get().isFinishing());
	}
}
