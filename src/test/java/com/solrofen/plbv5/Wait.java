package com.solrofen.plbv5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: the app answers its handlers from other threads. */
public final class Wait {
	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// the clock moves too, so that the views' frame callbacks (and traversals) run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
	}
}
