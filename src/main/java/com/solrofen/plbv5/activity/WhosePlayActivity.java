/*
 * Shows a list of videos that others are playing. onCreate starts a background thread that sends
 * and receives the request JSON through mWhoseVideoInfo, and the main-thread handler built in the
 * constructor turns each reply into list changes. The handler keys on message codes: the first
 * reply builds the ListView, adapter and footer; FRESH_LIST and DISPLAY_LIST refill dataList; and
 * 999 is a one-minute timeout that the other reply branches cancel. A one-second timer posts
 * TIME_UPDATE to animate the footer text, and onDestroy stops the timer and recycles cached icon
 * bitmaps.
 */
package com.solrofen.plbv5.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.entity.WhoseLiveInfo;
import com.solrofen.plbv5.utility.ConstString;
import com.solrofen.plbv5.utility.Json;
import com.solrofen.plbv5.utility.V5Log;

import java.util.Timer;
import java.util.TimerTask;

public class WhosePlayActivity extends ComposedStyleActivity{
	private static final String TAG = "WhosePlayActivity";
	private ImageButton left_arrow;
	private View progressBar;
	private Json mJson = new Json();
	private WhoseLiveInfo mWhoseVideoInfo = new WhoseLiveInfo();
	/**
	 * Set once the 999 timeout fires. After that, the first-load branch returns early and
	 * FRESH_LIST skips its refill, so a late reply does not fill the list.
	 */
	private Boolean isTimeout = false;
	private boolean isrecv = false;
	/**
	 * Item count from the first load. FRESH_LIST compares each new resourceCount against it, and
	 * refreshes never update it.
	 */
	private int countBuffer = 0;
	private MyAdapter adapter;
	private Cursor cursor;
	private ImageView  fresh;
	
	@Override
	protected void onDestroy() {
		// Resets the flag that initialize set to true.
		ConstString.mWhosePlayVideoFlag=false;
		closeTimer();
		// Bitmaps are recycled and the lists dropped only when isCommentClick is false; otherwise
		// everything is left as it is.
		if(!isCommentClick){
			if(listItem!=null){
				for(int i=0;i<listItem.size();i++){
					if(listItem.get(i).get("user_icon") != null && !((Bitmap)listItem.get(i).get("user_icon")).isRecycled()){
						((Bitmap)listItem.get(i).get("user_icon")).recycle();
					}
				}
				// The first-load branch assigns listItem from mWhoseVideoInfo.listItem, so both
				// names can point at the same list.
				this.mWhoseVideoInfo.listItem.clear();
				this.mWhoseVideoInfo.listItem = null;
				listItem.clear();
				listItem = null;
				
			}
			if(dataList!=null){
				for(int i=0;i<dataList.size();i++){
					if(dataList.get(i).get("user_icon") != null && !((Bitmap)dataList.get(i).get("user_icon")).isRecycled()){
						((Bitmap)dataList.get(i).get("user_icon")).recycle();
					}
				}
				dataList.clear();
				dataList=null;
			} 
		}
		// Drops a pending timeout so its toast cannot run after the activity is gone.
		mHandler.removeMessages(999);
		super.onDestroy();
				
	}
	private void closeTimer() {
		if (timer != null) {
			// Cancelling the timer stops further TIME_UPDATE posts from its thread.
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task = null;
		}		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whose_play);
		defaultClickHandler(TAG,true,true);
		this.initialize();

		left_arrow = (ImageButton) this.findViewById(R.id.left_arrow);

