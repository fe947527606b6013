/*
 * Maps the active network that ConnectivityManager reports to a small integer code.
 */
package com.alvetec.mlike.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/** 0: no connection, 1: Wi-Fi, 2: any other connection */
	public static int getCurrentNetworkType(Context context){
		ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=manager.getActiveNetworkInfo();
		// Having no active network (null) and having one that is not yet connected both count as
		// no connection.
		if(info==null || !info.isConnected()){
			return 0;
		}
		if(info.getType()==ConnectivityManager.TYPE_WIFI){
			return 1;
		}
		return 2;
	}
}
