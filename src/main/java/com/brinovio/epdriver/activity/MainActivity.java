/*
 * Hosts three tab fragments in one screen, asks for the runtime permissions listed in locationPer
 * when any is missing, and exits the app on two back presses in a row. onCreate builds the
 * fragment list and hands it to FragmentTabAdapter, then runs the permission check; onKeyDown
 * keeps the back-press state in firstBack.
 */
package com.brinovio.epdriver.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicFragmentActivity;
import com.brinovio.epdriver.fragment.AlbumFragment;
import com.brinovio.epdriver.fragment.DeviceFragment;
import com.brinovio.epdriver.fragment.FragmentTabAdapter;
import com.brinovio.epdriver.fragment.MineFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BasicFragmentActivity {

    /**
     * Checked one by one in requestPermissions; if any is missing, the whole array is requested at
     * once.
     */
    private String[] locationPer = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,

            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,

            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,

            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,

            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK,

    };

    /**
     * Added in onCreate and passed in this order to FragmentTabAdapter, along with the content
     * frame id and the tab group id.
     */
    public List<Fragment> mFragments = new ArrayList<>();
    /**
     * Set by the first back press; any other key press clears it.
     */
    private boolean firstBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFragments.add(new DeviceFragment());
        mFragments.add(new AlbumFragment());
        mFragments.add(new MineFragment());

        new FragmentTabAdapter(this, mFragments, R.id.fl_content, R.id.rg_tabs);

        requestPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops at the first permission not granted and returns false after requesting. onCreate
     * ignores the returned value.
     */
    private boolean requestPermissions() {
        boolean isPermission = true;
        for (int i = 0; i < locationPer.length; i++) {
            if (ContextCompat.checkSelfPermission(this, locationPer[i]) !=
                    PackageManager.PERMISSION_GRANTED) {
                isPermission = false;
                break;
            }
        }

        if (!isPermission) {
            ActivityCompat.requestPermissions(this, locationPer, 9527);
        }
        return isPermission;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press shows a toast and consumes the event. A second back press with no
        // other key between ends the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!firstBack) {
                firstBack = true;
                Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        firstBack = false;
        return super.onKeyDown(keyCode, event);
    }
}
