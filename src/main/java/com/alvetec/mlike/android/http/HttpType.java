/*
 * Method names that HttpClient matches case-insensitively to choose accessGet or accessPost.
 */
package com.alvetec.mlike.android.http;

public class HttpType {

	public final static String HTTP_TYPE_GET="GET";
	public final static String HTTP_TYPE_POST="POST";
}
