/*
 * A string pair fixed by the constructor and only read back after that, with no checks on null.
 */
package com.alvetec.mlike.android.http;

public class KeyValue {
	private String mKey;
	private String mValue;
	
	public KeyValue(String key,String value){
		mKey=key;
		mValue=value;
	}
	
	public String getKey(){
		return mKey;
	}
	
	public String getValue(){
		return mValue;
	}
}
