/*
 * Hosts the fragment where the user picks text regions to delete, and turns the toolbar's done
 * action into the activity result. When regions are selected it asks for confirmation unless the
 * user chose never to be asked again. A confirmed deletion returns RESULT_OK with UPDATE_TEXT set
 * to true. Every path through done or home finishes the activity.
 */
package com.quatetix.bookscanner.controller;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.image.ImageCropper.CropActionListener;

public class DeleteTextRegionsActivity extends ToolbarActivity implements CropActionListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_page);
        initAbToolbar();
        ActionBar ab = getSupportActionBar();
        FragmentManager fragmentManager = getFragmentManager();
        // The fragment is added only on the first creation; after the activity is recreated the
        // fragment manager restores the existing one, and adding again would stack a second copy.
        if (null == fragmentManager.findFragmentById(R.id.fragmentContainer)) {
            Bundle args = new Bundle();
            Fragment fragment = new DeleteTextRegionsFragment();
            fragment.setArguments(args);
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ab_delete_text_regions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home leaves without setting a result, so the caller sees no update.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        switch (id) {
            case R.id.deleteRegionsDone: {
                Fragment ocrFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
                // Any other fragment in the container, or none, just closes the screen.
                if (ocrFragment != null && (ocrFragment instanceof DeleteTextRegionsFragment)) {
                    final DeleteTextRegionsFragment regionsFragment = (DeleteTextRegionsFragment) ocrFragment;
                    // With nothing selected there is nothing to delete, and the activity finishes
                    // without a result.
                    if (regionsFragment.hasDeleteRegions()) {
                        boolean neverAsk = false;
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                        if (null != sharedPref) {
                            // The flag is false until the user ticks the checkbox in a confirmed
                            // dialog; a missing preferences object also means ask.
                            neverAsk = sharedPref.getBoolean("DELETE_TEXT_NEVER_ASK", false);
                        }
                        if (!neverAsk) {
                            final DeleteTextRegionsActivity activity = this;
                            AppUtils.showCheckboxDialog(this, R.string.delete_fake_text,
                                    R.string.menu_option_delete_document, new DialogInterface.OnClickListener() {
                                        // Deletes the regions and sets the result first; the
                                        // dismiss listener below then finishes the activity.
                                        public void onClick(DialogInterface dialog, int id) {
                                            // YES button confirmed
                                            regionsFragment.deleteSelectedRegions();

                                            Intent i = new Intent();
                                            i.putExtra("UPDATE_TEXT", true);
                                            activity.setResult(RESULT_OK, i);

                                            // The never-ask choice is read from the dialog's
                                            // checkbox and saved only on confirmation, so ticking
                                            // it and then keeping the regions does not stop later
                                            // prompts.
                                            if (dialog instanceof AlertDialog) {
                                                CheckBox dontAskAgain = (CheckBox) ((AlertDialog) dialog).findViewById(R.id.checkBoxNeverAskAgain);
                                                if (null != dontAskAgain && dontAskAgain.isChecked()) {
                                                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                                                    if (null != sharedPref) {
                                                        sharedPref.edit().putBoolean("DELETE_TEXT_NEVER_ASK", true).apply();
                                                    }
                                                }
                                            }
                                        }
                                    }, R.string.keep, null, new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    }, new CheckBox.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        }
                                    }, neverAsk
                            );
                        } else {
                            // The user chose not to be asked, so the same deletion and result
                            // happen at once without a dialog.
                            regionsFragment.deleteSelectedRegions();
                            Intent i = new Intent();
                            i.putExtra("UPDATE_TEXT", true);
                            this.setResult(RESULT_OK, i);
                            finish();
                        }
                    } else {
                        finish();
                    }
                } else {
                    this.finish();
                }
                return true;
            }
            default:
                break;
        }
        // Items not handled here go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme and title are applied again on every start, not only at creation.
        AppUtils.applyActivityTheme(this);
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.delete_text_regions_full);
    }

    /**
     * Required by CropActionListener; crop events need no handling on this screen.
     */
    @Override
    public void onCropApplied() {
    }

    @Override
    public void onCropCancelled() {

    }

}
