/*
 * Live-view screen built on the shared playback activity that shows Wi-Fi signal strength and
 * watches the Wi-Fi link. The signal icon is drawn in onCreate and redrawn on every RSSI-change
 * broadcast. The receiver and a Wi-Fi network callback are registered in onResume and removed in
 * onPause, so they are active only while the screen is in front. When a Wi-Fi network is lost and
 * the current SSID no longer has a recognised prefix, the connection status is set to Connecting.
 */
package com.brinovio.epdriver.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.util.MyWifiManager;

public class PlayRealTimeActivity extends PlayBaseActivity {
	private static final String TAG="PlayRealTimeActivity";
	public static void start(Context context, String url) {
		PlayBaseActivity.start(context, PlayRealTimeActivity.class, url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWifiSignal();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		startListenWifiNetwork();
	}
	@Override
	public void onPause() {
		unregisterReceiver(rssiReceiver);
		stopListenWifiNetwork();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void showWifiSignal(){
		int strength = MyWifiManager.calculateSignalLevel(this);

		int res = R.drawable.wifi4;
		// Levels 0 to 3 map to the four icons: level 2 gives wifi3. Any other value keeps the
		// wifi4 default.
		if(strength == 0 ){
			res = R.drawable.wifi1;
		}else if(strength ==1){
			res = R.drawable.wifi2;
		}else if(strength ==2){
			res = R.drawable.wifi3;
		}else if(strength ==3){
			res = R.drawable.wifi4;
		}
		wifiSignal.setBackgroundResource(res);

		Log.e(TAG, "showWifiSignal:" + strength);
	}

	public boolean isConnected(){
		String ssid =  MyWifiManager.getConnectWifiSsid(this).trim().toUpperCase();
		// The SSID is trimmed and upper-cased before the checks, so "wf01abc" is accepted as
		// starting with "WF01".
		return !TextUtils.isEmpty(ssid) && !ssid.contains("unknown")&&(ssid.startsWith("WF01") || ssid.startsWith("XWMT"));
	}

	ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			Log.e(TAG, "onAvailable(): network " + network);
		}

		@Override
		public void onLost(Network network) {
			Log.e(TAG, "onLost(): network ");
			// Lost-network callbacks come from ConnectivityManager rather than the UI thread, so
			// the status change is posted to the UI thread.
			if(!isConnected()){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeConnectStatus(ConnStatus.Connecting);
					}
				});
			}
		}

	};
	
	private void startListenWifiNetwork() {
		ConnectivityManager connectivityManager =  (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
		// Requests a Wi-Fi transport network with networkCallback. stopListenWifiNetwork
		// unregisters the same callback instance.
		connectivityManager.requestNetwork(new NetworkRequest
				.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),networkCallback);
	}

	private void stopListenWifiNetwork() {
		ConnectivityManager connectivityManager =  (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
		connectivityManager.unregisterNetworkCallback(networkCallback);
	}
	
	public BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each RSSI broadcast reads the signal level again and redraws the icon on the UI
			// thread.
			PlayRealTimeActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showWifiSignal();
				}
			});
		}
    };
}
