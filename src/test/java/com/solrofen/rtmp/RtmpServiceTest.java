package com.solrofen.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rensalia.HDWVideoRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpServiceTest {
	@Test
	public void aHostMayCarryItsPortAndARefusedConnectionIsReported() {
		RtmpService published = new RtmpService("media.example:1935", "live", "port-test");
		assertTrue(published.connect());
		published.disconnect();
		RtmpService refused = new RtmpService("media.example:1", "live", "port-test");
		assertFalse(refused.connect());
		refused.writeFlvVideo(new byte[] { 0, 0, -128, 2 }, 4, 0); // dropped, not thrown
	}

	@Test
	public void keyAndInterFramesAreToldApartFromTheEncodersPictureHeader() {
		HDWVideoRecorder recorder = new HDWVideoRecorder(null);
		long encoder = recorder.InitDevice(176, 144); // a key frame every second picture
		byte[] frame = new byte[176 * 144 * 3 / 2];
		int[] types = new int[3];
		for (int i = 0; i < types.length; i++) {
			for (int j = 0; j < frame.length; j++) {
				frame[j] = (byte) ((j + i * 7) % 255); // a picture that moves a little
			}
			int size = recorder.EncodeVideoFrame(encoder, frame, recorder.mEncodedData, recorder.mEncodeDataSize);
			types[i] = RtmpService.frameType(recorder.mEncodedData, size);
		}
		recorder.ReleaseVideoEncoder(encoder);
		assertEquals(1, types[0]);
		assertEquals(2, types[1]);
		assertEquals(1, types[2]);
	}
}
