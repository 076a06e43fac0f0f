/*
 * Checks how FreeFlowUtilBase reads the active network and chooses an HTTP proxy, under
 * Robolectric. Fake networks are installed through the shadow ConnectivityManager. Each proxy host
 * points at its own loopback address, so a local ServerSocket shows which proxy a connection used
 * and what it sent. The static fields set here are shared by every test.
 */
package com.ximalaya.ting.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class FreeFlowUtilBaseTest {

	@Before
	public void setUp() {
		FreeFlowUtilBase.mContext = RuntimeEnvironment.getApplication();
		FreeFlowUtilBase.NET_PROXY_HOST = "127.0.0.1";
		FreeFlowUtilBase.WAP_PROXY_HOST = "127.0.0.2";
	}

	/**
	 * A negative type leaves the manager with no active network.
	 */
	private void network(int type, boolean available, String extraInfo) {
		NetworkInfo info = null;
		if (type >= 0) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
					available, NetworkInfo.State.CONNECTED);
			info.setExtraInfo(extraInfo);
		}
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(info);
	}

	@Test
	public void netTypeFollowsTheActiveNetwork() {
		// Only an available mobile network counts: unavailable mobile, Wi-Fi and ethernet all give
		// TYPE_OTHER whatever the extra info says.
		network(ConnectivityManager.TYPE_WIFI, true, null);
		assertEquals(FreeFlowUtilBase.TYPE_OTHER, FreeFlowUtilBase.getNetType());
		network(-1, false, null);
		assertEquals(FreeFlowUtilBase.TYPE_OTHER, FreeFlowUtilBase.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, false, "cmnet");
		assertEquals(FreeFlowUtilBase.TYPE_OTHER, FreeFlowUtilBase.getNetType());
		network(ConnectivityManager.TYPE_ETHERNET, true, "cmnet");
		assertEquals(FreeFlowUtilBase.TYPE_OTHER, FreeFlowUtilBase.getNetType());
		// Extra info of cmnet selects TYPE_NET, while cmwap and a missing extra info both select
		// TYPE_WAP.
		network(ConnectivityManager.TYPE_MOBILE, true, "cmnet");
		assertEquals(FreeFlowUtilBase.TYPE_NET, FreeFlowUtilBase.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, true, "cmwap");
		assertEquals(FreeFlowUtilBase.TYPE_WAP, FreeFlowUtilBase.getNetType());
		network(ConnectivityManager.TYPE_MOBILE, true, null);
		assertEquals(FreeFlowUtilBase.TYPE_WAP, FreeFlowUtilBase.getNetType());
	}

	/** Sends a request through the proxy and gives what reached host:8080. */
	private String proxied(String extraInfo, String host) throws Exception {
		network(ConnectivityManager.TYPE_MOBILE, true, extraInfo);
		// Listening only on host:8080 with a 5 s accept timeout means a request to any other proxy
		// address or port fails by timeout instead of hanging.
		try (ServerSocket server = new ServerSocket(8080, 1, InetAddress.getByName(host))) {
			server.setSoTimeout(5000);
			HttpURLConnection connection = FreeFlowUtilBase
					.getHttpURLConnection(new URL("http://example.test/a"));
			// The fake proxy never replies, so this read timeout is what ends the client thread's
			// call.
			connection.setReadTimeout(1000);
			// getResponseCode blocks until an answer arrives, so it runs on its own thread while
			// this one accepts.
			Thread client = new Thread(() -> {
				try {
					connection.getResponseCode();
				} catch (Exception e) {
					// the proxy here answers nothing
				}
			});
			client.start();
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String request = in.readLine();
				// Headers end at the first empty line; only Authorization is kept, so other
				// headers can't change the compared string.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					if (line.startsWith("Authorization:")) {
						request += "\n" + line;
					}
				}
				return request;
			} finally {
				// The accepted socket is already closed by this point, so the client's read fails
				// quickly and join returns.
				client.join();
			}
		}
	}

	@Test
	public void connectionGoesThroughTheProxyOfTheNetwork() throws Exception {
		FreeFlowUtilBase.isNeedFreeFlowProxy = false;
		assertFalse(FreeFlowUtilBase.getHttpURLConnection(new URL("http://example.test/a")).usingProxy());

		FreeFlowUtilBase.isNeedFreeFlowProxy = true;
		try {
			// Basic auth over APPKEY:KEY, encoded with NO_WRAP so that no newline is appended.
			String auth = "Authorization: Basic " + Base64.encodeToString(
					(FreeFlowUtilBase.APPKEY + ":" + FreeFlowUtilBase.KEY).getBytes(), Base64.NO_WRAP);
			assertEquals("GET http://example.test/a HTTP/1.1\n" + auth, proxied("cmnet", "127.0.0.1"));
			assertEquals("GET http://example.test/a HTTP/1.1\n" + auth, proxied("cmwap", "127.0.0.2"));
		} finally {
			// Restores the static flag so that later tests build direct connections.
			FreeFlowUtilBase.isNeedFreeFlowProxy = false;
		}
	}
}
