package com.quatetix.bookscanner.error;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen shown after a crash: offers to send the error report for the Throwable it was started
 * with (see ErrorManager.startErrorActivity).
 */
public class ErrorActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Throwable exception = (Throwable) getIntent().getSerializableExtra(Throwable.class.getName());
    ErrorManager.showErrorDialog(this, exception);
  }
}
