/*
 * Loads the sign-in page whose URL arrives in the "oauthUrl" intent extra into a WebView, then
 * watches each page that finishes loading. A URL carrying sessionId has that parameter stored as
 * the shared PersonalInfo.mSid. A "/sns/logined?" URL marks SnsInfo for sharing, passes it with
 * shareHandler to Json.doAction, and closes the activity. shareHandler shows a success toast only
 * when the reply's "ret" is "0".
 */
package com.solrofen.plbv5.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solrofen.plbv5.R;
import com.solrofen.plbv5.entity.LoginInfo;
import com.solrofen.plbv5.entity.PersonalInfo;
import com.solrofen.plbv5.entity.SnsInfo;
import com.solrofen.plbv5.utility.Json;
import com.solrofen.plbv5.utility.V5Log;

public class WbOauthActivity extends Activity {
		
		private static final String TAG = "WbOauthActivity";
		private WebView mWebView;
		
		private SnsInfo mSnsInfo = new SnsInfo();
		private Json mJson = new Json();
		LoginInfo mLoginInfo = new LoginInfo();
		ImageButton back;
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.sinaoauth);
			back = (ImageButton) findViewById(R.id.left_arrow);
			mWebView = (WebView) findViewById(R.id.webView);
			String oauthUrl =  getIntent().getStringExtra("oauthUrl");
			// JavaScript is on for the sign-in pages, while local file access is off.
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(false);
			mWebView.getSettings().setPluginsEnabled(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.getSettings().setAppCacheEnabled(true);
			
			WebViewClient webViewClient = new WebViewClient() {
				@Override
	            public void onPageFinished(WebView view, String url) {
					// Branch order matters: a URL such as ".../sns/logined?sessionId=abc" stores
					// "abc" and never reaches the sharing branch.
					if (url.contains("sessionId")) {
						Uri uri = Uri.parse(url);
						// getQueryParameter returns null when "sessionId" occurs in the URL but
						// not as a query key, and mSid is then set to null.
						String sessionId = uri.getQueryParameter("sessionId");
						V5Log.i(TAG, "sessionId:" + sessionId);
						PersonalInfo.mSid = sessionId;
						V5Log.i(TAG, "sessionId:" + PersonalInfo.mSid);
					} else if (url.contains("/sns/logined?")) {
						V5Log.i(TAG, "url:" + url);
						mSnsInfo.mIsSnsToSina = "true";
						mJson.doAction(mSnsInfo, shareHandler);
						// The activity closes right after starting the share. The result comes
						// back through shareHandler, whose toast uses the application context.
						finish();
					} else if(url.contains("token")){
							
					}
					
					super.onPageFinished(view, url);
	            }
			};
			mWebView.setWebViewClient(webViewClient);
			
			mWebView.loadUrl(oauthUrl);
			
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
		}
		
		/**
		 * Created during field initialisation on the main thread, so its messages run on the UI
		 * thread.
		 */
		Handler shareHandler = new Handler(){
			public void handleMessage(Message msg){
				Bundle bundle = msg.getData();
				V5Log.i(TAG, "status====>" + bundle.getString("ret"));
				// A missing "ret" and any value other than "0" both show the failure toast.
				if(bundle.getString("ret") != null && bundle.getString("ret").equals("0")){
					Toast.makeText(getApplicationContext(),"成功分享至新浪微博",Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(),"分享至新浪微博失败",Toast.LENGTH_SHORT).show();
				}
			}
		};
		
	}
