package com.solrofen.plbv5.utility;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solrofen.plbv5.Wait;
import com.solrofen.plbv5.entity.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {
	@Test
	public void aFailedRequestAnswersWithItsExceptionAndNoResult() {
		LoginInfo unreachable = new LoginInfo() {
			@Override
			public String toJson() {
				return "http://www.media-share.example:1/api/login";
			}
		};
		Bundle[] answer = new Bundle[1];
		new Json().doAction(unreachable, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					answer[0] = msg.getData();
				}
			}
		});
		Wait.until("the answer", () -> answer[0] != null);
		assertEquals("", answer[0].getString("ret"));
		assertEquals("请求超时", answer[0].getString("exception"));
	}
}
