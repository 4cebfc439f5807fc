/*
 * Opens the live stream only when the agreement checkbox is ticked and the phone is on the
 * device's Wi-Fi, which it detects from the connected SSID alone. While the fragment is resumed, a
 * network callback repaints the connect button whenever a Wi-Fi network appears or drops. onPause
 * unregisters that same callback. When the phone is not connected, a dialog built once offers to
 * open the system Wi-Fi settings. When it is connected, the RTSP stream opens at the stored IP,
 * and the agreement and privacy pages open in UserAgreementActivity.
 */
package com.brinovio.epdriver.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.activity.PlayRealTimeActivity;
import com.brinovio.epdriver.activity.UserAgreementActivity;
import com.brinovio.epdriver.basic.BasicFragment;
import com.brinovio.epdriver.basic.MyApplication;
import com.brinovio.epdriver.util.MyWifiManager;
import com.brinovio.epdriver.util.SPHelper;

public class DeviceFragment extends BasicFragment {

    private static final String TAG = "DeviceFragment";
    private Button btnGoto;
    private Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_device);
        // The dialog is built only once per fragment instance and reused if the view is recreated.
        // Its spinner is hidden and its button row shown, so it works as a confirm prompt rather
        // than a loading view.
        if (null == mDialog) {
            mDialog = new Dialog(getFragmentActivity(), R.style.Dialog);
            mDialog.setContentView(LayoutInflater.from(getFragmentActivity()).inflate(R.layout.dialog_loading_custom, null));
            mDialog.setCancelable(true);
            TextView tvLoading = (TextView) mDialog.findViewById(R.id.tv_loading);
            ProgressBar pbLoading = (ProgressBar) mDialog.findViewById(R.id.pb_loading);
            ImageView ivDelete = (ImageView) mDialog.findViewById(R.id.iv_delete);
            LinearLayout llBtns = (LinearLayout) mDialog.findViewById(R.id.ll_btns);
            Button btnCancel = (Button) mDialog.findViewById(R.id.btn_cancel);
            Button btnConfirm = (Button) mDialog.findViewById(R.id.btn_confirm);
            tvLoading.setText(R.string.goto_wifi_setting);
            // Hides the message view when the resource text is empty.
            tvLoading.setVisibility(tvLoading.length() > 0 ? View.VISIBLE : View.GONE);
            pbLoading.setVisibility(View.GONE);
            llBtns.setVisibility(View.VISIBLE);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.cancel();
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.cancel();
                }
            });
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system Wi-Fi settings so the user can join the device network,
                    // then dismisses the prompt.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    mDialog.cancel();
                }
            });
        }

        btnGoto = (Button) findViewById(R.id.btn_goto);
        btnGoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing else happens until the agreement checkbox is ticked; until then a short
                // toast asks the user to accept the agreement and privacy policy.
                if(!((CheckBox)DeviceFragment.this.findViewById(R.id.iv_agreement_check)).isChecked()){
                    Toast.makeText(getFragmentActivity(),"请先阅读并同意用户协议和隐私政策",Toast.LENGTH_SHORT).show();
                }else{
                    // Refreshes the button background from the current SSID first, so the button's
                    // look matches the branch taken just below.
                    updateStatus();
                    if (!isConnected()) {
                        mDialog.show();
                    } else {
                        // The stream address uses the "ip" preference, with a built-in fallback
                        // when it is unset, plus a fixed port and path.
                        PlayRealTimeActivity.start(getFragmentActivity(), "rtsp://" + SPHelper.getStringValue2("ip", "192.168.100.1") + ":554/stream_audio/h264");
                    }
                }
            }
        });

        findViewById(R.id.iv_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAgreementActivity.start(getFragmentActivity(),"用户协议","file:///android_asset/privacy_agreement.html");
            }
        });
        findViewById(R.id.iv_agreement2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserAgreementActivity.start(getFragmentActivity(),"隐私政策","https://www.vendor.example/yinsizhengce");
            }
        });

        return mRootView;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the callback is never
        // left registered while the fragment is paused.
        stopListenWifiNetwork();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startListenWifiNetwork();
        // Sets the button state right away, because the network callback only reports changes that
        // come later.
        updateStatus();
    }

    @Override
    public void onDestroy() {
        // mDialog is created in onCreateView, and cancelling it here keeps it from staying on
        // screen after the fragment is gone.
        mDialog.cancel();
        super.onDestroy();
    }

    /**
     * Picks the connected or unconnected button background from the same SSID test that gates the
     * stream.
     */
    private void updateStatus() {
        btnGoto.setBackgroundResource(isConnected() ? R.drawable.connect_btn : R.drawable.unconnect_btn);
    }

    /**
     * 判断车载局域网是否已经连接
     */
    public boolean isConnected() {
        // The SSID is trimmed and upper-cased before the prefix checks, so they ignore case and
        // surrounding spaces. For example, " wf01_abc" becomes "WF01_ABC" and counts as connected,
        // while an empty SSID never does.
        String ssid = MyWifiManager.getConnectWifiSsid(getFragmentActivity()).trim().toUpperCase();
        return !TextUtils.isEmpty(ssid) && !(ssid.contains("unknown")) && (ssid.startsWith("WF01") || ssid.startsWith("XWMT"));
    }

    /**
     * Both callbacks run the SSID test again rather than looking at the Network object they
     * receive, so any Wi-Fi change repaints the button. They come on a connectivity thread, so the
     * repaint is posted to the button's UI thread.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            Log.e(TAG, "networkCallback:onAvailable(): network" + network);
            btnGoto.post(updateStatusTask);
        }

        @Override
        public void onLost(Network network) {
            Log.e(TAG, "networkCallback:onLost(): network");
            btnGoto.post(updateStatusTask);
        }
    };

    private final Runnable updateStatusTask = new Runnable() {
        @Override
        public void run() {
            updateStatus();
        }
    };


    /**
     * Asks for any network with Wi-Fi transport through the application context. Any exception
     * from the request is swallowed, so onResume still finishes and only the live updates are
     * lost.
     */
    private void startListenWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();
        try {
            connectivityManager.requestNetwork(request, networkCallback);
        } catch (Exception e) {
        }
    }


    /**
     * Unregisters the same callback instance. Exceptions, such as the callback never having been
     * registered, are ignored.
     */
    private void stopListenWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
        }
    }

}
