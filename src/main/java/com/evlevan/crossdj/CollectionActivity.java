/*
 * Hosts the app's list screens in the content area, starting with the history list and swapping in
 * other fragments through showFragment, which pushes each one onto the back stack. The options
 * menu opens the mixes list in that same area, or starts the store or the settings activity. Key
 * events are intercepted before the view hierarchy sees them, so a shown fragment that implements
 * CrossFragmentInterface gets D-pad up and down as a step of -1 or +1 instead of normal focus
 * movement.
 */
package com.evlevan.crossdj;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.appworks.djmixonline.R;

/**
 * The launcher. It shows the history, a session's songs and the mixes, one fragment at a time,
 * and hands a gamepad's up and down to the fragment shown.
 */
public class CollectionActivity extends FragmentActivity {

    /**
     * Item ids of the options menu, matched in onOptionsItemSelected, so each must differ from the
     * others.
     */
    private static final int MENU_MY_MIXES = 1;
    private static final int MENU_STORE = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int REQUEST_SETTINGS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the shown fragment
        // and the back stack itself, and adding here again would put a second HistoryFragment over
        // the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HistoryFragment()).commit();
        }
    }

    /**
     * An empty or null subtitle is passed as null, which removes the subtitle line rather than
     * showing it blank; without an action bar nothing changes.
     */
    public void setTitlesFromFragment(String title, String subtitle, Fragment fragment) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(TextUtils.isEmpty(subtitle) ? null : subtitle);
        }
    }

    /**
     * Shows the fragment in place of the current one. Back returns to the previous one.
     */
    public void showFragment(Fragment fragment) {
        // The back stack entry has no name, so each Back press pops one replacement.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_MY_MIXES, 0, R.string.my_mixes_title);
        menu.add(0, MENU_STORE, 0, R.string.store_title);
        menu.add(0, MENU_SETTINGS, 0, R.string.settings_title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_MY_MIXES:
                showFragment(new MyMixesFragment());
                return true;
            case MENU_STORE:
                startActivity(new Intent(this, CrossDJStore.class));
                return true;
            case MENU_SETTINGS:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up and down go to the shown fragment before any view, so that they move its list's
     * controlled selection.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Both the down and the up event of these keys are consumed while the shown fragment takes
        // navigation, so no view sees either half; only ACTION_DOWN moves, and key repeats also
        // arrive as ACTION_DOWN, so holding the key keeps stepping.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && shown instanceof CrossFragmentInterface) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ((CrossFragmentInterface) shown).performNavigation(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            }
            return true;
        }
        // Other keys, or a shown fragment without the interface, go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }
}
