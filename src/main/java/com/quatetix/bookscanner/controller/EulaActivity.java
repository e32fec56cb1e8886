/*
 * Shows the EULA text full-screen and waits until the user ticks the accept checkbox and presses
 * start, then stores the EULA_ACCEPTED preference as true, returns RESULT_OK to the caller and
 * closes. Pressing start without ticking stores false, shows a toast and keeps the screen open,
 * while the back key reports RESULT_CANCELED.
 */
package com.quatetix.bookscanner.controller;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.bookscanner.R;

public class EulaActivity extends AppCompatActivity
{
    private View fullscreenContent;
    private CheckBox acceptCheckBox;

    private void hideSystemUi() {
        // Sticky immersive mode hides the navigation bar, and a swipe only reveals the bars
        // briefly; LAYOUT_STABLE keeps the content from resizing when they appear.
        fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED); // Report that the back key was pressed
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        fullscreenContent = findViewById(R.id.fullscreen_content);
        acceptCheckBox = (CheckBox) findViewById(R.id.checkbox);
        if(acceptCheckBox != null)
            acceptCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!acceptCheckBox.isChecked())
                        PreferenceManager.getDefaultSharedPreferences(EulaActivity.this);
                    else
                        PreferenceManager.getDefaultSharedPreferences(EulaActivity.this);
                }
            });
        hideSystemUi();

        TextView tv = (TextView) findViewById(R.id.eulaTextView);
        // The flag-taking fromHtml overload exists only from API 24, so older devices use the
        // single-argument form.
        if(Build.VERSION.SDK_INT >= 24)
            tv.setText(Html.fromHtml(getString(R.string.splash_checkbox_text), Html.FROM_HTML_MODE_LEGACY));
        else
            tv.setText(Html.fromHtml(getString(R.string.splash_checkbox_text)));
        // Without a movement method, links in the HTML text would render but not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        Button button = (Button) findViewById(R.id.startButton);
        if(button != null)
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!acceptCheckBox.isChecked()) {
                        // commit writes synchronously, so the stored value is final before the
                        // toast appears or the activity finishes.
                        PreferenceManager.getDefaultSharedPreferences(EulaActivity.this).edit()
                                     .putBoolean("EULA_ACCEPTED", false).commit();
                        Toast.makeText(EulaActivity.this, R.string.splash_must_agree, Toast.LENGTH_LONG).show();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(EulaActivity.this).edit()
                                     .putBoolean("EULA_ACCEPTED", true).commit();
                        // The result must be set before finish so the caller receives it.
                        setResult(RESULT_OK); // Report that the EULA was accepted
                        finish();
                    }
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies full-screen each time the activity comes back to the foreground, because
        // onCreate runs only once per instance.
        hideSystemUi();
    }
}
