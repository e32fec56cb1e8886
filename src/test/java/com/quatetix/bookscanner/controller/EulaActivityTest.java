package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.quatetix.bookscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest {

    @Test
    public void startNeedsTheAgreementAccepted() {
        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Without the box ticked, Start only warns and the screen stays open.
        activity.findViewById(R.id.startButton).performClick();
        assertEquals(activity.getString(R.string.splash_must_agree), ShadowToast.getTextOfLatestToast());
        // The default of true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean("EULA_ACCEPTED", true));
        assertFalse(activity.isFinishing());

        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.startButton).performClick();
        assertTrue(prefs.getBoolean("EULA_ACCEPTED", false));
        // On agreement the screen returns RESULT_OK and closes.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