		mBtFresh = (ImageView) this.findViewById(R.id.fresh);
		progressBar = this.findViewById(R.id.progressBar);
		isTimeout = false;
		// Falls back to the values saved in the "itcast" preferences, using "default" when a key
		// is absent.
		if (PersonalInfo.mSid == null) {
			SharedPreferences user = getSharedPreferences("itcast", MODE_PRIVATE);
			PersonalInfo.mSid = user.getString("sid", "default");
			PersonalInfo.mResRange = user.getString("resRange", "default");
		}		
		// The send and receive calls block, so they run off the main thread and report back
		// through mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// timeout message fires if no reply arrives within a minute
				mHandler.sendMessageDelayed(mHandler.obtainMessage(999), 60000L);				
				mJson.sendJson(mWhoseVideoInfo);
				mJson.receiveJsonString(mWhoseVideoInfo);
				// The reply message keeps what at 0 and carries the result string under "status".
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("status", mWhoseVideoInfo.getToJsonResult());
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}).start();
		// The refresh button stays hidden and the progress bar shown until the first reply; the
		// default handler branch reverses this.
		showAnimation(mBtFresh);
		mBtFresh.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initialize() {
		super.initialize();
		mTitle = "谁在播";
		info = mWhoseVideoInfo;
		ConstString.mWhosePlayVideoFlag = true;
		timer = new Timer();
		// Timer callbacks run on the timer's thread, so they only post TIME_UPDATE and leave view changes
		// to the handler.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();

				msg.what = TIME_UPDATE;
				mHandler.sendMessage(msg);
			}
		};
		// The first TIME_UPDATE is posted at once, then one every 1000 ms until closeTimer cancels
		// the timer.
		timer.schedule(task, 0, 1000);
	}
	
	
	@Override
	protected void setSkinStyle(int skin_style) {
		
		// Only blue and yellow have drawables here; any other style keeps the current backgrounds
		// and goes straight to super.
		switch (skin_style) {
		case SKIN_BLUE:
			mBtFresh.setBackgroundResource(R.drawable.fresh_blue_selector);
			left_arrow.setBackgroundResource(R.drawable.left_arrow_blue_selector);
			break;
		case SKIN_YELLOW:
			mBtFresh.setBackgroundResource(R.drawable.fresh_ye_selector);

			left_arrow.setBackgroundResource(R.drawable.left_arrow_ye_selector);
			break;
		default:
			break;
		}
		super.setSkinStyle(skin_style);
	}
    @Override
    protected void onResume() {
    	// Reapplies the skin each time the screen resumes, so the buttons follow the current
    	// getSkinStyle value.
    	setSkinStyle(getSkinStyle());
    	super.onResume();
    }

	public WhosePlayActivity() {
		// Created in the constructor, which runs on the main thread, so handleMessage runs there
		// and may change views.
		mHandler = new Handler() {
		public void handleMessage(Message msg) {
			V5Log.v("debug","msg what is "+msg.what);
			switch (msg.what) {
			case TIME_UPDATE:
				// cycles the "loading more" footer text
				if (mDisplayMore != null) {
					// mIndex runs 0, 1, 2 and wraps at 3, so the three mContent texts repeat every
					// three seconds.
					if (mIndex == 3) {
						mIndex = 0;
					}
					mDisplayMore.setText(mContent[mIndex]);
					mIndex++;
				}
				break;
			case 999:
				stopAnimation(mBtFresh);
				mHandler.removeMessages(999);
				// Marks the load as timed out so the first-load branch and FRESH_LIST ignore a
				// reply that arrives later.
				isTimeout = true;
				Toast.makeText(getApplicationContext(), "获取好友数据超时，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case FRESH_LIST:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				switch (getSkinStyle()) {
				case SKIN_BLUE:
					mBtFresh.setBackgroundResource(R.drawable.fresh_blue_selector);
					break;
				case SKIN_YELLOW:
					mBtFresh.setBackgroundResource(R.drawable.fresh_ye_selector);
					break;
				default:
					break;
				}
				isFresh = false;
				mHandler.removeMessages(999);
				// Skipped while a page load is pending or after a timeout.
				if (!isDisplayMore && !isTimeout) {
					// Integer.parseInt throws if resourceCount is not a plain integer. Example:
					// with countBuffer 10 and a count of 14, the toast reports 4 updates; a count
					// of 10 or less reports no new videos, and 0 reports none at all.
					count = Integer.parseInt(mWhoseVideoInfo.resourceCount);
					if(count==0){
						Toast.makeText(getApplicationContext(),"无谁在播视频", Toast.LENGTH_SHORT).show();
						
					}else if(count<=countBuffer){
						Toast.makeText(getApplicationContext(),"没有新视频", Toast.LENGTH_SHORT).show();
						
					}else{
						Toast.makeText(getApplicationContext(), "有"+(count-countBuffer)+"条视频更新", Toast.LENGTH_SHORT).show();
						// Reaching showItems means more pages exist, so loading more is switched
						// back on.
						if (count >= showItems) {					
							loadingMore = true;
						}
						if (dataList != null) {
							dataList.clear();
							FillArrayListData(dataList, false);						
						}
						if(adapter!=null){
							// When isEnding is set, the footer is re-added if loadingMore is set,
							// and the ticker timer is rebuilt if both a timer and a task exist;
							// then isEnding is cleared.
							if(isEnding){
						    	if (footerView != null&&loadingMore) {
									list.addFooterView(footerView);
								}
						    	
						    	if (timer != null && task != null) {
									timer = new Timer();
									task = new TimerTask() {
										@Override
										public void run() {
											Message msg = new Message();
											msg.what = TIME_UPDATE;
											 mHandler.sendMessage(msg);
										}
									};
									timer.schedule(task, 0, 1000);
								}
								isEnding = false;
						    	
						    }
							adapter.notifyDataSetChanged();
							list.setAdapter(adapter);
						}
					}														
				}
				break;
			case DISPLAY_LIST:
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				switch (getSkinStyle()) {
				case SKIN_BLUE:
					mBtFresh.setBackgroundResource(R.drawable.fresh_blue_selector);
					break;
				case SKIN_YELLOW:
					mBtFresh.setBackgroundResource(R.drawable.fresh_ye_selector);
					break;
				default:
					break;
				}
				mHandler.removeMessages(999);
				isDisplayMore = false;
				// Ignored while a refresh is running, since FRESH_LIST refills the list itself.
				if (!isFresh) {
					// Example: lastInScreen 15 sets freeStatus and gives freeIndex 13; below 11,
					// nothing is marked.
					if (lastInScreen - 11>= 0) {
						freeStatus = true;							
						freeIndex = lastInScreen-2;							
					}					
					count = Integer.parseInt(mWhoseVideoInfo.resourceCount);
					if (count > showItems) {					
						loadingMore = true;					
					}
					if (dataList != null) {
						FillArrayListData(dataList,false);						
					}
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 2222:
				stopAnimation(mBtFresh);
				mHandler.removeMessages(999);
				if (dataList != null) {
					dataList.clear();					
					// Unlike the other branches, this one fills with the second argument true,
					// after clearing the old rows.
					FillArrayListData(dataList,true);

				}
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				isrecv = true;
				break;
			default:
				
				stopAnimation(mBtFresh);
				mProgressBar.setVisibility(View.GONE);
				mBtFresh.setVisibility(View.VISIBLE);	
				mHandler.removeMessages(999);
				// After a timeout, the reply is dropped and the list is never built.
				if (isTimeout) {
					break;
				}
				count = Integer.parseInt(mWhoseVideoInfo.resourceCount);
				// Saved as the baseline for later refresh comparisons in case FRESH_LIST.
				countBuffer = count;
				// Same rule as DISPLAY_LIST: more than showItems entries turns on loading more.
				if (count > showItems) {					
					loadingMore = true;					
				}		
				
				list = (ListView) WhosePlayActivity.this
									.findViewById(R.id.video_llist);
				V5Log.i("list==null:",""+(list==null) );
				if (list != null) {
					list.setDivider(null);
					list.setDividerHeight(15);
					list.setClickable(false);
					// The footer holds the display_more text that TIME_UPDATE cycles.
					footerView = View.inflate(WhosePlayActivity.this,
							R.layout.list_more, null);
					footerView.setClickable(false);

					// The footer is added before setAdapter, which older ListView versions
					// require.
					list.addFooterView(footerView,null,true);	
					mDisplayMore = (TextView) footerView
							.findViewById(R.id.display_more);		
					listItem = mWhoseVideoInfo.listItem;
					Uri AccoutLookUri = android.net.Uri.withAppendedPath(
								ConstString.ACCOUNT_LOOKUP, "account");		
					// The account cursor is only handed to the adapter constructor; it is closed
					// once the list has the adapter.
					cursor = getContentResolver().query(AccoutLookUri,
							ACCOUNT_PROJECTION, null, null, null);
					if (dataList != null) {
						FillArrayListData(dataList,false);						
					}
					adapter = new MyAdapter(getBaseContext(),
							R.layout.listview_item, cursor,
							ACCOUNT_PROJECTION, null, 0);
					adapter.notifyDataSetChanged();
					list.setAdapter(adapter);
					list.setOnScrollListener(WhosePlayActivity.this);					
					if(cursor != null){						
						cursor.close();
					}
				}
				
				break;
			}
		}
		};
	}

}
