/*
 * Uploads a video file with its own multipart POST; toJson and getParams return "" and null and
 * take no part. postStream sends the session value, name, place and file, waits for the reply, and
 * parses its body as JSON. It leaves the outcome in mResult and mResponseMessage for
 * getToJsonResult. Any exception sets mResult to "Error", and the HTTP client is shut down either
 * way.
 */
package com.solrofen.plbv5.entity;

import android.util.Log;

import com.solrofen.plbv5.utility.V5Log;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadVideoInfo implements Info{

	//上传请求
	public String mResName;
	
	public String mPlace;
	
	public String mFilePath;
	
	public String mTagName;
	
	public String mResRange = "1";

	//上传响应
	public String mResUuid;
	
	public String mResponseMessage;
	
	/**
	 * Starts empty. A completed postStream sets it to the reply's "status" or to "Error", so ""
	 * means postStream has not run to completion.
	 */
	private String mResult = "";
	
	
	public String toJson() {
		return "";
	}

	public void fromJson(JSONObject json) {

	}

	public void postStream() {
    	DefaultHttpClient httpclient = new DefaultHttpClient();  		        
        try
        {  
          
            // This one empty body is reused for resBody, longitude and latitude, so those parts
            // are always sent, and always blank.
            StringBody _nullStringBody = new StringBody("");  
            StringBody _sid = new StringBody(PersonalInfo.mSid); 
            StringBody resNameStringBody = new StringBody(mResName, Charset.forName("UTF-8")); 
            StringBody _placeStringBody = new StringBody(mPlace, Charset.forName("UTF-8"));  
            
            Log.i("UploadVideoInfo", "mFilePath:" + mFilePath);
            
            String tempUrl = "http://www.media-share.example:8080/api/res?_ticket=";
            tempUrl += PersonalInfo.mSid;
            HttpPost httppost = new HttpPost(tempUrl);
            // A null mFilePath makes new File throw, which falls into the catch and sets mResult
            // to "Error".
            FileBody bin = new FileBody(new File(mFilePath));  
            
            MultipartEntity reqEntity = new MultipartEntity();  
            reqEntity.addPart("sid", _sid);   
            reqEntity.addPart("resName", resNameStringBody);
            reqEntity.addPart("resBody", _nullStringBody); 
            reqEntity.addPart("file", bin);             
            reqEntity.addPart("place", _placeStringBody);    
            reqEntity.addPart("longitude", _nullStringBody);    
            reqEntity.addPart("latitude", _nullStringBody);   
            
            httppost.setEntity(reqEntity);  
 
            HttpResponse response = httpclient.execute(httppost);
            
            JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
            V5Log.i("Tag", "jsonObject.isNull(\"status\")" + json.isNull("status"));
            // A reply without "status" counts as failure: mResult becomes "Error" and only "msg"
            // is kept. If "msg" is missing too, the catch sets "Error" and mResponseMessage stays
            // unchanged.
            if(!json.isNull("status"))
            {
            	mResult = json.getString("status");
            	mResponseMessage = json.getString("msg");
            }else {
            	V5Log.i("Tag", "jsonObject.isNull(\"status\")" + json.isNull("status"));
            	mResult = "Error";
            	mResponseMessage = json.getString("msg");
            }
        } 
        catch(Exception e)
        {   
        	Log.e("debug", "Exception is " + e.getMessage());
        	mResult = "Error";
        } 
        finally
        {
        	// Runs after success and failure alike, releasing this call's client. Each upload
        	// creates a new one.
        	httpclient.getConnectionManager().shutdown();
        }
       
	}

	public void fromJson(JSONArray json) {
		
	}

	public String getToJsonResult() {
		return mResult;
	}


	public void fromJson(JSONObject json, String flag) {
		
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getParams() {
		return null;
	}

}
