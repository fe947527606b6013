/*
 * Performs one blocking HTTP GET or POST with HttpURLConnection and folds the outcome into an
 * HttpAccessInfo instead of throwing. Each method reads the whole response body as text, marks
 * success or failure with HttpClient's flag and error-code constants, and closes the reader chain
 * in finally. HttpClient creates one instance per attempt and picks the method by request type.
 */
package com.alvetec.mlike.android.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpAccesser {

	
	public HttpAccessInfo accessGet(String urlStr,String data,int connectTimeOut,int readTimeOut){
		HttpAccessInfo info=new HttpAccessInfo();
		InputStream in=null;
		InputStreamReader reader=null;
		BufferedReader bufReader=null;
		try {
			URL url;
			// Empty data leaves the URL unchanged; otherwise data becomes the query string, so
			// urlStr "X" with data "a=1" gives "X?a=1". Null data throws here and is reported as
			// ERRORCODE_ELSE.
			if(data.equals("")){
				url=new URL(urlStr);
			}else{
				url = new URL(urlStr+"?"+data);
			}
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();  
	        conn.setDoOutput(false);  
	        conn.setDoInput(true); 
	        // Both timeouts are in milliseconds; a timeout on connect or read lands in the
	        // SocketTimeoutException branch.
	        conn.setConnectTimeout(connectTimeOut);
	        conn.setReadTimeout(readTimeOut);
	        conn.setRequestMethod("GET");
	        conn.connect();
	        
	        // Error statuses (400 and above) make getInputStream throw, so they are reported as
	        // ERRORCODE_ELSE with a null body.
	        in=conn.getInputStream();
            reader=new InputStreamReader(in);
            bufReader=new BufferedReader(reader);
            
            StringBuffer buffer=new StringBuffer();
            String content=null;
            // readLine drops line terminators, so a body with several lines comes back joined with
            // no separators.
            while((content=bufReader.readLine()) != null){
                buffer.append(content);
            }
            info.flag=HttpClient.FLAG_SUCCESS;
            info.responseStr=buffer.toString();
		} catch (SocketTimeoutException e) {
			info.flag=HttpClient.FLAG_FAILED;
			info.errorcode=HttpClient.ERRORCODE_TIMEOUT;
			info.responseStr=null;
			e.printStackTrace();
		}catch (Exception e){
			info.flag=HttpClient.FLAG_FAILED;
			info.errorcode=HttpClient.ERRORCODE_ELSE;
			info.responseStr=null;
			e.printStackTrace();
		} 
		finally
		{
			// Closed from the outermost wrapper inward; each close has its own guard, so a failure
			// in one still lets the others run.
			if(bufReader!=null){
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return info;
	}
	
	public HttpAccessInfo accessPost(String urlStr,String data,int connectTimeOut,int readTimeOut){
		HttpAccessInfo info=new HttpAccessInfo();
		InputStream in=null;
		InputStreamReader reader=null;
		BufferedReader bufReader=null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();  
	        // Enables the request body, which is written after connect() and closed before the
	        // response is read.
	        conn.setDoOutput(true);  
	        conn.setDoInput(true);
	        conn.setConnectTimeout(connectTimeOut);
	        conn.setReadTimeout(readTimeOut);
	        conn.setRequestMethod("POST");
	        conn.connect();

	        
	        OutputStream out=conn.getOutputStream();
	        // The body bytes use the platform default charset, as does the reader for the
	        // response.
	        out.write(data.getBytes());
	        out.close();
	        
	        in=conn.getInputStream();
            reader=new InputStreamReader(in);
            bufReader=new BufferedReader(reader);
            
            StringBuffer buffer=new StringBuffer();
            String content=null;
            while((content=bufReader.readLine()) != null){
                buffer.append(content);
            }
            info.flag=HttpClient.FLAG_SUCCESS;
            info.responseStr=buffer.toString();
		} catch (SocketTimeoutException e) {
			info.flag=HttpClient.FLAG_FAILED;
			info.errorcode=HttpClient.ERRORCODE_TIMEOUT;
			info.responseStr=null;
			e.printStackTrace();
		}catch (Exception e){
			info.flag=HttpClient.FLAG_FAILED;
			info.errorcode=HttpClient.ERRORCODE_ELSE;
			info.responseStr=null;
			e.printStackTrace();
		} 
		finally
		{
			if(bufReader!=null){
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return info;
	}
	
	/**
	 * flag is FLAG_SUCCESS or FLAG_FAILED after either access method, errorcode is set only on
	 * failure (0 otherwise), and responseStr is null on failure.
	 */
	public static class HttpAccessInfo{
		public int flag=0;
		public int errorcode=0;
		public String responseStr=null;
	}
}
