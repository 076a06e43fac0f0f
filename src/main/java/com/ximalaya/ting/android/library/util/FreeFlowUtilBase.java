/*
 * Opens HTTP connections that, while the shared isNeedFreeFlowProxy flag is set, go through an
 * HTTP proxy on port 8080 and carry Basic authorization built from APPKEY and KEY. The proxy host
 * depends on the mobile network type, which getNetType reads through mContext. mContext must
 * therefore be set before getNetType runs, which happens on any call to it and on every proxied
 * connection. With the flag off, a plain direct connection is opened.
 */
package com.ximalaya.ting.android.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class FreeFlowUtilBase 
{
	public static Context mContext;
    public static String NET_PROXY_HOST = "203.0.113.10";
    public static String WAP_PROXY_HOST = "10.123.254.46";
    
    public static String APPKEY = "YOUR_APP_KEY";
    public static String KEY="YOUR_KEY";
    
    public final static int TYPE_OTHER = 0;
    public final static int TYPE_WAP = 1;
    public final static int TYPE_NET = 2;

    /**
     * Volatile, so a change made on one thread is seen by the next getHttpURLConnection call on
     * any other thread.
     */
    public static volatile boolean isNeedFreeFlowProxy = false;
    
	/**
	 * Returns TYPE_OTHER when there is no active network, when it is unavailable, on Wi-Fi, and
	 * for any type other than mobile. On mobile, an extra-info string containing "net" gives
	 * TYPE_NET; anything else, including null, gives TYPE_WAP.
	 */
	public static int getNetType() 
	{

		ConnectivityManager con = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = con.getActiveNetworkInfo();
		if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) 
		{
			return TYPE_OTHER;
		}

		int type = activeNetworkInfo.getType();
		if (type == ConnectivityManager.TYPE_WIFI) 
		{
			return TYPE_OTHER;
		} 
		else if (type == ConnectivityManager.TYPE_MOBILE) 
		{
			String extraInfo = activeNetworkInfo.getExtraInfo();
			if (extraInfo != null && extraInfo.contains("net"))
				return TYPE_NET;
			else
				return TYPE_WAP;
		}

		return TYPE_OTHER;
	}
	
	 public static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
	        HttpURLConnection urlConnection;
	        if (isNeedFreeFlowProxy) {

	            // Only TYPE_NET selects NET_PROXY_HOST; both TYPE_WAP and TYPE_OTHER fall back to
	            // WAP_PROXY_HOST.
	            String sProxy = getNetType() == TYPE_NET ? NET_PROXY_HOST : WAP_PROXY_HOST;

	            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(sProxy, 8080));
	            urlConnection = (HttpURLConnection) url.openConnection(proxy);

	            //设置代理信息。
	            String sKey = APPKEY + ":" + KEY;
	            // NO_WRAP keeps the encoded credentials on a single line, as a header value needs.
	            // getBytes() uses the platform default charset.
	            String sEncode = Base64.encodeToString(sKey.getBytes(), Base64.NO_WRAP);
	            urlConnection.setRequestProperty("Authorization", "Basic " + sEncode);
	        } else {
	            urlConnection = (HttpURLConnection) url.openConnection();
	        }
	        return urlConnection;
	    }

	
}
