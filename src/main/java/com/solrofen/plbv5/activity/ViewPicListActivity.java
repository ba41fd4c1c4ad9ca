/*
 * Shows a list of pictures fetched from the server and keeps it updated through one Handler that
 * every path reports to. onCreate arms a 60-second timeout message (999), then a worker thread
 * sends a type "1" request through Json, reads the reply into mWhoseVideoInfo and posts a message
 * with no what set. The handler dispatches on what: the default branch builds the ListView and
 * adapter, FRESH_LIST replaces the rows, DISPLAY_LIST appends more rows, and 999 reports the
 * timeout. A Timer started in initialize posts TIME_UPDATE every second to animate the footer
 * text. onDestroy recycles the row bitmaps unless the screen was left by a comment click.
 */
package com.solrofen.plbv5.activity;

import android.content.Context;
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

public class ViewPicListActivity extends ComposedStyleActivity{
	
	private static final String TAG = "WhosePlayActivity";
	
	private ImageButton left_arrow;
	private ImageView fresh;
	private Json mJson = new Json();
	private WhoseLiveInfo mWhoseVideoInfo = new WhoseLiveInfo();
	private Cursor cursor;
	/**
	 * Set only by the 999 timeout; once true, the FRESH_LIST and default branches return before
	 * touching the list.
	 */
	private Boolean isTimeout = false;
	/**
	 * Becomes true after a 2222 message has rebuilt the rows.
	 */
	private boolean isrecv = false;
	private MyAdapter adapter;
	
