package com.solrofen.plbv5.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solrofen.plbv5.Wait;
import com.solrofen.plbv5.entity.SnsInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
	@Test
	public void aFailedRequestAnswersWithItsExceptionAndNoResultAndNoTimeoutFollows() {
		SnsInfo unreachable = new SnsInfo() {
			@Override
			public String toJson() {
				return "http://www.media-share.example:1/sns/share";
			}
		};
		List<Message> received = new ArrayList<Message>();
		new Json().doAction(unreachable, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				Message copy = Message.obtain();
				copy.copyFrom(msg);
				received.add(copy);
			}
		});
		Wait.until("the answer", () -> !received.isEmpty());
		assertEquals("", received.get(0).getData().getString("ret"));
		assertEquals("请求超时", received.get(0).getData().getString("exception"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(1, received.size());
	}
}
