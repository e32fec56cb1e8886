/*
 * Base activity that subclasses use to install the layout's R.id.toolbar view as the support
 * action bar with an up button, and to make the overflow menu appear on devices with a hardware
 * menu key. The init methods look the toolbar up by id, so they only find it once the content view
 * holds it; both then call forceOverflowMenu. The menu key check is cached in static fields shared
 * by all instances, and menu key events bypass the default dispatch.
 */
package com.quatetix.bookscanner.controller;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.quatetix.bookscanner.R;

import java.lang.reflect.Field;

public class ToolbarActivity extends AppCompatActivity {

    private Toolbar mAbToolbar;

    // Clears the permanent menu key flag so the overflow button is shown on devices with a menu key
    private void forceOverflowMenu() {
        if (hasHardwareMenuKey(this)) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // The hidden static field is reached through reflection; for a static field
                // setBoolean ignores its object argument, and any exception, such as a missing
                // field, is swallowed so the device keeps its default behaviour.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
            }
        }
    }

    private static boolean sHasHardwareMenuKey;
    private static boolean sInitialized;

    private static synchronized boolean hasHardwareMenuKey(Context context) {
        // Computed once per process under the class lock, so later calls, even from other
        // activities, return the first answer.
        if (!sInitialized) {
            sHasHardwareMenuKey = android.support.v4.view.ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(context));
            sInitialized = true;
        }

        return sHasHardwareMenuKey;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        final int keyCode = keyEvent.getKeyCode();
        final int action = keyEvent.getAction();
        final boolean isAbsMenuKey = (keyCode == KeyEvent.KEYCODE_MENU);

        // Menu key down and up go straight to onKeyDown and onKeyUp and are reported as handled;
        // other actions on this key are consumed without any callback.
        if(isAbsMenuKey) {
            if(action == KeyEvent.ACTION_DOWN) {
                this.onKeyDown(keyEvent.getKeyCode(), keyEvent);
            } else if(action == KeyEvent.ACTION_UP) {
                this.onKeyUp(keyEvent.getKeyCode(), keyEvent);
            }
            return true;
        } else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    protected Toolbar getAbToolbar() {
        return mAbToolbar;
    }

    protected void initAbToolbar() {
        mAbToolbar = (Toolbar) findViewById(R.id.toolbar);

        if(mAbToolbar != null) {
            setSupportActionBar(mAbToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Runs even when no toolbar view was found.
        forceOverflowMenu();
    }

    protected void initAbToolbarWithTitle(CharSequence title) {
        mAbToolbar = (Toolbar) findViewById(R.id.toolbar);

        if(mAbToolbar != null) {
            mAbToolbar.setTitle(title);
            setSupportActionBar(mAbToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        forceOverflowMenu();
    }

    protected void setAbToolbarIcon(int id) {
        // Requires an init method to have found a toolbar first; otherwise mAbToolbar is null.
        mAbToolbar.setNavigationIcon(id);
    }
}
