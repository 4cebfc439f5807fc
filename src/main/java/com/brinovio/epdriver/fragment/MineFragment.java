/*
 * Settings screen that keeps the display on while it is shown and shows the app version. The
 * follow-system language options appear only while the language checkbox is ticked. The
 * firmware-upgrade and contact entries each open one of two dialogs built by the host activity.
 * The dialogs are created each time the view is built, and each click shows one and hides the
 * other, so at most one is on screen.
 */
package com.brinovio.epdriver.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicFragment;
import com.brinovio.epdriver.util.AppHelper;

public class MineFragment extends BasicFragment {

    private Dialog mMyDialog1,mMyDialog2;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The keep-screen-on flag is set on the host activity's window, so it stays in effect
        // after this fragment goes away; nothing here clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_mine);
        // Both dialogs come from the host activity's createMyDialog helper, each with its own
        // message and icon, and are built before any click can use them.
        mMyDialog1=getFragmentActivity().createMyDialog(true,R.string.not_support_current,R.drawable.icon_error);
        mMyDialog2=getFragmentActivity().createMyDialog(true,R.string.contast_number,R.drawable.contast_us);
        ((CheckBox) findViewById(R.id.cb_language_settings)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The option row and its divider line are shown or hidden together with the
                // checkbox state.
                findViewById(R.id.cb_language_with_system).setVisibility(isChecked?View.VISIBLE:View.GONE);
                findViewById(R.id.cb_language_with_system_line).setVisibility(isChecked?View.VISIBLE:View.GONE);
            }
        });
        ((TextView)findViewById(R.id.tv_version)).setText(AppHelper.getAppVersion());
        findViewById(R.id.tv_firmware_upgrade).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Showing one dialog while hiding the other keeps both from being open at once
                // when the user taps between entries.
                mMyDialog1.show();
                mMyDialog2.hide();
            }
        });
        findViewById(R.id.tv_contast_us).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mMyDialog1.hide();
                mMyDialog2.show();
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
