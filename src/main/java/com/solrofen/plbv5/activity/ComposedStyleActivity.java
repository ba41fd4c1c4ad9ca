/*
 * Shows a scrolling feed of video and picture posts, pages more rows from the server, and loads
 * each row's avatar and preview image through a file cache backed by a database of image URLs. A
 * refresh click or a scroll to the list's end starts a worker thread that sends info through
 * mJson, reads the reply and posts FRESH_LIST or DISPLAY_LIST with the result to mHandler.
 * FillArrayListData copies rows from listItem into dataList, which MyAdapter renders. Images flow
 * through fillPic, a network fetch on a worker thread, saveBitmap, message 2011 on nHandler and
 * then getBitmapFromPhone. mHandler starts as null, so it, info, list and the views wired by
 * defaultClickHandler must be set before refreshing or scrolling.
 */
package com.solrofen.plbv5.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.Info;
import com.solrofen.plbv5.entity.Net;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.utility.Json;
import com.solrofen.plbv5.utility.PicDataBaseAdapter;
import com.solrofen.plbv5.utility.V5Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ComposedStyleActivity extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener {
	private static final String TAG = "ComposedStyleActivity";

	/**
	 * Keys used in every row HashMap of listItem and dataList; FillArrayListData copies values
	 * between the two lists under these same keys, and getView reads them back.
	 */
	public interface MainUi {
		String USER_ID = "user_id";
		String NAME = "user_name";
		String ICON = "user_icon";
		String ICON_URL = "user_icon_url";
		String POST_DATE = "post_date";
		String VIDEO_TITLE = "video_title";
		String RESOURCE_ICON = "resource_icon";
		String RESOURCE_ICON_URL = "res_icon_url";
		String RESOURCE_URL = "resource_url";
		String DESCRIPTION = "description";
		String DESCRIPTION_ICON = "description_icon";
		String COMMENT_CONTENT = "comment_content";
		String COMMENT_ICON = "comment_icon";
		String COMMENT_TIME = "comment_time";
		String LOCATION = "location";
		String LOCATION_ICON = "location_icon";
		String WATCH_ICON = "watech_icon";
		String WATCH_NUMBERS = "watch_numbers";
		String ENJOY_NUMBERS = "enjoy_numbers";
		String COMMENT_NUMBERS = "comment_numbers";
		String FAVOTITE_NUMBERS = "favorite_numbers";

		String RESOURCE_ID = "resource_id";
		String ATTENTIONS_NUMBERS = "attentions_number";
		String FANS_NUMBERS = "fans_numbers";
		String VIDEO_NUMBERS = "video_numbers";
		String FRIEND_NUMBERS = "friend_numbers";
		String ENJOY_CLICK = "enjoy_click";
		String FAVORITE_CLICK = "favorite_click";
		String CLASSIFICATION = "calssification";
		String FAVOTITE_ICON = "favorite_icon";
		String ENJOY_ICON = "enjoy_icon";
		String IS_IDOL = "is_idol";
		String IS_FANS = "is_fans";
		String IS_FRIENDS = "is_fiends";
		String IS_SELF = "is_self";
		String SYS_TAGS = "sys_tags";
		String SYS_TAGS_ID = "sys_tags_id";
		String SYS_TAGS_LIST = "sys_tags_list";
		String USER_TAGS = "user_tags";
		String USER_TAGS_ID = "user_tags_id";
		String USER_TAGS_LIST = "user_tags_list";
		String RESOURCE_UID = "resource_uid";
		String SEX = "sex";

	}

	/**
	 * Column positions for a cursor built from ACCOUNT_PROJECTION; each value is the index of the
	 * matching name in that array, from _id at 0 to PASSWORD at 12.
	 */
	public interface Accounts_Columns {
		int _id = 0;
		int NAME = 1;
		int ICON = 2;
		int DESCRIPTION = 3;
		int ADDRESS = 4;
		int NICKNAME = 5;
		int SEX = 6;
		int MOBILE = 7;
		int QQ = 8;
		int MSN = 9;
		int MAIL = 10;
		int VERSION = 11;
		int PASSWORD = 12;
	}

	public interface Accounts {
		String NAME = "account_name";
		String ICON = "account_icon";
		String DESCRIPTION = "description";
		String ADDRESS = "address";
		String NICKNAME = "nickname";
		String SEX = "sex";
		String MOBILE = "mobile";
		String QQ = "qq";
		String MSN = "msn";
		String MAIL = "mail";
		String VERSION = "version";
		String PASSWORD = "password";
	}

	/**
	 * The order here fixes the positions in Accounts_Columns, so adding or moving a column means
	 * renumbering those constants too.
	 */
	public static final String[] ACCOUNT_PROJECTION = { "_id",
			Accounts.NAME, Accounts.ICON, Accounts.DESCRIPTION,
			Accounts.ADDRESS, Accounts.NICKNAME, Accounts.SEX, Accounts.MOBILE,
			Accounts.QQ, Accounts.MSN, Accounts.MAIL, Accounts.VERSION,
			Accounts.PASSWORD };

	/**
	 * Message codes for mHandler; in this class only FRESH_LIST (refresh) and DISPLAY_LIST (next
	 * page) are sent, with the server reply under the bundle key "status".
	 */
	protected static final int FRESH_LIST = 100;
	protected static final int FILTER_LIST = 101;
	protected static final int ADD_LIST = 103;
	protected static final int DISPLAY_LIST = 104;
	protected static final int FRESH_ANIMATION = 105;
	protected static final int SHOW_NEW_MESSAGE = 106;
	protected static final int HIDDEN_NEW_MESSAGE = 107;
	protected static final int TIME_UPDATE = 108;
	protected static String mTitle;

	protected Json mJson = new Json();
	protected Info info;
	/**
	 * Rows most recently received for the feed; refresh clears it, and FillArrayListData reads it
	 * as the source.
	 */
	protected ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows shown by MyAdapter; getCount and getView read only this list, and onActivityResult and
	 * the context menu index into it by position.
	 */
	protected ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	protected ProgressDialog waitDialog = null;
	protected ProgressDialog freshDialog = null;
	protected ImageView mBtFresh;
	protected ProgressBar mProgressBar;
	protected Boolean clickSysTag = false;
	protected Boolean clickUserTag = false;
	protected int mIndex = 0;
	protected boolean mUpgrade = true;
	protected ListView list;

	ViewHolder holder;
	ViewHolder nHolder;

	private Thread freshThread;

	protected Integer freeIndex = 0;
	protected boolean freeStatus = false;
	protected boolean isFresh = false;
	protected boolean isDisplayMore = false;

	protected Integer showItems = 0;
	protected boolean loadingMore = false;
	protected Integer count = 0;
	protected Integer lastInScreen;
	protected boolean isEnding = false;
	protected boolean isTimeout = false;

	protected Handler mHandler = null;

	protected View footerView;
	protected TextView mDisplayMore;
	private ImageView mUserIcon;
	/**
	 * Static, so one value is shared by every instance of this class: SetCurrentPosition and
	 * MyAdapter.getView both write it, and it holds whichever value was written last.
	 */
	protected static int index = 0;
	protected Bitmap userIcon;
	protected Bitmap resourceIcon;
	protected TimerTask task;
	protected Timer timer;
	protected RelativeLayout mBtFriend;
	protected RelativeLayout mBtMy_video;
	protected RelativeLayout mBtWhose_video;
	protected RelativeLayout mBtHot_point;
	protected RelativeLayout mBtPlay_video;
	/**
	 * Passed to the player screen as the "activityName" extra; defaultClickHandler sets it, using
	 * a single space when given null.
	 */
	private String activityName = " ";// 跳转到播放界面需要传递的参数
	protected String ActivityName;
	protected ImageButton mBtLeftArrow;
	protected boolean isCommentClick = false;
	protected TextView updateComments;

	/**
	 * Maps an image id (a user id or a resource uid) to the row holder waiting for that image, so
	 * the 2011 message can find the row after a background download finishes.
	 */
	protected HashMap<String, ViewHolder> viewHolderMap = new HashMap<String, ViewHolder>();
	protected String[] mContent = { "加载中 .", "加载中  .", "加载中    ." };
	String sqlUserIconUrl;
	String sqlResIconUrl;
	String sqlPicUrl;
	PicDataBaseAdapter mPicDataBaseAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, otherwise the platform
		// throws.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.composed_style);

		// The picture database opened here records image id to URL pairs for the cache and is
		// closed in onDestroy.
		mPicDataBaseAdapter = new PicDataBaseAdapter(getApplicationContext());
		mPicDataBaseAdapter.openorCreateDB();
	}

	protected void initialize() {

		// Resets paging to the first page and clears every loading flag; ActivityName is set here
		// and later used by clearExtenalBitmap to decide which cached files to keep.
		PersonalInfo.mResourceStart = "0";
		loadingMore = false;
		showItems = 0;
		lastInScreen = 0;
		count = 0;
		freeStatus = false;
		freeIndex = 0;

		isFresh = false;
		isEnding = false;
		isTimeout = false;
		ActivityName = this.getLocalClassName();
	}

	protected void defaultClickHandler(String activityname, boolean mhasTitle,
			boolean hasFresh) {
		// Wires the optional title back arrow and refresh button. mBtFresh and mProgressBar are
		// only looked up when hasFresh is true, yet the refresh click and onScroll use both, so
		// screens that page data must pass true.
		if (activityname != null) {
			activityName = activityname;
		} else {
			activityName = " ";
		}
		V5Log.i("activityName---->", "defaultClickHandler:" + activityName);
		if (mhasTitle) {
			mBtLeftArrow = (ImageButton) findViewById(R.id.left_arrow);
			mBtLeftArrow.setOnClickListener(this);
		}

		if (hasFresh) {
			mBtFresh = (ImageView) findViewById(R.id.fresh);
			mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
			mBtFresh.setOnClickListener(this);
		}
	}

	protected void operationClickHandler(ViewHolder holder, boolean play) {
		// Stores the row's avatar view; when play is true, the play icon's clicks go to this
		// activity's onClick, which has no case for that id.
		mUserIcon = holder.mUserIcon;
		if (play) {
			holder.mPlayIcon.setOnClickListener(this);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent Data) {

		super.onActivityResult(requestCode, resultCode, Data);
		// Runs after a comment screen returns; only RESULT_OK changes data, by adding one to the
		// comment count of the row at the shared index.
		isCommentClick = false;
		switch (resultCode)// 判断Activity返回的结果
		{

		case RESULT_OK: // 返回成功，评论数加一

			// index comes from SetCurrentPosition or the latest getView call. The stored count
			// must be a decimal string for parseInt, so "7" becomes "8" both on screen and in
			// dataList.
			index = GetCurrentPosition();
			Log.d("ComposedStyleActivity", "result ok index = " + index);
			String comments = (String) dataList.get(index).get(
					MainUi.COMMENT_NUMBERS);
			Log.d("ComposedStyleActivity", "result ok comments = " + comments);
			Integer intComment = Integer.parseInt(comments);
			intComment++;
			// updateComments must have been set through SetUpdateComments before the result
			// arrives.
			updateComments.setText(intComment.toString());
			dataList.get(index).put(MainUi.COMMENT_NUMBERS,
					intComment.toString());
			break;
		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_arrow:
			finish();
			break;

		// Refresh is refused while a page or a refresh is already loading, so two worker threads
		// never fill listItem at once.
		case R.id.fresh:
			mBtFresh.setBackgroundColor(Color.TRANSPARENT);
			if (isDisplayMore || isFresh) {
				Toast.makeText(getApplicationContext(), "网络正在获取数据，请5秒后刷新",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Restarts paging at offset "0" and empties listItem so the reply rebuilds the list
			// from the top.
			PersonalInfo.mResourceStart = "0";
			isTimeout = false;
			freeStatus = false;
			freeIndex = 0;
			isFresh = true;
			listItem.clear();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Queues message 999 to arrive after 60 seconds; mHandler treats it as the
					// refresh's time limit.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(999),
							60 * 1000);
					// The request must be sent before the reply is read, since both go through the
					// same info object; the result string travels to mHandler under "status".
					mJson.sendJson(info);
					mJson.receiveJsonString(info);

					Message msg = new Message();
					msg.what = FRESH_LIST;
					Bundle bundle = new Bundle();
					bundle.putString("status", info.getToJsonResult());
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			}).start();

			mBtFresh.setBackgroundColor(Color.TRANSPARENT);
			// The refresh icon spins until stopAnimation is called, and the progress bar becomes
			// visible, to show loading.
			showAnimation(mBtFresh);
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	public boolean onTouch(View v, MotionEvent event) {

		// Returns true for every view, so every touch event this listener receives is consumed.
		switch (v.getId()) {

		default:
			break;
		}
		return true;
	}

	/**
	 * @return 获取当前点击的item position
	 */
	int GetCurrentPosition() {
		Log.d("ComposedStyleActivity", "set current position =" + index);
		return index;
	}

	/**
	 * @param currentposition
	 *            设置当前的item position
	 */
	void SetCurrentPosition(int currentposition) {
		index = currentposition;
		Log.d("ComposedStyleActivity", "set current position =" + index);
	}
	
	/**
	 * @param commentNumbers
	 *            更新评论数目
	 */
	void SetUpdateComments(TextView commentNumbers) {
		updateComments = commentNumbers;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		Log.d("ComposedStyleActivity", "tags click =" + index);
		if (clickSysTag) {
			arrayList = (ArrayList<HashMap<String, Object>>) dataList
					.get(index).get(MainUi.SYS_TAGS_LIST);
		} else if (clickUserTag) {
			arrayList = (ArrayList<HashMap<String, Object>>) dataList
					.get(index).get(MainUi.USER_TAGS_LIST);
		}
		for (int i = 0; i < arrayList.size(); i++) {
			if (clickSysTag) {
				menu.add(0, i, 0, (String) arrayList.get(i).get(
						MainUi.SYS_TAGS));
			}
			if (clickUserTag) {
				menu.add(0, i, 0, (String) arrayList.get(i).get(
						MainUi.USER_TAGS));
			}
		}
	}

	/**
	 * Opens the player for the row's resource URL, but first needs the player package; if it is
	 * missing the user is asked to download it and nothing plays.
	 */
	protected void doPlay(int currentposition) {
		if (!checkFlashPlayerInstalled()) { // 检查本机有没有安装flash player
			alertFlashPlayerInstall(); // 提示安装flash player
			return;
		}
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("resource_url",
				(String) dataList.get(currentposition).get(
						MainUi.RESOURCE_URL));
		if (activityName != null) {
			V5Log.i("activityName---->", "doPlay:" + activityName);
			intent.putExtra("activityName", activityName);
		}
		startActivity(intent);
	}

	protected boolean checkFlashPlayerInstalled() {
		// Scans every installed application and compares its package name with one fixed name,
		// stopping at the first match.
		boolean ret = false;
		PackageManager pm = this.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo app : apps) {
			if (app.packageName.equals("com.adobe.flashplayer")) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	protected void alertFlashPlayerInstall() {

		// Confirm starts downloadFlashPlayer, whose handler installs the file once it is saved;
		// cancel does nothing.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("您本机没有安装flah player, 确定下载安装吗?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								downloadFlashPlayer();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				}).show();
	}

	protected void alertV5Upgrate() {
		// Confirm calls the same downloadFlashPlayer method as the player prompt, so the same
		// download and install steps follow.
		new AlertDialog.Builder(this)
				.setTitle("发现拍立播新版本")
				.setMessage("您本机安装的拍立播版本已旧, 确定升级新版本吗?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								downloadFlashPlayer();
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				}).show();
	}

	protected void installFlashPlayer() {
		// Hands the saved archive to the system package installer through an ACTION_VIEW intent
		// with the package-archive MIME type; NEW_TASK lets it start as a separate task.
		File file = new File("/sdcard/v5/flashplayer.apk");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	protected void downloadFlashPlayer() {
		// The indeterminate wait dialog stays up until nHandler gets message 200 or 201 and
		// dismisses it.
		waitDialog = ProgressDialog.show(this, "正在下载", "正在下载，请稍等......",
				true);
		try {
			new Thread(new Runnable() {
				public void run() {

					// The cache folder is created first so the file output stream can open the
					// archive path.
					File tmpFile = new File("/sdcard/v5");
					if (!tmpFile.exists()) {
						tmpFile.mkdir();
					}

					final File file = new File("/sdcard/v5/flashplayer.apk");
					try {

						URL url = new URL(
								"http://download.eoemarket.com/app?id=16972&client_id=114&channel_id=115");
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						InputStream is = conn.getInputStream();
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buf = new byte[256];

						double count = 0;

						conn.connect();
						if (conn.getResponseCode() >= 400) {
						} else {

							// Copies the response in 256-byte chunks until read returns zero or
							// less, which marks the end of the stream.
							while (count <= 100) {
								if (is != null) {
									int numRead = is.read(buf);
									if (numRead <= 0) {
										break;
									} else {
										fos.write(buf, 0, numRead);
									}

								} else {
									break;
								}
							}
						}

						conn.disconnect();
						fos.close();
						is.close();
						// Message 200 is sent after the streams are closed, so installFlashPlayer
						// sees a complete file; any exception in this block sends 201 instead.
						nHandler.sendMessage(nHandler.obtainMessage(200));

					} catch (Exception e) {
						Log.e("debug",
								"downloadFlashPlayer exception "
										+ e.getMessage());
						nHandler.sendMessage(nHandler.obtainMessage(201));
					}

				}
			}).start();
		} catch (Exception ex) {
			Log.e("debug", "downloadFlashPlayer exception " + ex.getMessage());
			nHandler.sendMessage(nHandler.obtainMessage(201));
		}
	}

	/**
	 * Created while the activity is being constructed, so it runs on the main thread and may touch
	 * views. Code 200 dismisses the wait dialog and installs, 201 dismisses it and shows a failure
	 * toast, and 2011 shows a freshly saved image in the row mapped to its picId.
	 */
	Handler nHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 200:

				// Download ok.
				try {
					waitDialog.dismiss();
					installFlashPlayer();
				} catch (Exception ex) {
				}
				break;

			case 201:

				// Can't download the flah player
				waitDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"下载flashplayer失败，请检查网络是否正常，内存卡是否正确安装！", Toast.LENGTH_SHORT)
						.show();
				break;
			case 2011:
				Bundle bundle = msg.getData();
				String picId = bundle.getString("picId");
				int type = bundle.getInt("type");
				if (picId != null) {
					// Re-reads the image from the cache file that saveBitmap just wrote, rather
					// than from the message itself.
					getBitmapFromPhone(picId, viewHolderMap.get(picId), type);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		Thread currentThread = Thread.currentThread();
		if (currentThread != null && currentThread.isAlive()) {
			currentThread.interrupt();
		}
		// Closes the picture database opened in onCreate; after this, fillPic and saveBitmap can
		// no longer query it.
		mPicDataBaseAdapter.close();
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth first, clearing each background's callback and then removing a
	 * group's children; a failing removeAllViews is only logged.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (Exception e) {
				V5Log.i(TAG, "aaa:" + e.getMessage());
			}
		}
	}

	/**
	 * control Menu
	 */

	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids run from Menu.FIRST to Menu.FIRST + 2 and onOptionsItemSelected switches on
		// them; only the third item acts.
		menu.add(Menu.NONE, Menu.FIRST, 1, "我的信息");
		menu.add(Menu.NONE, Menu.FIRST + 1, 2, "设置");
		menu.add(Menu.NONE, Menu.FIRST + 2, 3, "退出");

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		V5Log.v("debug", "click item is " + item.getItemId());

		switch (item.getItemId()) {

		case Menu.FIRST:

			break;
		case Menu.FIRST + 1:

			break;

		case Menu.FIRST + 2:
			// Exits by bringing LoginActivity to the top with CLEAR_TOP, which closes the
			// activities above it, and passing "isexit" = "EXIT".
			Intent myIntent = new Intent(this, LoginActivity.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("isexit", "EXIT");
			startActivity(myIntent);
			break;

		default:
			break;

		}
		return true;
	}

	/**
	 * Restarts the rotation each time it ends, so the icon keeps spinning until stopAnimation
	 * clears it.
	 */
	protected void showAnimation(ImageView image) {
		Animation animation;
		animation = AnimationUtils.loadAnimation(this, R.anim.rotate_animation);
		image.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				image.startAnimation(animation);
			}

		});
	}

	protected void stopAnimation(ImageView image) {
		image.clearAnimation();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back is always consumed and replaced by a confirm dialog; confirming uses the same exit
		// route as the menu's third item.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this); // 创建对话框
			builder.setTitle("确定退出拍立播吗？"); // 设置对话框的标题
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { // 设置确定按钮
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(
									ComposedStyleActivity.this,
									LoginActivity.class);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							myIntent.putExtra("isexit", "EXIT");
							startActivity(myIntent);
						}

					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() { // 设置取消按钮
						public void onClick(DialogInterface dialog, int which) {

						}

					});
			builder.show(); // 显示对话框

			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/*************************************** 以下是图片缓存内容 ***********************************************************/

	protected class MyAdapter extends SimpleCursorAdapter {
		private LayoutInflater mInflater;
		/**
		 * Chooses the row layout: 0 inflates listview_item and any other value inflates
		 * listpic_item.
		 */
		int type;

		public MyAdapter(Context context, int layout, Cursor c, String[] from,
				int[] to, int type) {
			super(context, layout, c, from, to);
			mInflater = LayoutInflater.from(context);
			this.type = type;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (cursor == null) {
				V5Log.i("ComposedStyleActivity", "cursor query null");
				return;
			}
			// Shows only the first row's column 1 as the user name and then closes the cursor, so
			// a later bind cannot read that cursor again.
			if (cursor.moveToFirst()) {
				if (!cursor.isNull(1)) {
					holder.mUser.setText(cursor.getString(1));
				}
			}
			if (null != cursor) {
				cursor.close();
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Log.d("ComposedStyleActivity", "getView ++++");
			// Also overwrites the shared index with the position being drawn.
			index = position;
			holder = null;

			final int currentposition = position;
			Log.d("ComposedStyleActivity", "currentposition =" + currentposition);

			V5Log.v("ComposedStyleActivity", "getview index is " + index);

			// Holder pattern: views are looked up once when a row is inflated, then reused from
			// the tag when the list recycles the row.
			if (convertView == null) {
				holder = new ViewHolder();
				if (type == 0) {
					convertView = mInflater
							.inflate(R.layout.listview_item, null);
				} else {
					convertView = mInflater
							.inflate(R.layout.listpic_item, null);
				}
				holder.mResourceIconLayout = (ImageView) convertView
						.findViewById(R.id.vedio);
				holder.mUser = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.mPostDate = (TextView) convertView
						.findViewById(R.id.post_date);
				holder.mVideoTitle = (TextView) convertView
						.findViewById(R.id.video_title);
				holder.mLocation = (TextView) convertView
						.findViewById(R.id.location);
				holder.mPlayIcon = (ImageView) convertView
						.findViewById(R.id.play_btn);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Resets the preview to the default picture first, so a recycled row does not keep
			// showing the previous row's image while the new one loads.
			holder.mResourceIconLayout.setBackgroundResource(R.drawable.video);
			// Clears the URL table if the cache folder is gone, so fillPic does not trust URLs
			// whose files no longer exist.
			clearPicDB();
			String user_id = (String) ComposedStyleActivity.this.dataList.get(
					currentposition).get(MainUi.USER_ID);
			String icon_url = (String) ComposedStyleActivity.this.dataList.get(
					currentposition).get(MainUi.ICON_URL);
			if (icon_url != null) {
				V5Log.i("ComposedStyleActivity", "userId1111:" + user_id);
				// The holder is keyed by image id, not by position; a reused holder can end up
				// mapped under several ids, and the same holder is stored under both user_id and
				// resource_uid.
				viewHolderMap.put(user_id, holder);
				fillPic(holder, user_id, icon_url, 1);
			}
			String resource_uid = (String) ComposedStyleActivity.this.dataList
					.get(currentposition).get(MainUi.RESOURCE_UID);
			String res_icon_url = (String) ComposedStyleActivity.this.dataList
					.get(currentposition).get(MainUi.RESOURCE_ICON_URL);
			if (res_icon_url != null) {
				viewHolderMap.put(resource_uid, holder);
				// Type 2 marks a preview image and type 1 an avatar; getBitmapFromPhone uses the
				// type to pick the target view.
				fillPic(holder, resource_uid, res_icon_url, 2);
			}

			holder.mUser.setText((String) ComposedStyleActivity.this.dataList
					.get(currentposition).get(MainUi.NAME));
			holder.mPostDate.setText((String) ComposedStyleActivity.this.dataList
					.get(currentposition).get(MainUi.POST_DATE));
			holder.mVideoTitle
					.setText((String) ComposedStyleActivity.this.dataList.get(
							currentposition).get(MainUi.VIDEO_TITLE));
			holder.mLocation.setText((String) ComposedStyleActivity.this.dataList
					.get(currentposition).get(MainUi.LOCATION));
			holder.mResourceUrl = (String) ComposedStyleActivity.this.dataList
					.get(currentposition).get(MainUi.RESOURCE_URL);

			// The play listener installed through operationClickHandler is replaced just below by
			// one bound to this row's position.
			operationClickHandler(holder, true);

			holder.mPlayIcon.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					V5Log.v("debug", "click watch icon list " + currentposition);

					doPlay(currentposition);
				}
			});

			// Tapping the preview opens the full picture screen with the row's preview URL as
			// "imageUrl".
			holder.mResourceIconLayout
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(
									ComposedStyleActivity.this,
									DisplayPicActivity.class);
							Bundle mBundle = new Bundle();
							mBundle.putString(
									"imageUrl",
									(String) dataList.get(currentposition).get(
											MainUi.RESOURCE_ICON_URL));
							intent.putExtras(mBundle);
							startActivity(intent);
						}
					});

			return convertView;
		}

		@Override
		public int getCount() {

			// A null dataList yields zero rows.
			return (dataList != null) ? dataList.size() : 0;

		}
	}

	/**
	 * Per-row view cache stored in the row view's tag; the adapter shown here fills only the views
	 * it looks up in getView.
	 */
	protected final class ViewHolder {
		public ImageView mResourceIcon;
		public ImageView mResourceIcon1;
		public ImageView mResourceIcon2;
		public ImageView mResourceIcon3;
		public ImageView mResourceIcon4;
		public ImageView mResourceIconLayout;
		public ImageView mUserIcon;// 用户头像
		public ImageView mUserSexIcon;
		public TextView mUser;
		public TextView mPostDate;
		public ImageView mPlayIcon;
		public TextView mDisplayMore;
		public ImageView mLocationIcon;
		public TextView mVideoTitle;
		public ImageView mDescriptionIcon;
		public TextView mClassification;
		public TextView mDescription;
		public ImageView mWatchIcon;
		public TextView mWatch;
		public RelativeLayout mEnjoyIcon;
		public TextView mEnjoy;
		public RelativeLayout mCommentIcon;
		public TextView mComment;
		public RelativeLayout mFavoriteIcon;
		public TextView mFavorite;
		public TextView mLocation;

		public String mResourceUrl;

		public TextView mTextWatch;
		public TextView mTextEnjoy;
		public TextView mTextComment;
		public TextView mTextFavorite;
		public String picId;

	}

	public void getBitmapFromPhone(final String picId,
			final ViewHolder nHolder, final int type) {
		// Shows an image already cached on disk in the holder's row. On a cache miss it downloads
		// the URL stored in the picture database and posts 2011 so this method runs again on the
		// main thread.
		V5Log.i("ComposedStyleActivity", "getBitmapFromPhone picId:" + picId);
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))// 判断是否存在SD卡
		{
			String sdPath = android.os.Environment.getExternalStorageDirectory()
					.toString();
			// External cache files are named by image id, for example id "42" gives <external
			// dir>/v5/42.png, the same name saveBitmap writes.
			String path = sdPath + "/v5/" + picId + ".png";
			final Bitmap picIcon = BitmapFactory.decodeFile(path);
			// Not on disk: the stored URL for this id is fetched on a worker thread, saved, and
			// then announced through nHandler.
			if (picIcon == null) {
				V5Log.i("ComposedStyleActivity",
						"resave to sd  holder.mUserIcon.setImageBitmap(picIcon)");
				Cursor mCursor = mPicDataBaseAdapter.queryOne(picId);
				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						do {
							int picUrlColumn = mCursor.getColumnIndex("picUrl");
							ssqlPicUrl = mCursor.getString(picUrlColumn);
							final String picUrl = ssqlPicUrl;
							// The cursor is closed inside the first pass, so at most one download
							// starts per call.
							mCursor.close();
							new Thread(new Runnable() {
								public void run() {
									final Bitmap bitmap = Net
											.getHeadBitmapFromUrl(picUrl);
									saveBitmap(picId, bitmap);
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("picId", picId);
									bundle.putInt("type", type);
									msg.setData(bundle);
									msg.what = 2011;
									nHandler.sendMessage(msg);
								}
							}).start();
						} while (mCursor.moveToNext());
					}
				}
			} else {
				// On external storage, type 1 (avatar) only writes log lines here; type 2 sets the
				// preview as the view's background.
				if (type == 1) {

					V5Log.i("ComposedStyleActivity",
							"get pic from sd holder.mUserIcon.setImageBitmap(picIcon)");
					V5Log.i("ComposedStyleActivity", "picId:" + picId);
					V5Log.i("ComposedStyleActivity",
							"picIcon==null:" + (picIcon == null));
					V5Log.i("ComposedStyleActivity",
							"nHolder.mUserIcon==null:"
									+ (nHolder.mUserIcon == null));
				} else {
					V5Log.i("ComposedStyleActivity",
							"get pic from  sd holder.mResourceIconLayout.setImageBitmap(picIcon)");
					nHolder.mResourceIconLayout.setBackgroundDrawable(new BitmapDrawable(picIcon));
				}

			}
		} else {
			// Without mounted external storage the cache is a fixed internal files folder, with
			// the same id.png naming.
			String path = "/data/data/com.solrofen.mobile/files/" + picId
					+ ".png";

			final Bitmap picIcon = BitmapFactory.decodeFile(path);
			if (picIcon == null) {
				V5Log.i("ComposedStyleActivity",
						"resave to rom  holder.mUserIcon.setImageBitmap(picIcon)");
				Cursor mCursor = mPicDataBaseAdapter.queryOne(picId);
				if (mCursor != null) {
					if (mCursor.moveToFirst()) {
						do {
							int picUrlColumn = mCursor.getColumnIndex("picUrl");
							ssqlPicUrl = mCursor.getString(picUrlColumn);
							final String picUrl = ssqlPicUrl;
							// 如果本地是空则去网络取，直接将网络取回的图片保存到本地
							mCursor.close();
							new Thread(new Runnable() {
								public void run() {
									final Bitmap bitmap = Net
											.getHeadBitmapFromUrl(picUrl);
									saveBitmap(picId, bitmap);
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("picId", picId);
									bundle.putInt("type", type);
									msg.setData(bundle);
									msg.what = 2011;
									nHandler.sendMessage(msg);
								}
							}).start();
						} while (mCursor.moveToNext());
					}
				}

			} else {

				if (type == 1) {
					V5Log.i("ComposedStyleActivity",
							"get pic from rom holder.mUserIcon.setImageBitmap(picIcon)");
					// The avatar gets a grey background (105, 105, 105) behind the bitmap.
					nHolder.mUserIcon.setImageBitmap(picIcon);
					nHolder.mUserIcon
							.setBackgroundColor(Color.rgb(105, 105, 105));
				} else {
					V5Log.i("ComposedStyleActivity",
							"get pic from rom holder.mResourceIconLayout.setImageBitmap(picIcon)");
					nHolder.mResourceIconLayout
							.setBackgroundDrawable(new BitmapDrawable(picIcon));
				}
			}

		}
	}

	/**
	 * Compares the URL the server just sent with the one recorded for this id: if they match, the
	 * cached file is shown; otherwise the record is updated and the image is downloaded again. An
	 * unknown id gets a new row first, which is then updated with the same URL.
	 */
	public void fillPic(final ViewHolder holder, final String picId,
			final String picUrl, final int type) {
		Cursor mCursor = mPicDataBaseAdapter.queryOne(picId);
		if (mCursor != null) {
			// 如果不为空，则判断从数据库中获取的地址和传递过来的Url是否相同，相同则取本地，不同则从网络取出来后保存到本地sd中
			if (mCursor.moveToFirst()) {
				do {
					// When several rows exist for one id, the URL of the last row wins.
					int picUrlColumn = mCursor.getColumnIndex("picUrl");
					sqlPicUrl = mCursor.getString(picUrlColumn);
				} while (mCursor.moveToNext());
			} else {
				mPicDataBaseAdapter.insertData(picId, picUrl);
			}
		} else {
			mPicDataBaseAdapter.insertData(picId, picUrl);
		}
		mCursor.close();
		// Example: a record of "u1" and an incoming "u1" reads from disk; an incoming "u2"
		// re-downloads and overwrites id.png.
		if (!picUrl.equals(sqlPicUrl)) {
			mPicDataBaseAdapter.updateData(picId, picUrl);
			new Thread(new Runnable() {
				public void run() {
					final Bitmap picIcon = Net.getHeadBitmapFromUrl(picUrl);
					V5Log.i("ComposedStyleActivity", "get pic from net");
					saveBitmap(picId, picIcon);
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("picId", picId);
					bundle.putInt("type", type);
					msg.setData(bundle);
					msg.what = 2011;
					nHandler.sendMessage(msg);
					// The bitmap is recycled only after saveBitmap has written it to disk and the
					// message is queued, since the row later reads the file, not this object.
					if (picIcon != null && !picIcon.isRecycled()) {
						picIcon.recycle();
					}
				}
			}).start();

		} else {
			getBitmapFromPhone(picId, viewHolderMap.get(picId), type);
		}
	}

	/*********************************************** 保存bitmap到sd这些 *****************************************************************/
	private String ssqlPicUrl;

	/**
	 * Synchronized on the activity, so the worker threads of several image downloads write files
	 * one at a time. With a null image it only reads the stored URL and writes nothing.
	 */
	protected synchronized void saveBitmap(String fileName, Bitmap img) {
		FileOutputStream fOut = null;
		boolean bothSDCard = false;
		V5Log.i(TAG,
				"Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED):"
						+ Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED));

		if (img == null) {
			Cursor mCursor = mPicDataBaseAdapter.queryOne(fileName);
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					do {
						int picUrlColumn = mCursor.getColumnIndex("picUrl");
						ssqlPicUrl = mCursor.getString(picUrlColumn);
						mCursor.close();
					} while (mCursor.moveToNext());
				}
			}

		} else {
			// bothSDCard is always false here, so the storage state alone picks the branch and the
			// free-space checks always run.
			if (bothSDCard
					|| Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED))// 判断是否存在SD卡
			{
				String sdPath = android.os.Environment
						.getExternalStorageDirectory().toString();
				// 判断当前可用空间是否小于15MB
				if (!bothSDCard) {
					StatFs stat = new StatFs(sdPath);
					if (stat != null) {
						// Free space in whole megabytes; for example 3000 blocks of 4096 bytes is
						// 12,288,000 bytes, which integer-divides to 11 MB, below 15, so the cache
						// is trimmed and restat refreshes the figures before the second check.
						if (stat.getAvailableBlocks()
								* ((long) stat.getBlockSize()) / 1024 / 1024 < 15) {
							// 清理外存缓存
							clearExtenalBitmap();
							stat.restat(sdPath);
							V5Log.i("MemoryTest", "Free SD card memory");
						}
						// If space is still under 15 MB after the normal trim, the forced trim
						// also warns the user with a dialog.
						if (stat.getAvailableBlocks()
								* ((long) stat.getBlockSize()) / 1024 / 1024 < 15) {
							// 空间仍然不足，提示用户并强制清理缓存
							clearExtenalBitmapAnyway();
						}
					}
				}
				File v5 = new File(sdPath.toString() + "/v5");// 缓存目录

				if (!v5.exists()) {
					v5.mkdir();// 创建v5目录
				}

				// Checked again because mkdir can fail, and without the folder the stream below
				// could not be opened.
				if (!v5.exists()) {
					V5Log.i("MemoryTest", "create v5 directory failed!");
					return;
				}

				// 在sd卡v5目录里创建一个png文件
				File f = new File(v5.toString() + "/" + fileName + ".png");

				try {
					fOut = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			} else// 不存在sd卡，获取rom下面自己apk下面存放图片的地址
			{
				if (!bothSDCard) {
					StatFs stat = new StatFs(Environment.getDataDirectory()
							.getPath());

					if (stat != null) {
						if (stat.getAvailableBlocks()
								* ((long) stat.getBlockSize()) / 1024 / 1024 < 15) {
							// 清理外存缓存
							clearExtenalBitmap();
							stat.restat(Environment.getDataDirectory().getPath());
							V5Log.i("MemoryTest", "Free Flash card memory");
						}

						if (stat.getAvailableBlocks()
								* ((long) stat.getBlockSize()) / 1024 / 1024 < 15) {
							// 空间仍然不足，提示用户并强制清理缓存
							clearExtenalBitmapAnyway();
						}
					}
				}

				try {
					// Writes into the app's private files folder under the same id.png name.
					fOut = openFileOutput(fileName + ".png", MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		// PNG is lossless, so the quality value 100 has no effect on the output; nothing is
		// written if the stream failed to open.
		if (img != null && !img.isRecycled() && fOut != null) {
			img.compress(Bitmap.CompressFormat.PNG, 100, fOut);// 压缩
		}
		if (fOut != null) {
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 清理外存中的图片.
	protected void clearExtenalBitmap() {
		// Deletes cached files in the external folder, or in the internal folder when external
		// storage is not mounted; files whose names contain ActivityName are kept.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String sdPath = android.os.Environment
					.getExternalStorageDirectory().toString();
			File v5 = new File(sdPath.toString() + "/v5");// 缓存目录

			if (v5.exists()) {
				String[] filesArray = v5.list();

				if (filesArray != null) {
					for (int ii = 0; ii < filesArray.length; ++ii) {
						File file = new File(v5.toString() + "/"
								+ filesArray[ii]);
						if (file != null) {
							try {
								if (file.exists() && filesArray[ii] != null
										&& !filesArray[ii].contains(ActivityName)) {
									file.delete();
								}

							} catch (Exception e) {
								V5Log.i(TAG, "clearExtenalBitmap1 Exception e");
							}
						}
					}
				}
			}
		} else {
			String RomPath = "/data/data/com.solrofen.mobile/files";
			File v5 = new File(RomPath);// 缓存目录
			if (v5.exists()) {
				String[] filesArray = v5.list();
				if (filesArray != null) {
					for (int ii = 0; ii < filesArray.length; ++ii) {
						File file = new File(v5.toString() + "/"
								+ filesArray[ii]);
						if (file != null) {
							try {
								if (file.exists()
										&& !filesArray[ii]
												.contains(ActivityName)) {
									file.delete();
								}

							} catch (Exception e) {
								V5Log.i(TAG, "clearExtenalBitmap2 Exception e");
							}
						}
					}
				}
			}
		}

	}

	// 提示用户释放内存空间，并删除缓存目录中除最后20个以外的文件.
	protected void clearExtenalBitmapAnyway() {
		// Unlike clearExtenalBitmap, this deletes regardless of name, keeping only the last 20
		// entries in the order File.list returns them.
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// saveBitmap runs on worker threads, so the dialog is shown on the UI thread
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("请释放您部分SD卡内存")
					.setMessage(
							"V5监测到您的SD卡可用空间已不足15MB，为了获得更好的用户体验请您清除部分不必要的文件。")
					.setPositiveButton("退出V5",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent myIntent = new Intent(
											ComposedStyleActivity.this,
											LoginActivity.class);
									myIntent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									myIntent.putExtra("isexit", "EXIT");
									startActivity(myIntent);
								}
							})
					.setNegativeButton("继续使用V5",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							});
			runOnUiThread(new Runnable() {
				public void run() {
					builder.show();
				}
			});

			String sdPath = android.os.Environment
					.getExternalStorageDirectory().toString();
			File v5 = new File(sdPath.toString() + "/v5");// 缓存目录

			if (v5.exists()) {
				String[] filesArray = v5.list();

				if (filesArray != null) {
					// Example: with 25 files, entries 0 to 4 are deleted and 20 remain; with 20 or
					// fewer the bound is zero or negative and nothing is deleted.
					for (int ii = 0; ii < (filesArray.length - 20); ++ii) {
						File file = new File(v5.toString() + "/"
								+ filesArray[ii]);
						if (file != null && file.exists()) {
							file.delete();
						}
					}
				}
			}
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("请释放您部分手机Flash内存")
					.setMessage(
							"V5监测到您的手机Flash闪存可用空间已不足15MB，为了获得更好的用户体验请您清除部分不必要的文件，或者插入一张SD卡。")
					.setPositiveButton("退出V5",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent myIntent = new Intent(
											ComposedStyleActivity.this,
											LoginActivity.class);
									myIntent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									myIntent.putExtra("isexit", "EXIT");
									startActivity(myIntent);
								}
							})
					.setNegativeButton("继续使用V5",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									return;
								}
							});
			runOnUiThread(new Runnable() {
				public void run() {
					builder.show();
				}
			});

			String RomPath = "/data/data/com.solrofen.mobile/files";
			File v5 = new File(RomPath);// 缓存目录

			if (v5.exists()) {
				String[] filesArray = v5.list();
				if (filesArray != null) {
					for (int ii = 0; ii < (filesArray.length - 20); ++ii) {
						File file = new File(v5.toString() + "/"
								+ filesArray[ii]);
						if (file != null && file.exists()) {
							file.delete();
						}
					}
				}
			}
		}
	}

	// 添加的网络成功后，插入dataList的方法
	void FillArrayListData(ArrayList<HashMap<String, Object>> mDataList,
			boolean clearData) {
		Log.d("ComposedStyleActivity", "FillArrayListData");
		// Appends rows of listItem to mDataList, starting at the index equal to mDataList's
		// current size. For example, with 10 rows already held and 20 received, rows 10 to 19 are
		// copied. If mDataList is not smaller than listItem, as after a refresh with 20 held and
		// 10 received, it is cleared and all 10 are copied.
		if (mDataList != null && listItem != null) {

			if (clearData == true) {
				Log.d("ComposedStyleActivity", "clear data");
				if (mDataList != null) {
					mDataList.clear();
				}
			}
			if (mDataList.size() >= listItem.size()) {
				Log.d("ComposedStyleActivity",
						"clear data by index value larger than listItem");
				mDataList.clear();
			}
			if (dataList != null) {
				V5Log.d("FillArrayListData", "arrayList.size() ="
						+ dataList.size());
				V5Log.d("FillArrayListData",
						"mFocusVideoInfo.listItem.size() =" + listItem.size());
			}

			for (int i = mDataList.size(); i < listItem.size(); i++) {
				final HashMap<String, Object> mData = new HashMap<String, Object>();
				mData.put(MainUi.ICON_URL, listItem.get(i).get(
						MainUi.ICON_URL));
				V5Log.i("ComposedStyleActivity",
						"RESOURCE_ICON_URL:" + listItem.get(i).get(MainUi.RESOURCE_ICON_URL));
				// RESOURCE_ICON_URL is copied only when non-null, so getView's null check then
				// skips loading a preview for that row.
				if (listItem.get(i) != null
						&& listItem.get(i).get(MainUi.RESOURCE_ICON_URL) != null) {
					mData.put(MainUi.RESOURCE_ICON_URL, listItem.get(i)
							.get(MainUi.RESOURCE_ICON_URL));
				}
				mData.put(MainUi.RESOURCE_URL, listItem.get(i).get(
						MainUi.RESOURCE_URL));
				mData.put(MainUi.USER_ID, listItem.get(i).get(
						MainUi.USER_ID));
				mData.put(MainUi.NAME,
						listItem.get(i).get(MainUi.NAME));
				mData.put(MainUi.POST_DATE, listItem.get(i).get(
						MainUi.POST_DATE));
				mData.put(MainUi.VIDEO_TITLE, listItem.get(i).get(
						MainUi.VIDEO_TITLE));
				mData.put(MainUi.CLASSIFICATION, listItem.get(i).get(
						MainUi.CLASSIFICATION));
				mData.put(MainUi.DESCRIPTION, listItem.get(i).get(
						MainUi.DESCRIPTION));
				mData.put(MainUi.LOCATION,
						listItem.get(i).get(MainUi.LOCATION));
				mData.put(MainUi.WATCH_NUMBERS, listItem.get(i).get(
						MainUi.WATCH_NUMBERS));
				mData.put(MainUi.ENJOY_NUMBERS, listItem.get(i).get(
						MainUi.ENJOY_NUMBERS));
				mData.put(MainUi.COMMENT_NUMBERS, listItem.get(i).get(
						MainUi.COMMENT_NUMBERS));
				mData.put(MainUi.FAVOTITE_NUMBERS, listItem.get(i).get(
						MainUi.FAVOTITE_NUMBERS));
				mData.put(MainUi.RESOURCE_UID, listItem.get(i).get(
						MainUi.RESOURCE_UID));
				mData.put(MainUi.USER_ID,
						listItem.get(i).get(MainUi.USER_ID));
				mData.put(MainUi.SEX, listItem.get(i).get(MainUi.SEX));
				mData.put(MainUi.ENJOY_CLICK, listItem.get(i).get(
						MainUi.ENJOY_CLICK));
				mData.put(MainUi.FAVORITE_CLICK, listItem.get(i).get(
						MainUi.FAVORITE_CLICK));

				mData.put(MainUi.SYS_TAGS_LIST, listItem.get(i).get(
						MainUi.SYS_TAGS_LIST));
				mData.put(MainUi.USER_TAGS_LIST, listItem.get(i).get(
						MainUi.USER_TAGS_LIST));
				// Each copy is a new map holding only the listed keys; other keys in listItem rows
				// are not carried over.
				mDataList.add(mData);

			}
		} else {
			V5Log.i("MemoryTest", "datalist null return");
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, int totalItemCount) {
		V5Log.i(TAG, "11111111listItem size:" + listItem.size());
		// Index one past the last visible row; loading starts only when it equals the adapter's
		// total, loadingMore permits it and the server count shows more rows remain.
		lastInScreen = firstVisibleItem + visibleItemCount;
		if (lastInScreen == totalItemCount && loadingMore == true
				&& lastInScreen < count) {
			if (isFresh == false) {
				showAnimation(mBtFresh);
				mBtFresh.setBackgroundColor(Color.TRANSPARENT);
				mProgressBar.setVisibility(View.VISIBLE);
				// Clearing loadingMore stops the repeated scroll callbacks from starting more than
				// one page request.
				loadingMore = false;
				isDisplayMore = true;

				new Thread(new Runnable() {
					@Override
					public void run() {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(999),
								60 * 1000);
						lastInScreen = lastInScreen - 1;
						V5Log.i("onScroll", "lastInScreen:" + lastInScreen);
						V5Log.i("FillArrayListData",
								"Integer.parseInt(PersonalInfo.mResourceStart)%10:"
										+ Integer
												.parseInt(PersonalInfo.mResourceStart) % 10);
						// Rounds the offset up to a multiple of 10. For example, first 5 with 6
						// visible gives 11, minus 1 is 10, so the start is "10"; first 5 with 8
						// visible gives 13, minus 1 is 12, so the start is (1 + 1) * 10 = "20".
						if ((lastInScreen % 10) == 0) {
							PersonalInfo.mResourceStart = "" + lastInScreen;
						} else {

							PersonalInfo.mResourceStart = "" + ((((lastInScreen / 10)) + 1) * 10);
							V5Log.i("FillArrayListData",
									"else PersonalInfo.mResourceStart:"
											+ PersonalInfo.mResourceStart);

						}

						V5Log.i("FillArrayListData", "PersonalInfo.firstVisibleItem:"
								+ firstVisibleItem); // 第一个可见item的下标
						V5Log.i("FillArrayListData", "PersonalInfo.visibleItemCount:"
								+ visibleItemCount); // 可见item的数目
						V5Log.i("FillArrayListData", "PersonalInfo.mResourceStart:"
								+ PersonalInfo.mResourceStart);

						mJson.sendJson(info);
						mJson.receiveJsonString(info);
						// 通知handler已经得到数据
						Message msg = new Message();
						msg.what = DISPLAY_LIST;
						Bundle bundle = new Bundle();
						bundle.putString("status", info.getToJsonResult());
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
				}).start();
				// Runs on the calling thread right after the worker starts, so it can run before
				// or after the worker posts its delayed 999 message.
				showItems = totalItemCount;
				mHandler.removeMessages(999);

			}
		} else if (lastInScreen >= count) {
			isEnding = true;
			if (timer != null) {
				timer.cancel();
			}
			list.removeFooterView(footerView);
		}

	}

	/**
	 * Empties the URL table when the cache folder is missing, so records never point at files that
	 * are gone.
	 */
	public void clearPicDB() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))// 判断是否存在SD卡
		{
			String sdPath = android.os.Environment
					.getExternalStorageDirectory().toString();
			File v5 = new File(sdPath.toString() + "/v5");// 图片缓存目录
			if (!v5.exists()) {
				mPicDataBaseAdapter.deleteAllData();
			}
		} else {
			String RomPath = "/data/data/com.solrofen.mobile/files";
			File v5 = new File(RomPath);// 缓存目录
			if (!v5.exists()) {
				mPicDataBaseAdapter.deleteAllData();
			}
		}
	}

}
