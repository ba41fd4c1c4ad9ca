/*
 * Callbacks for playback events; FFPlayer passes the listener to its native calls and calls
 * onPlayStoped when its read thread ends.
 */
package com.v5.android.stream;

public interface FFPlayerListener {
	public void onPlayError(int error);

	public void onPlayConnected();

	public void onPlayStoped();

}
