/*
 * Starts whatever activity the manifest marks as launcher under Robolectric and prints its content
 * view tree to standard output, one view a line with its id entry name, text and hint for text
 * views, and content description, indented two more spaces at each level.
 */
package com.solrofen.plbv5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, the app's host here, launches the manifest's launcher activity and this
 * prints its screen, view by view. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLoginScreen {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getName() + ":");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// Views without an id print no id part.
		String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
		String text = "";
		if (view instanceof TextView) {
			text = " text=\"" + ((TextView) view).getText() + "\" hint=\"" + ((TextView) view).getHint() + "\"";
		}
		String description = view.getContentDescription() == null ? "" : " \"" + view.getContentDescription() + "\"";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + description);
		// Depth first, children in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
