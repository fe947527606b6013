/*
 * Wraps HttpAccesser in a small synchronous client: get or post records the listener and method,
 * runs up to mRepeatCount attempts on the calling thread, and reports the last result through
 * HttpListener before returning. Each call overwrites the shared listener and type fields, so an
 * instance serves one request at a time.
 */
package com.alvetec.mlike.android.http;

import java.util.Vector;

public class HttpClient {
	/**
	 * Number of attempts; it must be at least 1, or info stays null when the callback line reads
	 * it.
	 */
	private int mRepeatCount=1;
	private String mUrl;
	private String mType;
	private String mData;
	/**
	 * In milliseconds and passed straight to HttpURLConnection, so 6000 is six seconds.
	 */
	private int mConnectTimeOut=6000;
	private int mReadTimeOut=6000;
	private HttpListener mHttpListener=null;
	
	public final static int FLAG_SUCCESS=10001;
	public final static int FLAG_FAILED=10002;
	public final static int ERRORCODE_TIMEOUT=20001;
	public final static int ERRORCODE_ELSE=20002;
	
	public interface HttpListener{
		public void success(int flag,String responseStr);
		public void failed(int errorCode);
	}
	
	public void get(String url,Vector<KeyValue> keyValues,HttpListener httpListener)
	{
		setHttpListener(httpListener);
		mType=HttpType.HTTP_TYPE_GET;
		String data=getGETData(keyValues);
		dealAccess(url,data);
	}
	
	public void post(String url,String data,HttpListener httpListener)
	{
		setHttpListener(httpListener);
		mType=HttpType.HTTP_TYPE_POST;
		dealAccess(url,data);
	}
	
	private void dealAccess(String url,String data){
		setUrl(url);
		setData(data);
		accessServer(url,data);
	}
	
	private void accessServer(String url,String data)
	{
		HttpAccesser.HttpAccessInfo info=null;
		// Stops at the first success. With 3 attempts where the second succeeds, the listener gets
		// that body; if all fail, it gets the last attempt's error code.
		for(int i=0;i<mRepeatCount;i++)
		{
			HttpAccesser accesser=new HttpAccesser();
			info=null;
			if(mType.equalsIgnoreCase(HttpType.HTTP_TYPE_GET))
			{
				info =accesser.accessGet(url, data,mConnectTimeOut,mReadTimeOut);
			}else if(mType.equalsIgnoreCase(HttpType.HTTP_TYPE_POST)){
				info =accesser.accessPost(url, data,mConnectTimeOut,mReadTimeOut);
			}
			if(info.flag==FLAG_SUCCESS)
			{	
				System.out.println("访问网络成功");
				break;
			}else if(info.flag==FLAG_FAILED)
			{
				System.out.println("访问网络失败");
			}
		}
		callbackByBranch(info.flag,info.errorcode,info.responseStr);
	}
	
	public void callbackByBranch(int flag,int errorcode,String responsestr)
	{
		// Without a listener the result is dropped silently.
		if(mHttpListener==null)
			return;
		switch(flag)
		{
		case FLAG_SUCCESS:
			mHttpListener.success(flag,responsestr);
			break;
		case FLAG_FAILED:
			mHttpListener.failed(errorcode);
			break;
		}
	}
	
	/**
	 * Joins pairs as key=value with '&', so pairs (a,1) and (b,2) give "a=1&b=2", with no URL
	 * encoding; null or empty input gives "", and accessGet then uses the URL unchanged.
	 */
	private String getGETData(Vector<KeyValue> keyValues)
	{
		if(keyValues ==null)
			return "";
		StringBuffer buffer=new StringBuffer();
		if(keyValues.size()==0)
			return "";
		for(int i=0;i<keyValues.size();i++){
			if(i!=0){
				buffer.append("&");
			}
			KeyValue keyValue=keyValues.get(i);
			buffer.append(keyValue.getKey());
			buffer.append("=");
			buffer.append(keyValue.getValue());	
		}
		return buffer.toString();
	}
	
	public void setUrl(String url){
		mUrl=url;
	}
	
	public void setData(String data){
		mData = data;
	}
	
	public void setHttpListener(HttpListener httpListener){
		mHttpListener = httpListener;
	}
	
	public void setRepeatCount(int repeatCount){
		mRepeatCount=repeatCount;
	}
	
	public void setConnectTimeOut(int timeout){
		mConnectTimeOut=timeout;
	}
	
	public void setReadTimeOut(int timeout){
		mReadTimeOut=timeout;
	}
}
