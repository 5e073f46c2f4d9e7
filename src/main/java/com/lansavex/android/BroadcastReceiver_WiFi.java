/*
 * Watches system connectivity broadcasts and turns them into this app's own broadcasts. onReceive
 * sends a no-internet broadcast each time internet goes from connected to not connected. For Wi-Fi
 * broadcasts only, it then calls SampleWiFiState. That method reads the current Wi-Fi SSID and IP,
 * logs them, and sends an IP-changed broadcast when they differ from its cache. Both the cache and
 * the last internet state are static, so every receiver instance in the process shares them.
 */
package com.lansavex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lansavex.android.utils.Utils;

public class BroadcastReceiver_WiFi extends BroadcastReceiver {
    /**
     * Last seen SSID and dotted IP. Both are null before the first connected sample and after any
     * disconnected sample, which makes the next connected sample count as a change.
     */
    private static String mWifiName, mWifiIP;

    /**
     * Starts true, so the first broadcast that finds no internet sends the no-internet event.
     */
    private static boolean mLastConnectionState = true;

    @Override
   	public void onReceive(Context context, Intent intent)
   	{
        boolean newConnectionState = Utils.IsInternetConnected(context);
        // Fires only on the connected to not-connected edge, so repeated broadcasts while offline
        // send nothing more.
        if (!newConnectionState && mLastConnectionState)
        {
            // no internet
            SendNoInternetEvent(context);
        }
        mLastConnectionState = newConnectionState;

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Non-Wi-Fi network broadcasts stop after the internet check.
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) { // not wifi state
            return;
        }
        // mLastConnectionState already holds the new state here, so notifications are requested
        // only while there is internet.
        SampleWiFiState(context, mLastConnectionState);
    }

    public static boolean SampleWiFiState(Context context, boolean sendNotification)
    {
        boolean res = true;
        ConnectivityManager myConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo myNetworkInfo = myConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();
        if (myNetworkInfo.isConnected()) {
            String stateConnected = "Connected: IP=";
            int ipAddress = myWifiInfo.getIpAddress();
            // treat the address as unsigned so octets >= 128 don't turn negative
            int ip1 = ipAddress >>> 24;
            int r1 = ipAddress & 0xFFFFFF;
            int ip2 = r1/65536;
            int r2 = r1%65536;
            int ip3 = r2/256;
            int ip4 = r2%256;

            String ssid = myWifiInfo.getSSID();
            String ip = String.valueOf(ip4) + "." + String.valueOf(ip3) + "." + String.valueOf(ip2) + "." + String.valueOf(ip1);
            if (sendNotification) {
            	// Notifies when there is no cached value yet, or when the SSID or IP differs from
            	// the cache, compared case-insensitively.
            	if ((mWifiName==null || mWifiIP==null) || !ssid.equalsIgnoreCase(mWifiName) || !ip.equalsIgnoreCase(mWifiIP)) {
            		SendNewWiFiStateNotification(context);
            	}
            }
            // The cache is updated even when sendNotification is false, so the next comparison is
            // against the latest sample.
            mWifiName = ssid;
            mWifiIP = ip;
            String s = stateConnected + ip + ", Name=" + myWifiInfo.getSSID() + ", Sig=" + String.valueOf(myWifiInfo.getRssi());
            DLog.MyLogV("### WiFi: " + s + " ###");
        } else { //wifi disconnected
            String s = "Disconnected";
            mWifiName = null;
            mWifiIP = null;
            // The return value is true only while Wi-Fi reports connected.
            res = false;
            DLog.MyLogV("### WiFi: " + s + " ###");
            // Unlike the connected branch, a disconnect notifies on every call with
            // sendNotification true, even if the previous sample was also disconnected.
            if (sendNotification) {
            	SendNewWiFiStateNotification(context);
            }
        }
        return res;
    }

    /**
     * Public so other code can raise the same no-internet broadcast that onReceive sends.
     */
    public static void SendNoInternetEvent(Context context)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("com.memo.android.memo.NoInternet");
        context.sendBroadcast(mIntent);
    }

    private static void SendNewWiFiStateNotification(Context context)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("com.memo.android.memo.IPChanged");
        mIntent.putExtra("reason", "WiFi changed");
        context.sendBroadcast(mIntent);
    }
}
