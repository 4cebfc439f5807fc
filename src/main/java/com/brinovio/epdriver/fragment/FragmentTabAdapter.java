/*
 * Switches the visible fragment when the radio selection changes. The constructor registers itself
 * on the RadioGroup and shows the first fragment. onCheckedChanged turns the checked button into
 * its child index, and showTab adds or shows that fragment and hides the rest in one transaction.
 * Fragments are hidden rather than removed, so each keeps its view and state after its first
 * showing. The i-th child of the group must match the i-th fragment in the list.
 */
package com.brinovio.epdriver.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Shows the fragment whose radio button is checked in the content frame. A fragment is added the
 * first time its tab is picked and hidden, not removed, when another tab is picked.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
    private FragmentActivity activity;
    private List<Fragment> fragments;
    private int contentId;

    public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments, int contentId, int radioGroupId) {
        this.activity = activity;
        this.fragments = fragments;
        this.contentId = contentId;
        ((RadioGroup) activity.findViewById(radioGroupId)).setOnCheckedChangeListener(this);
        // Shows fragment 0 at once, whichever button the layout has checked.
        showTab(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checkedId of -1, as after clearing the check, matches no child, so nothing changes.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == checkedId) {
                showTab(i);
                return;
            }
        }
    }

    private void showTab(int index) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                if (!fragment.isAdded()) {
                    // Added only once; a later pick of the same tab just shows it again.
                    ft.add(contentId, fragment);
                }
                ft.show(fragment);
            } else if (fragment.isAdded()) {
                ft.hide(fragment);
            }
        }
        // commit schedules the transaction, so the switch happens after this method returns, not
        // inside it.
        ft.commit();
    }
}