	public ViewPicListActivity() {
		super();
		// The no-argument Handler binds to the looper of the thread running the constructor, which
		// is the main thread for an activity, so every branch below may touch views.
		this.mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				V5Log.v("debug", "msg what is " + msg.what);
				switch (msg.what) {
				case FRESH_LIST:
					stopAnimation(mBtFresh);
					mProgressBar.setVisibility(View.GONE);
					switch(getSkinStyle()){
						case SKIN_BLUE:
							mBtFresh.setBackgroundResource(R.drawable.fresh_blue_selector);
							break;
						case SKIN_YELLOW:
							mBtFresh.setBackgroundResource(R.drawable.fresh_ye_selector);
							break;
						default:
							break;
					}
					// The reply has arrived, so the pending timeout is cancelled to stop it from
					// toasting later.
					isFresh = false;
					mHandler.removeMessages(999);
					// A refresh reply is dropped while a load-more is in progress or after the
					// timeout has fired.
					if (isDisplayMore ||isTimeout) {
						return;
					}
					// Integer.parseInt throws NumberFormatException when resourceCount is null or
					// not numeric.
					count = Integer.parseInt(mWhoseVideoInfo.resourceCount);
					if(count == 0){
						Toast.makeText(getApplicationContext(), "无新图片", Toast.LENGTH_SHORT).show();
						return;
					}
					// For example, count 10 with showItems 10 turns on loadingMore here, but the
					// same count would not do so in DISPLAY_LIST, which tests with >.
					if(count >= showItems){
						loadingMore = true;
					}
					// A refresh rebuilds the rows from scratch: clear first, then fill.
					if (dataList != null) {
						dataList.clear();
						FillArrayListData(dataList, false);
					}
					if (adapter != null) {
						// isEnding is cleared after the footer is re-added, so the footer is added
						// at most once per ending.
						if(isEnding){
							if (footerView != null  && loadingMore) {
								list.addFooterView(footerView);
							}
							if (timer!=null&&task!=null) {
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
						
					break;
				// Result of a load-more request; it is ignored while a refresh is running.
				case DISPLAY_LIST:
					stopAnimation(mBtFresh);
					mProgressBar.setVisibility(View.GONE);
					switch(getSkinStyle()){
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
					if (isFresh) {
						return;
					}
					// For example, lastInScreen 15 sets freeIndex to 13; below 11 both fields are
					// left as they were.
					if((lastInScreen - 11) >= 0){
						freeStatus = true;
						freeIndex = lastInScreen - 2;
					}
					count = Integer.parseInt(mWhoseVideoInfo.resourceCount);
					if(count > showItems){
						loadingMore = true;
					}
					
					if (dataList != null) {
						// Rows are appended without clearing, unlike FRESH_LIST.
						FillArrayListData(dataList, false);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				// Posted 60 s after the request starts. Every reply branch and onDestroy remove
				// it, so it runs only if no reply is handled first.
				case 999:
					stopAnimation(mBtFresh);	
					mHandler.removeMessages(999);
					isTimeout = true;
					Toast.makeText(getApplicationContext(),"获取好友数据超时，请检查网络",Toast.LENGTH_SHORT).show();
					break;
				case TIME_UPDATE:
					if(mDisplayMore != null){
						// mIndex cycles 0, 1, 2 and is reset before indexing, so mContent needs at
						// least three entries.
						if(mIndex == 3){
							mIndex = 0;
						}
						mDisplayMore.setText(mContent[mIndex]);
						mIndex++;
					}
					break;
				// Rebuilds all rows with the fill flag set to true.
				case 2222:
					stopAnimation(mBtFresh);
					mHandler.removeMessages(999);
					if (dataList != null) {
						dataList.clear();
						FillArrayListData(dataList, true);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					isrecv =  true;
					break;
				// First-load path: it runs for the worker thread's reply and for any what value
				// not matched above.
				default:
					stopAnimation(mBtFresh);
					mProgressBar.setVisibility(View.GONE);
					mBtFresh.setVisibility(View.VISIBLE);
					mHandler.removeMessages(999);
					if (isTimeout) {
						return;
					}
					count = Integer.parseInt(mWhoseVideoInfo.resourceCount);
					if(count > showItems){
						loadingMore = true;
					}

					// If the layout has no list, the method returns before any adapter or footer
					// is set up.
					list = (ListView) findViewById(R.id.pic_llist);
					V5Log.i("list==null:", String.valueOf(list == null));
					if (list == null) {
						return;
					}
					list.setDivider(null);
					list.setDividerHeight(15);
					list.setClickable(false);
					// The "display more" footer is inflated and added each time this branch runs.
					// TIME_UPDATE writes into its text view.
					footerView = View.inflate(ViewPicListActivity.this, R.layout.list_more,null);
					footerView.setClickable(false);
					list.addFooterView(footerView, null,true);
					mDisplayMore = (TextView) footerView.findViewById(R.id.display_more);
					//user_nick
					listItem = mWhoseVideoInfo.listItem;
					// Query URI is ACCOUNT_LOOKUP with an "account" path segment appended.
					Uri queryUri = Uri.withAppendedPath(ConstString.ACCOUNT_LOOKUP, "account");
					cursor = ViewPicListActivity.this.getContentResolver().query(queryUri, ACCOUNT_PROJECTION, null, null,null);
					if (dataList != null) {
						FillArrayListData(dataList, false);
					}
					adapter = new MyAdapter(getBaseContext(),R.layout.listpic_item, cursor, ACCOUNT_PROJECTION,null,1);
					adapter.notifyDataSetChanged();
					list.setAdapter(adapter);
					// The activity itself receives scroll events, which is where load-more
					// requests start.
					list.setOnScrollListener(ViewPicListActivity.this);
					if (cursor!= null) {
						cursor.close();
					}
					break;
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Clears the global flag that initialize set.
		ConstString.mWhosePlayVideoFlag = false;
		closeTimer();
		// Bitmaps and lists are kept when the screen is left through a comment click.
		if(!isCommentClick){
			if (listItem != null) {
				for (int i = 0; i < listItem.size(); i++) {
					// The isRecycled check skips a bitmap that was already recycled, for example
					// one shared by both lists.
					if (listItem.get(i).get("user_icon") != null && !((Bitmap) listItem.get(i).get("user_icon")).isRecycled()) {
						((Bitmap) listItem.get(i).get("user_icon")).recycle();
					}
				}
				mWhoseVideoInfo.listItem.clear();
				mWhoseVideoInfo.listItem = null;
				listItem.clear();
				listItem = null;
			}
			if (dataList != null) {
				for (int i = 0; i < dataList.size(); i++) {
					if (dataList.get(i).get("user_icon") != null && !((Bitmap) dataList.get(i).get("user_icon")).isRecycled()) {
						((Bitmap) dataList.get(i).get("user_icon")).recycle();
					}
				}
				dataList.clear();
				dataList = null;
			}
		}
		// Drops a pending timeout so it cannot toast after the activity is gone.
		mHandler.removeMessages(999);
		super.onDestroy();
	}
	
	private void closeTimer() {
		// Cancelling the Timer stops further TIME_UPDATE posts.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task = null;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pic);
		defaultClickHandler("ViewPicListActivity",true,true);
		initialize();
		left_arrow = (ImageButton) findViewById(R.id.left_arrow);
		fresh = (ImageView) findViewById(R.id.fresh);
		isTimeout = false;
		// With no session in memory, the values are restored from the "itcast" preferences;
		// "default" is used when a key is missing.
		if (PersonalInfo.mSid == null) {
			SharedPreferences sp = getSharedPreferences("itcast", Context.MODE_PRIVATE);
			PersonalInfo.mSid = sp.getString("sid", "default");
			PersonalInfo.mResRange = sp.getString("resRange", "default");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The timeout is armed before the network call, so the 60 s include the whole
				// request.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(999),60 * 1000);
				mWhoseVideoInfo.mType = "1";
				mJson.sendJson(mWhoseVideoInfo);
				mJson.receiveJsonString(mWhoseVideoInfo);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("status", mWhoseVideoInfo.getToJsonResult());
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		}).start();

		// The spinner stays visible until a reply branch hides it.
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
		// Fires immediately and then every 1000 ms. Each tick only posts TIME_UPDATE to the
		// main-thread handler.
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = TIME_UPDATE;
				mHandler.sendMessage(msg);
			}
		};
		timer.schedule(task, 0, 1000);		
	}
	
	@Override
	protected void setSkinStyle(int skin_style){
		switch(skin_style){
			case SKIN_BLUE:/**蓝色风格*/
				fresh.setBackgroundResource(R.drawable.fresh_blue_selector);
				left_arrow.setBackgroundResource(R.drawable.left_arrow_blue_selector);
				break;
			case SKIN_YELLOW:/**夕阳风格*/
				fresh.setBackgroundResource(R.drawable.fresh_ye_selector);
				left_arrow.setBackgroundResource(R.drawable.left_arrow_ye_selector);
				break;
		}
		super.setSkinStyle(skin_style);
	}
	
	@Override
	protected void onResume() {
		// Re-applied on every resume, so a skin chosen on another screen shows on return.
		setSkinStyle(getSkinStyle());
		super.onResume();
	}
}
