package com.quatetix.bookscanner.controller;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.FileUtils;
import com.quatetix.bookscanner.common.util.OcrResults;
import com.quatetix.bookscanner.common.util.ThresholdNative;
import com.quatetix.bookscanner.image.Image;
import com.quatetix.bookscanner.image.ImageOrientation;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class PageOcrResultsFragment extends Fragment
        implements DirectoryChooserFragment.OnFragmentInteractionListener {
    class PageCursor {
        private int pageIndex = 0; // Page index
        private int regionIndex = 0; // Region index
        private int rowIndex = 0; // Row index
        private int offset = 0; // Char offset within row
        private boolean found; // Set when the cursor holds a found wrong word
        private String word; // Word text
        private String[] suggestions; // Word spelling suggestions
        private int suggestionCount = 0; // Number of suggestions
        private boolean hyphenated = false; // Word is hyphenated at the end of the row
        OcrResults ocrResults = null;
    }

    private TextView resultsView;
    private MaterialDialog spellCheckDialog;
    private ProgressBar progressBar;
    private ImageView wrongWordImage;
    private String[] pageLanguages;
    private long[] pageIds;
    private boolean spellCheckExhausted;
    private SpellCheckTask spellCheckTask;
    PageCursor currentWord;
    PageCursor nextWord;
    private String joinedText;
    private List<String> ocrLines = null;
    private CheckBox reviewEveryWordBox;
    private final int suggestionIds[] = new int[] { R.id.suggestion1, R.id.suggestion2, R.id.suggestion3,
            R.id.suggestion4, R.id.suggestion5,

            R.id.suggestion6, R.id.suggestion7, R.id.suggestion8, R.id.suggestion9, R.id.suggestion10,

            R.id.suggestion11, R.id.suggestion12, R.id.suggestion13, R.id.suggestion14, R.id.suggestion15, };
    private final int listWordIds[] = new int[] {
        R.id.listWords1, R.id.listWords2, R.id.listWords3
    };
    private final int separatorIds[] = new int[] {
        R.id.suggestionsVerticalSeparator1, R.id.suggestionsVerticalSeparator2, R.id.suggestionsVerticalSeparator3
    };
    private boolean wordAccepted = true;
    private boolean spellCheckActive = false;
    protected int wordOffsetDelta = 0;
    private int pendingWordIndex = -1;
    private int pendingPageIndex = -1;
    protected int reloadPageIndex = -1;
    private boolean reloadRequested;
    private Bitmap pageBitmap = null;
    private int loadedPageIndex = -1;
    private int requestedPageIndex = -1;
    private boolean loadPending;
    private boolean reviewEveryWord;
    private double imageScale = 1.0;
    private DirectoryChooserFragment chooserDialog;
    private String exportFileName;
    private final LogHelper log = new LogHelper(this);

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    // Load a page if this is in a one-page menu
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            pageLanguages = intent.getStringArrayExtra("OCR_RESULTS_PAGE_LANGUAGES");
            pageIds = intent.getLongArrayExtra("OCR_RESULTS_PAGE_IDS");

            // With a single page the native page is reloaded before its text is read.
            if (pageIds != null && pageIds.length == 1) {
                reloadNativePage(pageIds[0]);
            }
        }
        // With no page ids the text comes from the OCRED_TEXT argument or saved state instead.
        if (!loadAllPageText()) {
            StringBuilder builder = new StringBuilder();
            for (String line : ocrLines) {
                builder.append(line + "\r\n");
            }
            joinedText = builder.toString();
            resultsView.setText(builder);
        }

        if (activity != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            reviewEveryWord = sharedPrefs.getBoolean("REVIEW_EVERY_WORD", false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so field state survives configuration changes; onCreate
        // restores from the bundle when it is given.
        setRetainInstance(true);
        ocrLines = getArguments().getStringArrayList("OCRED_TEXT");
        if (savedInstanceState != null) {
            ocrLines = savedInstanceState.getStringArrayList("M_OCRED_TEXT");
            joinedText = savedInstanceState.getString("M_JOINED_TEXT");
            requestedPageIndex = savedInstanceState.getInt("PAGE_TO_LOAD", -1);
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ocr_results, container, false);
        resultsView = (TextView) v.findViewById(R.id.editTextORCedResults);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    /*
     * @see android.app.Fragment#
     * onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches the request made in saveAsTextFile.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showExportDialog();
            } else {
                // A denial within 600 ms of the request, while a request is pending, is treated as
                // a denial made without a prompt and passed to handlePermissionDenied.
                if (AppUtils.isWaitingForPermission() == true
                        && System.currentTimeMillis() - AppUtils.permissionRequestTime < 600) {
                    log.d("reusttPremissions time:" + (System.currentTimeMillis() - AppUtils.permissionRequestTime));
                    AppUtils.waitingForPermission = false;
                    AppUtils.handlePermissionDenied(getActivity());
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // The page shown on resume is the one saved in onSaveInstanceState, or page 0.
        synchronized (lock) {
            int pageToLoad = 0;
            if (requestedPageIndex >= 0) {
                pageToLoad = requestedPageIndex;
            }
            loadPending = false;
            new PageLoadTask().execute(pageToLoad);
        }
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("M_OCRED_TEXT", (ArrayList<String>) ocrLines);
        outState.putString("M_JOINED_TEXT", joinedText);
        // Saving the larger index keeps a requested but not yet loaded page.
        outState.putInt("PAGE_TO_LOAD", Math.max(requestedPageIndex, loadedPageIndex));
    }

    /**
     * Start the spell checker if there is no next word in the cursor looper.
     * Return TRUE if a search is running or was started. Return FALSE if we
     * already have a next word and no search is running.
     */
    private boolean startSpellCheckIfIdle() {
        // Synchronized on the fragment because nextWord and spellCheckTask are also written by
        // SpellCheckTask. No search starts once spellCheckExhausted is set.
        synchronized (this) {
            if (nextWord == null) {
                if (spellCheckTask == null && !spellCheckExhausted) {
                    spellCheckTask = new SpellCheckTask(currentWord);
                    spellCheckTask.execute();
                }
                // True while no next word is ready, whether or not a search could be started.
                return true;
            } else {
                if (spellCheckTask != null) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Start the spell checker if there is no next word in the cursor looper and
     * free the current word. Return false if a next word is ready and the spell
     * checker is not running. Otherwise return true.
     */
    private boolean startSpellCheckOrFinish() {
        synchronized (this) {
            if (nextWord == null) {
                if (spellCheckTask == null && !spellCheckExhausted) {
                    spellCheckTask = new SpellCheckTask(currentWord);
                    spellCheckTask.execute();
                    // currentWord is cleared in every branch; the search holds its own reference
                    // to the cursor it starts from.
                    currentWord = null;
                }
                currentWord = null;
                return true;
            } else {
                currentWord = null;
                if (spellCheckTask != null) {
                    return true; // work in progress.
                }
                return false; // next word ready, no task running
            }
        }
    }

    /**
     * Show "spelling check complete" and free the spell check dialog.
     */
    private void finishSpellCheck() {
        if (spellCheckDialog != null) {
            spellCheckDialog.dismiss();
        }
        spellCheckDialog = null;
        spellCheckActive = false;

        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, R.string.spell_check_finished, Toast.LENGTH_LONG).show();
        }
    }

    private void hideKeyboard() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        inputMethodManager.hideSoftInputFromWindow(resultsView.getWindowToken(), 0);
    }

    private int getImageRotation() {

        return currentImage.getSize().getOrientation().getValue();
    }

    private void showSpellCheckDialog() {
        int i, col, row, linelen, suggestionIndex;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        log.d("showSpellCheckingDialog");
        if (spellCheckDialog == null) {
            setProgressVisible(false);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.title(R.string.ocr_correction_title).positiveText(R.string.button_skip).negativeText(R.string.button_close)
                    .neutralText(R.string.button_delete).autoDismiss(false);

            builder.customView(R.layout.dialog_ocr_spell_checker, true);
            builder.callback(new MaterialDialog.ButtonCallback() {


                // Close ends the session; currentWord and nextWord are kept and reused if spell
                // check starts again while spellCheckActive is still true only.
                @Override
                public void onNegative(MaterialDialog dialog) {
                    dialog.dismiss();
                    spellCheckActive = false;
                    spellCheckDialog = null;
                }

                // Delete: accepting an empty string removes the word from the page text.
                @Override
                public void onNeutral(MaterialDialog dialog) {
                    super.onNeutral(dialog);
                    if (!wordAccepted)
                        return;
                    wordAccepted = acceptWord("");
                    if (spellCheckExhausted) {
                        finishSpellCheck();
                    }
                }


                // Skip: moves on without changing the text, reusing a ready next word or starting
                // a search for one.
                @Override
                public void onPositive(MaterialDialog dialog) {
                    synchronized (PageOcrResultsFragment.this) {
                        if (!wordAccepted) {
                            return;
                        }
                        if (spellCheckExhausted) {
                            finishSpellCheck();
                            return;
                        }
                        wordAccepted = false;
                        if (nextWord == null) {
                            startSpellCheckIfIdle();
                            currentWord = null;
                        } else {
                            currentWord = null;
                            if (spellCheckTask == null) { // no spell check in progress. show dialog again 
                                showSpellCheckDialog();
                            }
                        }
                    }
                }
            });
            spellCheckDialog = builder.build();
            spellCheckDialog.setCancelable(false);
            spellCheckDialog.show();
            View dialogView = spellCheckDialog.getCustomView();
            reviewEveryWordBox = (CheckBox) dialogView.findViewById(R.id.review_every_view);
            if (reviewEveryWordBox != null && activity != null) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                boolean reviewEvery = sharedPrefs.getBoolean("REVIEW_EVERY_WORD", false);
                reviewEveryWordBox.setChecked(reviewEvery);
                reviewEveryWordBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (reviewEveryWordBox != null) {
                            reviewEveryWord = reviewEveryWordBox.isChecked();
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            sharedPrefs.edit().putBoolean("REVIEW_EVERY_WORD", reviewEveryWordBox.isChecked()).apply(); // save
                            synchronized (PageOcrResultsFragment.this) {
                                // Changing review-every-word invalidates a found next word, since
                                // it was searched under the old setting; a running search is
                                // instead told to restart when it finishes.
                                if (spellCheckTask == null) { // no background
                                                                             // task running
                                    if (nextWord != null) {// and already found
                                                                          // new next word
                                        nextWord = null; // clear next word
                                        if (spellCheckActive) { // find new next
                                                                // word
                                            startSpellCheckIfIdle();
                                        }
                                    }
                                } else { // search running in
                                         // background, tell it to start over
                                    reloadRequested = true;
                                }
                            }
                        }
                    }
                });
            }
            wrongWordImage = (ImageView) dialogView.findViewById(R.id.imageWrongWord);

            // Set callbacks for the other controls
            for (i = 0; i < suggestionIds.length; i++) {

                View rc = dialogView.findViewById(suggestionIds[i]);
                rc.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!wordAccepted)
                            return;
                        String suggestion = ((TextView) v).getText().toString();
                        wordAccepted = acceptWord(suggestion);

                        if (spellCheckExhausted) {
                            finishSpellCheck();
                        }
                    }
                });
            }
            EditText editWord = (EditText) dialogView.findViewById(R.id.editWord);
            editWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                // Accepting from the edit field sets wordAccepted from the return value, like the
                // buttons.
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String suggestion = v.getText().toString();
                        wordAccepted = acceptWord(suggestion);
                        if (spellCheckExhausted) {
                            finishSpellCheck();
                        }
                    }
                    return false;
                }
            });
            editWord.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Context context;
                    Activity activity = getActivity();
                    if (activity != null) {
                        context = activity;
                    } else {
                        context = MyApplication.getAppContext();
                    }
                    if (context != null) {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
            editWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        Context context;
                        Activity activity = getActivity();
                        if (activity != null) {
                            context = getActivity();
                        } else {
                            context = MyApplication.getAppContext();
                        }
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

        }
        synchronized (this) {
            if (null == currentWord && null == nextWord) {
                if (spellCheckActive) {
                    startSpellCheckIfIdle();
                }
                return;
            }
            int requiredPage;
            if (currentWord != null) {
                requiredPage = currentWord.pageIndex;
            } else {
                requiredPage = nextWord.pageIndex;
            }
            synchronized (lock) {
                // The word crop needs the bitmap of the word's page; if another page is loaded,
                // the dialog defers until setPageBitmap calls back, and a second load of the same
                // page is not started.
                if (requiredPage != loadedPageIndex) {
                    loadPending = true;
                    if (requestedPageIndex != requiredPage) {
                        new PageLoadTask().execute(requiredPage);
                    }
                    return;
                }
            }
            // The found next word is promoted to current, and a new background search is started
            // at once so the following word is ready before the user answers.
            if (currentWord == null && nextWord != null) {
                currentWord = nextWord;
                nextWord = null;
                if (spellCheckActive) {
                    startSpellCheckIfIdle();
                }
            }
            // Lowercase variants may enlarge the suggestion list to 8 entries, so they are added
            // before the list is laid out.
            addLowercaseVariants(currentWord);
            View dialogView = spellCheckDialog.getCustomView();
            linelen = 0;
            col = 0;
            row = 0;
            // Suggestions are laid out in at most 3 rows of 5 slots; a row also wraps early when
            // its characters would exceed 35, and unused slots in the row are hidden.
            for (i = 0; i < currentWord.suggestionCount; i++) {
                if (currentWord.suggestions[i] == null) {
                    continue;
                }
                // Example: rows holding "acknowledgement" (15) and "acknowledgements" (16) total
                // 31, so a following 5-letter word (36) moves to the next row.
                if (currentWord.suggestions[i] != null && linelen + currentWord.suggestions[i].length() > 35) {
                    for (; col < 5; col++) {
                        TextView view = (TextView) dialogView.findViewById(suggestionIds[row * 5 + col]);
                        view.setVisibility(View.GONE);
                    }
                    row++;
                    // Row index 3 would read past the 15 suggestion ids, so layout stops after the
                    // third row.
                    if (row > 2) {
                        break;
                    }
                    col = 0;
                    linelen = 0;
                }
                suggestionIndex = row * 5 + col;
                TextView view = (TextView) dialogView.findViewById(suggestionIds[suggestionIndex]);
                if (view != null && currentWord.suggestions[i] != null) {
                    view.setText(currentWord.suggestions[i]);
                    view.setVisibility(View.VISIBLE);
                }
                col++;
                if (col > 4) {
                    row++;
                    if (row > 2) {
                        break;
                    }
                    col = 0;
                    linelen = 0;
                } else {
                    linelen += currentWord.suggestions[i].length();

                }
            }
            // Hide the remaining slots of the last partly filled row; skipped when all 3 rows were
            // used.
            if (row <= 2) {
                suggestionIndex = row * 5 + col;
                for (int n = col; n < 5; n++) {
                    TextView view = (TextView) dialogView.findViewById(suggestionIds[row * 5 + n]);
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
            // A row counts only if it holds at least one suggestion; col 0 means the last row
            // started empty.
            int nrlines = row + (col == 0 ? 0 : 1);
            
            // Rows 2 and 3 each have a separator above them, hence separatorIds[i-1] for i > 0.
            for (i = 0; i < Math.min(nrlines, 3); i++) {
                if (i < listWordIds.length) {
                    LinearLayout ll = (LinearLayout) dialogView.findViewById(listWordIds[i]);
                    if (ll != null) {
                        ll.setVisibility(View.VISIBLE);
                    }
                }
                if (i > 0) {
                    View v = dialogView.findViewById(separatorIds[i-1]);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
            for (i = nrlines; i < 3; i++) {
                LinearLayout ll = (LinearLayout) dialogView.findViewById(listWordIds[i]);
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
                if (i > 0) {
                    View v = dialogView.findViewById(separatorIds[i-1]);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
            EditText editWord = (EditText) dialogView.findViewById(R.id.editWord);
            editWord.setText(currentWord.word);
            resultsView.requestFocus();
            hideKeyboard();

            Rect wordRect = getWordRect(currentWord);
            if (wordRect != null && pageBitmap != null) {
                // The word rectangle is in the coordinate space of the full size
                // image.
                // Transform to the coordinate space of the scaled image
                if (imageScale != 1.0 && imageScale != 0.0) {
                    wordRect.left /= imageScale;
                    wordRect.right /= imageScale;
                    wordRect.top /= imageScale;
                    wordRect.bottom /= imageScale;
                }

                // Now convert myRect to show some context around the word,
                // sized from the screen dimensions.
                int mediumAddY = Math.max(1, (wordRect.height() + 1) / 2);
                int mediumAddX = mediumAddY;
                double bitmapToScreenScale = 1.0;
                if (activity != null) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int height = displayMetrics.heightPixels;
                    int width = displayMetrics.widthPixels;
                    int screenWidth = Math.min(height, width);
                    int screenHeight = Math.max(height, width);

                    // The scale makes the word height about 1/30 of the longer screen side.
                    // Example: screen height 1920 and word height 39 give 1920/40/30 = 1.6.
                    bitmapToScreenScale = (double) screenHeight / (wordRect.height() + 1) / 30;
                    // Horizontal context is chosen so the scaled crop is about 85% of the shorter
                    // screen side wide; it can be negative for a very wide word, which narrows the
                    // crop.
                    mediumAddX = (int) ((0.85 * screenWidth / bitmapToScreenScale - wordRect.width() - 1) / 2);
                }

                Rect bitmapRect = new Rect(wordRect);
                int maxY = pageBitmap.getHeight();
                int maxX = pageBitmap.getWidth();
                // Cropping is only attempted on a live, non-empty bitmap; each edge is clamped
                // into [0, size-1] so createBitmap stays within the page.
                if (!pageBitmap.isRecycled() && pageBitmap.getHeight() > 0) {
                    bitmapRect.left = Math.min(maxX - 1, Math.max(0, wordRect.left - mediumAddX));
                    bitmapRect.top = Math.min(maxY - 1, Math.max(0, wordRect.top - mediumAddY));
                    bitmapRect.right = Math.max(0, Math.min(maxX - 1, wordRect.right + mediumAddX));
                    bitmapRect.bottom = Math.max(0, Math.min(maxY - 1, wordRect.bottom + mediumAddY));
                    Bitmap croppedBitmap = Bitmap.createBitmap(pageBitmap, bitmapRect.left, bitmapRect.top,
                            Math.max(1, bitmapRect.width() + 1), Math.max(1, bitmapRect.height() + 1));

                    int bitmapWidth = Math.max(1, (int) ((bitmapRect.width() + 1) * bitmapToScreenScale));
                    int bitmapHeight = Math.max(1, (int) ((bitmapRect.height() + 1) * bitmapToScreenScale));
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, bitmapWidth, bitmapHeight, true);
                    // Shift the word rectangle into crop coordinates, then scale it to match the
                    // scaled bitmap.
                    wordRect.offset(-bitmapRect.left, -bitmapRect.top);
                    if (scaledBitmap != null) {
                        wordRect.left *= bitmapToScreenScale;
                        wordRect.right *= bitmapToScreenScale;
                        wordRect.top *= bitmapToScreenScale;
                        wordRect.bottom *= bitmapToScreenScale;
                        croppedBitmap = scaledBitmap;
                    }
                    // The highlight is drawn on a mutable copy; if no separate copy was made, the
                    // crop is shown without a border.
                    scaledBitmap = croppedBitmap.copy(croppedBitmap.getConfig(), true);
                    if (scaledBitmap == null) {
                        scaledBitmap = croppedBitmap;
                    }
                    if (scaledBitmap != croppedBitmap) {
                        highlightWordRegion(scaledBitmap, wordRect);
                    }
                    wrongWordImage.setImageBitmap(scaledBitmap);
                } else {
                    wrongWordImage.setImageBitmap(null);
                }
            }
            // Only after the dialog is filled may the next answer be accepted; answers while
            // wordAccepted is false are ignored by the button handlers.
            wordAccepted = true;
            synchronized (lock) {
                loadPending = false;
            }
        }
    }

    private void showExportDialog() {
        String documentName = "";
        String fullName = "TextResult";

        getArguments().getLongArray("DOCUMENTS");
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                documentName = intent.getStringExtra("DOCUMENT_OR_PAGE_NAME");
            }
        }
        if (documentName != null && documentName.length() != 0) {
            fullName = documentName;
        }
        fullName += ".txt";

        // The chooser picks the folder; the file name is kept here for onSelectDirectory.
        exportFileName = fullName;
        DirectoryChooserConfig.Builder builder = DirectoryChooserConfig.builder();
        builder.allowReadOnlyDirectory(true);
        builder.newDirectoryName("");
        builder.initialDirectory(AppUtils.getDefaultExportFolder());
        builder.allowNewDirectoryNameModification(true);

        chooserDialog = DirectoryChooserFragment.newInstance(builder.build());
        chooserDialog.setTargetFragment(this, 0);
        chooserDialog.show(getFragmentManager(), null);
    }

    /**
     * Save the joined OCR Text results as a text file. Requests the storage
     * permissions if needed, otherwise opens the folder chooser.
     */
    public void saveAsTextFile() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE" };
        if (AppUtils.requestPermissionsIfNeeded(this, permissions, 2)) {
            return;
        }
        showExportDialog();
    }

    void shareOcrResults() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (AppUtils.showFeatureDialogIfNeeded(activity, "FEATURE_SHARE_OCR_RESULTS", new Runnable() {

            @Override
            public void run() {
                startShareIntent();

            }
        })) {
            return; // started OneTime dialog - it will call back
        }

        // Not one-time, just proceed.
        startShareIntent();
    }

    void startShareIntent() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // subject is the first OCRed line
        sendIntent.putExtra(Intent.EXTRA_TEXT, joinedText);
        // The subject is the first line, or empty for no text.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ocrLines.size() > 0 ? ocrLines.get(0) : "");
        startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.chooser_title)));
        AppUtils.markFeatureUsed(activity, "FEATURE_SHARE_OCR_RESULTS");
    }

    /**
     * Start spellCheck. This can be called in 4 modes:
     * <ol>
     * <li>spelling check not active. <br/>
     * Set the checker active, remove the next word, and start the search
     * process. <br/>
     * Show the progress spinner. When the next word is ready, open the dialog
     * <li>spelling check in progress, search not active (nextWord is FOUND) <br/>
     * Point the spell check function to the next word and open the dialog.
     * <li>spelling check in progress, search in progress. <br/>
     * Just show the progress spinner.
     * <li>spelling check in progress, checking complete. <br/>
     * Display a message that the checking is complete. The use can exit after
     * reading it, or skip, which will bring up the second case.
     * </ol>
     */
    public void startSpellCheck() {
        log.d("onSpellCheck");

        // A fresh session starts searching from the start of the document, because a null cursor
        // makes advanceCursor return the first page.
        if (!spellCheckActive) {
            currentWord = null;
            nextWord = null;
        }
        synchronized (this) {
            spellCheckActive = true;
            spellCheckExhausted = false;
            // When no word is ready yet, only the spinner shows; the dialog opens from
            // SpellCheckTask.onPostExecute.
            if (startSpellCheckIfIdle()) {
                setProgressVisible(true);
                return;
            }
        }
        showSpellCheckDialog();
    }

    public void reloadPages() {
        loadAllPageText();
        if (pageIds != null && pageIds.length > 0) {
            reloadNativePage(pageIds[0]);
        }
        return;
    }

    public void openDeleteRegions() {
        Activity activity = getActivity();
        if (activity != null) {
            if (pageIds != null && pageIds.length > 0) {
                Intent intent = new Intent(activity, DeleteTextRegionsActivity.class);
                intent.putExtra("OCR_RESULTS_PAGE_ID", pageIds[0]);
                activity.startActivityForResult(intent, 13);
            }
        }
    }

    void copyTextToClipboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Recognized Text", joinedText);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), R.string.ocr_text_copied, Toast.LENGTH_SHORT).show();
        AppUtils.markFeatureUsed(activity, "FEATURE_COPY_OCR_RESULTS");
    }

    /**
     * The main activity's context menu should do "save as text"
     */
    public void saveAsText() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (AppUtils.showFeatureDialogIfNeeded(activity, "FEATURE_SAVE_AS_TEXT", new Runnable() {

            @Override
            public void run() {
                saveAsTextFile();
            }
        })) {
            return; // start OneTime Dialog (it will call back)
        }

        // Not one-time, just proceed.
        saveAsTextFile();
    }

    /**
     * @return the reviewEveryWord
     */
    public boolean isReviewEveryWord() {
        return reviewEveryWord;
    }

    void copyResults() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (AppUtils.showFeatureDialogIfNeeded(activity, "FEATURE_COPY_OCR_RESULTS", new Runnable() {

            @Override
            public void run() {
                copyTextToClipboard();
            }
        })) {
            return; // start OneTime Dialog (it will call back)
        }

        // Not one-time, just proceed.
        copyTextToClipboard();
    }

    /**
     * Accept the suggested word (or the EditText value). Called from the click
     * handler on the suggestion or the X button (suggestion will be empty)
     * 
     * <pre>
     * Return Value:
     *     true: ready for the next word
     *     false: a word is already being accepted, or the search for the
     *            next word is still running
     * </pre>
     */
    private boolean acceptWord(String newWord) {
        // A null currentWord or a replacement still waiting to be applied by the running search
        // makes the caller wait; true is returned so the caller does not block later answers.
        if (currentWord == null) {
            return true; // repeat, while we wait
        }
        // Catch case where user replaced the word. Must wait until changed word is reloaded 
        synchronized (this) {
            if (pendingPageIndex >= 0) { // Repeat while previous not reloaded
                return true; 
            }
        }

        synchronized (this) {
            if (!wordAccepted) { // Repeat if already accepting a word
                return false; 
            }
            wordAccepted = false;
            // Replace the current word in the OcrPage Text and save it
            currentWord.ocrResults.replaceText(currentWord.rowIndex, currentWord.offset, currentWord.word.length(),
                    newWord);
            // Example: replacing "teh" with "there" gives +2; a later word in the same row moves 2
            // characters right.
            int offsetDelta = newWord.length() - currentWord.word.length();
            currentWord.word = newWord;
            currentWord.ocrResults.save(null);

            // While a search runs, its cursor may be on this page, so the change is recorded and
            // applied in onPostExecute rather than now.
            if (spellCheckTask != null) {
                // Let the running search apply the change when it finishes
                wordOffsetDelta = offsetDelta;
                pendingWordIndex = currentWord.rowIndex;
                pendingPageIndex = currentWord.pageIndex;
                reloadPageIndex = currentWord.pageIndex;
            } else {
                // With no search running, the native page is reloaded now and a ready next word on
                // the same page gets the new text and shifted offset.
                reloadNativePage(pageIds[currentWord.pageIndex]);
                if (nextWord != null && nextWord.pageIndex == currentWord.pageIndex) {
                    if (pageIds == null || pageIds.length <= nextWord.pageIndex || nextWord.pageIndex < 0) {
                        nextWord = null;
                    } else {
                        nextWord.ocrResults.setPageID(pageIds[nextWord.pageIndex]);
                        nextWord.ocrResults.setIsTitle(false);
                        nextWord.ocrResults.load(null);
                        if (nextWord.rowIndex == currentWord.rowIndex) {
                            nextWord.offset += offsetDelta;
                        }
                    }
                }
            }
        }

        // Rebuild the text in the resultsView textBox.
        loadAllPageText();

        // The page's document is saved and its time set to now, in seconds, after the text
        // changed.
        if (pageIds != null && pageIds.length > currentWord.pageIndex) {
            DocumentModel docModel = new DocumentModel();
            PageProperties page;
            page = docModel.getPage(pageIds[currentWord.pageIndex]);
            long pageId = page.getDocument().getId();
            long nowTime = System.currentTimeMillis() / 1000;
            docModel.setDocumentProperties(pageId, page.getDocument());
            docModel.setDocTime(pageId, nowTime);

        }
        // The current word is released here; if a next word is ready the dialog shows it at once.
        if (!startSpellCheckOrFinish()) {
            // next word is ready, show it
            showSpellCheckDialog();
            return true;
        } else {
            return false; // search still running
        }
    }

    private Rect getWordRect(PageCursor currentWord) {
        Rect wordRect = null;
        PageCursor cursor = currentWord;
        if (cursor.ocrResults == null) {
            return null;
        }
        int rowIndex = cursor.rowIndex;
        if (rowIndex < 0 || cursor.ocrResults.getReferences() == null
                || rowIndex >= cursor.ocrResults.getReferences().size()) {
            return null;
        }
        List<Integer> refs = cursor.ocrResults.getReferences().get(rowIndex);
        if (cursor.word == null) {
            return null;
        }
        // Offsets are clamped to the reference list of the row, so a stale offset gives a smaller
        // or null rectangle rather than an exception.
        int endOffset = Math.max(0, Math.min(refs.size(), cursor.offset + cursor.word.length()));
        List<OcrResults.OcrResultsSequence> seqs = cursor.ocrResults.getSequences();
        if (seqs == null) {
            return null;
        }
        for (int k = Math.max(0, Math.min(refs.size(), cursor.offset)); k < endOffset; k++) {
            // A negative reference marks a space with no recognized sequence and adds nothing to
            // the rectangle.
            int seqIndex = refs.get(k);
            if (seqIndex < 0) {
                continue; // space
            }
            Rect seqRect = seqs.get(seqIndex).getRect();
            if (wordRect == null) {
                wordRect = new Rect(seqRect);
            } else {
                wordRect.union(seqRect);
            }
        }

        return wordRect;
    }

    private Image currentImage;
    final private Object lock = new Object();

    /**
     * The image is loaded. Show the pending dialog if one is waiting for it.
     */
    private void setPageBitmap(Bitmap b) {
        synchronized (lock) {
            pageBitmap = b;
            // The loaded page becomes whatever page was last requested; requestedPageIndex goes
            // back to -1 so a later request for the same page is not skipped.
            loadedPageIndex = requestedPageIndex;
            requestedPageIndex = -1;
            // A dialog that was waiting for this page (set in showSpellCheckDialog) is shown now
            // that its bitmap is available.
            if (loadPending) {
                showSpellCheckDialog();
            }
        }
    }

    /**
     * Find the next wrong word after currentWord. First time: page number,
     * region, row and offset will all be 0.
     * 
     * @param pageLanguages
     *            list of language names for the doc. Might be null.
     * @param page
     *            Page number in doc - use it to load OcrResults
     * @param region
     *            Region index
     * @param row
     *            Row index
     * @param offset
     *            char offset within row
     */
    public static String findWrongWord(String[] pageLanguages, long[] ids, int page, int region, int row,
            int offset, int[] info, String[] suggestions, boolean reviewEveryWord) {
        String[] newWord;

        // Path to the data folder
        String dataPath = FileUtils.getDataDirectory(MyApplication.getAppContext())
                .getAbsolutePath();

        newWord = new String[] { null };
        if (!FindNextWrongWord(dataPath, pageLanguages, ids, page, region, row, offset, info, newWord,
                suggestions, reviewEveryWord)) {
            return null;
        }
        return newWord[0];
    }

    /**
     * Set or clear the progress spinner. Call the setter on the main thread.
     * 
     * @param visible
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Write the joined OCR text to the file path/fileName as UTF-8 with a BOM.
     *
     */
    @Override
    public void onSelectDirectory(String path) {
        DirectoryChooserFragment fragment = chooserDialog;
        String fileName = exportFileName;
        fragment.dismiss();

        BufferedOutputStream out = null;
        byte[] buffer = null;
        IOException error = null;

        try {
            // joinedText is encoded as UTF-8; on failure buffer stays null.
            buffer = joinedText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        File outFile = new File(path, fileName);
        try {

            out = new BufferedOutputStream(new FileOutputStream(outFile));

            // Write a BOM to enforce UTF-8
            try {
                out.write((byte) 0xEF);
                out.write((byte) 0xBB);
                out.write((byte) 0xBF);

                // Write the rest of the file
                for (int i = 0; i < buffer.length; i++) {
                    out.write((int) buffer[i]);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = e;
            }
        } catch (FileNotFoundException e1) {
            error = e1;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    error = e;
                }
            }
        }
        if (error != null) {
            Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            AppUtils.markFeatureUsed(activity, "FEATURE_SAVE_AS_TEXT");
        }
        String msg;
        Resources res = getResources();
        if (res != null) {
            String folderPath = AppUtils.getFolderDisplayName(new File(path));
            if (folderPath != null && folderPath.length() > 0) {
                msg = String.format(res.getString(R.string.txt_export_succeeded_to_folder), folderPath);
            } else {
                msg = res.getString(R.string.txt_export_succeeded);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.txt_export_succeeded, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancelChooser() {
        chooserDialog.dismiss();
    }

    // Highlight the word's rectangle with a border and draw a frame around
    // the bitmap.
    private void highlightWordRegion(Bitmap croppedBitmap, Rect wordRect) {
        int maxx = croppedBitmap.getWidth();
        int maxy = croppedBitmap.getHeight();
        int rightLimit = maxx - 1;
        int bottomLimit = maxy - 1;
        int y1, y2;
        boolean doTop, doBottom;
        final int highlightColor = 0xff4fa5d5;

        // Draw horizontal lines - top and bottom
        y1 = Math.max(wordRect.top - 1, 0);
        y2 = Math.min(wordRect.bottom + 1, bottomLimit);
        doTop = (wordRect.top >= 0 && wordRect.top < maxy);
        doBottom = (wordRect.bottom >= 0 && wordRect.bottom < maxy);

        for (int x = Math.max(wordRect.left, 0); x <= Math.min(wordRect.right, rightLimit); x++) {
            if (doTop) {
                croppedBitmap.setPixel(x, wordRect.top, highlightColor);
                croppedBitmap.setPixel(x, y1, highlightColor);// outside line
            }
            if (doBottom) {
                croppedBitmap.setPixel(x, wordRect.bottom, highlightColor);
                croppedBitmap.setPixel(x, y2, highlightColor);
            }
        }

        // draw vertical lines - left and right
        int x1, x2;
        x1 = Math.max(wordRect.left - 1, 0);
        x2 = Math.min(wordRect.right + 1, rightLimit);
        for (int y = Math.max(wordRect.top, 0); y <= Math.min(wordRect.bottom, bottomLimit); y++) {
            if (wordRect.left >= 0 && wordRect.left < maxx) {
                croppedBitmap.setPixel(wordRect.left, y, highlightColor);
                croppedBitmap.setPixel(x1, y, highlightColor); // outside line
            }
            if (wordRect.right >= 0 && wordRect.right < maxx) {
                croppedBitmap.setPixel(wordRect.right, y, highlightColor);
                croppedBitmap.setPixel(x2, y, highlightColor);
            }
        }
        // draw edge lines (on top of everything else)
        final int edgeColor = 0xffcccccc;
        for (int x = 0; x < maxx; x++) {
            croppedBitmap.setPixel(x, 0, edgeColor); // top
            croppedBitmap.setPixel(x, 1, edgeColor); // top
            croppedBitmap.setPixel(x, maxy - 2, edgeColor); // bottom
            croppedBitmap.setPixel(x, bottomLimit, edgeColor); // bottom2

        }

        for (int y = 0; y < maxy; y++) {

            croppedBitmap.setPixel(0, y, edgeColor); // left
            croppedBitmap.setPixel(1, y, edgeColor);
            croppedBitmap.setPixel(maxx - 2, y, edgeColor); // right
            croppedBitmap.setPixel(rightLimit, y, edgeColor);
        }
    }

    /**
     * Advance the text cursor by one word. in 2 cases:
     * <ol>
     * <li>initial, when current is null. <br/>
     * Return a cursor on the first page, with the row set to the start row of
     * the first region. Fill the OcrResults field
     * <li>current is not null.<br/>
     * Advance the current cursor by the word length. if the offset >= row
     * length, advance the row and reduce the offset by the row length; if the
     * current cursor was marked hyphenated, also advance the offset past the
     * hyphen. if the row > region last row, advance the region and set the row.
     * if region > page last region, advance the page and set region and row to
     * 0.
     * </ol>
     * 
     * @param cursor
     * @return the advanced cursor, or null at the end of the document
     */
    private PageCursor advanceCursor(PageCursor cursor) {
        // A null cursor yields the first page's start row of the first region; the offset is 0,
        // and the first call therefore checks from the beginning.
        PageCursor nextCursor = new PageCursor();

        if (cursor == null) {
            if (pageIds == null || pageIds.length < 1) {
                return null;
            }
            nextCursor.ocrResults = new OcrResults();
            nextCursor.ocrResults.setPageID(pageIds[0]);
            nextCursor.ocrResults.setIsTitle(false);

            synchronized (this) {
                nextCursor.ocrResults.load(null);
            }
            nextCursor.rowIndex = nextCursor.ocrResults.getRegions().size() > 0
                    ? nextCursor.ocrResults.getRegions().get(nextCursor.regionIndex).getStartRow() : 0;

            return nextCursor;

        }
        // The next position starts right after the current word; rows wrap by subtracting the row
        // length.
        int wordLen = cursor.word.length();
        // Advance the offset by the word len
        nextCursor.offset = cursor.offset + wordLen;

        int currRowLen = cursor.ocrResults.getText().get(cursor.rowIndex).length();

        // Start from the current row, region and page
        nextCursor.rowIndex = cursor.rowIndex;
        nextCursor.regionIndex = cursor.regionIndex;
        nextCursor.pageIndex = cursor.pageIndex;
        if (cursor.ocrResults == null) {
            if (cursor.pageIndex >= pageIds.length) {
                return null;
            }
            cursor.ocrResults = new OcrResults();
            cursor.ocrResults.setPageID(pageIds[cursor.pageIndex]);
            cursor.ocrResults.setIsTitle(false);
            synchronized (this) {
                cursor.ocrResults.load(null);
            }

        }
        nextCursor.ocrResults = cursor.ocrResults;

        // case 1: offset still within the row
        if (nextCursor.offset < currRowLen) {
            return nextCursor;
        }

        // restart the cursor with a new row, offset
        nextCursor.offset -= currRowLen;
        nextCursor.rowIndex++;
        // Skip the hyphen of a word hyphenated at the end of the row
        if (cursor.hyphenated) {
            nextCursor.offset++;
        }

        // case 2: region doesn't include the row
        if (nextCursor.rowIndex > cursor.ocrResults.getRegions().get(cursor.regionIndex).getEndRow()) {
            // Try to open next region in page
            nextCursor.regionIndex++;
            if (nextCursor.regionIndex < cursor.ocrResults.getRegions().size()) {
                // Start row of next region. Start offset is 0
                nextCursor.rowIndex = cursor.ocrResults.getRegions().get(nextCursor.regionIndex).getStartRow();
                nextCursor.offset = 0;
                return nextCursor;
            }
            // case 3: next page. do the first region: get the next page
            nextCursor.offset = 0;
            nextCursor.rowIndex = 0;
            nextCursor.regionIndex = 0;
            nextCursor.pageIndex++;
            if (nextCursor.pageIndex >= pageIds.length) {
                return null; // At end
            }
            nextCursor.ocrResults = new OcrResults();
            nextCursor.ocrResults.setPageID(pageIds[nextCursor.pageIndex]);
            nextCursor.ocrResults.setIsTitle(false);
            synchronized (this) {
                nextCursor.ocrResults.load(null);
            }
            // Set the row to be the start of the first region
            nextCursor.rowIndex = nextCursor.ocrResults.getRegions().size() > 0
                    ? nextCursor.ocrResults.getRegions().get(nextCursor.regionIndex).getStartRow() : 0;

        }
        return nextCursor;
    }

    public boolean loadAllPageText() {

        if (pageIds == null || pageIds.length == 0) {
            return false;
        }
        // Pages are joined with one empty line between them, none after the last.
        List<String> care = new ArrayList<String>();
        for (int i = 0; i < pageIds.length; i++) {
            OcrResults pageOcr = new OcrResults();
            pageOcr.setIsTitle(false);
            pageOcr.setPageID(pageIds[i]);
            pageOcr.load(null);
            care.addAll(pageOcr.getText());
            if (i < pageIds.length - 1) {
                care.add("");
            }
        }
        ocrLines = care;
        StringBuilder builder = new StringBuilder();
        for (String line : ocrLines) {
            // Lines end with CRLF in both the view and the exported or shared text.
            builder.append(line + "\r\n");
        }
        joinedText = builder.toString();
        resultsView.setText(builder);
        return true;
    }

    // Return true if the word starts with an uppercase letter and all
    // following letters have the same case as the second one
    boolean isWordLike(String word) {
        boolean doUpper;
        int len = word.length();
        // Single letters are never treated as words for lowercase variants.
        if (len < 2) {
            return false;
        }
        if (!isLetterChar(word.charAt(0)) || !isUpperCaseChar(word.charAt(0))) {
            return false;
        }
        // The second letter sets the case the rest must follow, so "Paris" and "NASA" qualify and
        // "McDonald" does not.
        doUpper = isUpperCaseChar(word.charAt(1));
        for (int i = 2; i < len; i++) {
            char c = word.charAt(i);
            if (!isLetterChar(c) || isUpperCaseChar(c) != doUpper) {
                return false;
            }
        }
        return true;
    }

    // Return true if the character is a letter; the fallback checks Latin or Cyrillic
    private boolean isLetterChar(char c) {

        // Character methods throwing falls back to ranges covering only basic Latin and the basic
        // Cyrillic alphabet.
        try {
            return Character.isAlphabetic(c);
        } catch (Throwable t) { // Fallback when Character.isAlphabetic is unavailable

            return (c >= (char) 0x61 && c <= (char) 0x7a) // a..z
                    || (c >= (char) 0x41 && c <= (char) 0x5a) // A..Z
                    || (c >= (char) 0x410 && c <= (char) 0x42f) // А..Я
                    || (c >= (char) 0x430 && c <= (char) 0x44f); // а..я
        }
    }

    // Return true if the character is uppercase; the fallback checks Latin or Cyrillic
    private boolean isUpperCaseChar(char c) {
        try {
            return Character.isUpperCase(c);
        } catch (Throwable t) {
            return (c >= (char) 0x41 && c <= (char) 0x5a) // A..Z
                    || (c >= (char) 0x410 && c <= (char) 0x42f); // А..Я
        }

    }

    /**
     * Scan the suggestion list and add lower-case versions of capitalized or
     * uppercase words, up to 8 suggestions. The lowercase versions are added
     * at the end of the list.
     */
    void addLowercaseVariants(PageCursor cursor) {
        int i;

        if (cursor.suggestionCount == 0) {
            return;
        }
        if (cursor.suggestions == null || cursor.suggestions.length == 0) {
            return;
        }
        ArrayList<String> suggestions = new ArrayList<String>();
        for (i = 0; i < cursor.suggestions.length; i++) {
            if (cursor.suggestions[i] == null || cursor.suggestions[i].equals("")) {
                continue;
            }
            suggestions.add(cursor.suggestions[i]);
        }
        int originalCount = suggestions.size();
        if (originalCount == 0) {
            return;
        }
        for (i = 0; i < originalCount; i++) {
            // Variants stop once the list reaches 8 entries, originals included.
            if (suggestions.size() >= 8) {
                break;// No need to add more variants
            }
            // Make a lowercase variant
            String wd = suggestions.get(i);
            if (isWordLike(wd)) {
                String newSuggestion = wd.toLowerCase();

                boolean doit = true;
                // A lowercase variant already in the list is not added twice.
                for (int j = 0; j < suggestions.size(); j++) {
                    if (newSuggestion.equals(suggestions.get(j))) {
                        doit = false;
                        break;
                    }
                }
                if (doit) {
                    suggestions.add(newSuggestion); // Add only if this word is not
                                                    // a suggestion yet
                }
            }
        }
        // The cursor's array is replaced only when something was added, and the new array has no
        // null or empty entries.
        if (originalCount == suggestions.size()) {
            return; // no change
        }
        // Copy the new list back to the cursor suggestions
        String[] newList = new String[suggestions.size()];
        for (i = 0; i < suggestions.size(); i++) {
            newList[i] = suggestions.get(i);
        }
        cursor.suggestionCount = newList.length;
        cursor.suggestions = newList;
    }

    public static native void reloadNativePageFull(String folderName, String docTitle, long pageID);

    public static native void reloadNativePage(long pageID);

    public static native boolean FindNextWrongWord(String dataDir, String[] langs, long[] pageIDS, int page,
            int region, int row, int offset, int[] lineResult, String[] wrongString, String[] suggestions,
            boolean reviewEveryWord);

    public static native boolean isInDictionary(String word);

    public static native boolean isLetter(char c);

    // Finds the next wrong word in the background and stores it in nextWord
    class SpellCheckTask extends AsyncTask<Void, Void, Void> {
        private PageCursor cursor;

        SpellCheckTask(PageCursor aCursor) {
            cursor = aCursor;
        }

        @Override
        protected void onPostExecute(Void result) {

            synchronized (PageOcrResultsFragment.this) { // nextWord not used on
                                                         // background
                spellCheckTask = null;
                // A restart request discards the found word and starts a new search from the
                // current word; with no current word the request is dropped.
                if (reloadRequested && currentWord != null) {
                    // cancel work - start a new search.
                    reloadRequested = false;
                    nextWord = null;
                        startSpellCheckIfIdle(); // nextWord == null because we
                                                 // just set it null
                        return; // Work in progress, back to work
                }
                reloadRequested = false; // just for safety
                // Applies a replacement made while this search ran: the next word on that page is
                // shifted if in the same row, and that page's text reloaded unless it shares the
                // current word's results.
                if (pendingPageIndex >= 0) {
                    if (reloadPageIndex >= 0) {
                        // A word was replaced while the search was running.
                        // If the next word is on the changed page, adjust it
                        // and reload the page
                        if (nextWord != null) {
                            if (pendingPageIndex == nextWord.pageIndex) {
                                if (pendingWordIndex == nextWord.rowIndex) {
                                    nextWord.offset += wordOffsetDelta;
                                }
                                reloadNativePage(pageIds[reloadPageIndex]);
                                if (currentWord != null && nextWord.ocrResults != currentWord.ocrResults) {
                                    // Reload the changed page's OcrResults
                                    nextWord.ocrResults.setPageID(pageIds[pendingPageIndex]);
                                    nextWord.ocrResults.setIsTitle(false);
                                    nextWord.ocrResults.load(null);
                                }
                            }
                        } else {
                            reloadNativePage(pageIds[reloadPageIndex]);
                        }
                    }

                    // clear any pending request, since we done it
                    pendingWordIndex = -1;
                    pendingPageIndex = -1;
                    reloadPageIndex = -1;
                    wordOffsetDelta = 0;
                }
                if (nextWord != null) { // found a suggestion
                    // The dialog opens only when no word is on screen; otherwise the found word
                    // waits in nextWord until the current one is answered.
                    if (currentWord == null) {
                        if (spellCheckActive) {
                            showSpellCheckDialog();
                        }
                    }
                } else {// ran off the end of the book. done!
                    setProgressVisible(false);
                    getActivity();
                    spellCheckExhausted = true;
                    if (currentWord == null && spellCheckActive) {
                        finishSpellCheck();
                    }
                }
            } // synchronized

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            synchronized (PageOcrResultsFragment.this) { // Coordinate with
                                                         // accepting word
                spellCheckTask = this;
            }
            super.onPreExecute();
        }

        @Override
        // Advance the cursor past the current word, find the next wrong word
        // after it and store it in nextWord (null when there is none).
        protected Void doInBackground(Void... params) {
            int pageIndex, regionIndex, rowIndex, offset;
            if (pageLanguages == null || pageLanguages.length < 1 || pageIds == null || pageIds.length < 1) {
                synchronized (PageOcrResultsFragment.this) {
                    nextWord = null; // All done
                }
                return null;
            }
            // The cursor is advanced under the fragment lock because acceptWord may change the
            // same OcrResults.
            synchronized (PageOcrResultsFragment.this) {
                cursor = advanceCursor(cursor);
                pageIndex = cursor != null ? cursor.pageIndex : 0;
                regionIndex = cursor != null ? cursor.regionIndex : 0;
                rowIndex = cursor != null ? cursor.rowIndex : 0;
                offset = cursor != null ? cursor.offset : 0;

                // A replacement made before the search got here is reloaded into the native page
                // now so the search reads the new text; pendingPageIndex stays set for
                // onPostExecute.
                if (pendingPageIndex >= 0) {
                    reloadNativePage(pageIds[reloadPageIndex]);
                    reloadPageIndex = -1;
                    wordOffsetDelta = 0;
                }
            }
            if (cursor == null) {
                synchronized (PageOcrResultsFragment.this) {
                    nextWord = null;
                } // All done
                return null;
            }
            PageCursor newWord = new PageCursor();
            // The native search fills up to 11 suggestions and writes page, region, row, offset,
            // suggestion count and hyphen flag into info[0..5].
            newWord.suggestions = new String[11];
            int[] info = new int[6];
            String wrong = findWrongWord(pageLanguages, pageIds, pageIndex, regionIndex,
                    rowIndex, offset, info, newWord.suggestions, isReviewEveryWord());
            synchronized (PageOcrResultsFragment.this) {

                if (wrong == null) {
                    nextWord = null; // All done
                } else {
                    newWord.pageIndex = info[0];
                    newWord.regionIndex = info[1];
                    newWord.rowIndex = info[2];
                    newWord.offset = info[3];
                    newWord.hyphenated = (info[5] != 0); // In-hyphen.
                    newWord.found = true;
                    newWord.word = wrong;
                    newWord.suggestionCount = info[4];
                    // If the cursors point to the same page, use one page
                    // reference
                    // for both
                    if (cursor.pageIndex == newWord.pageIndex) {
                        newWord.ocrResults = cursor.ocrResults;
                    } else {
                        // skipped pages - get OcrResults for new page
                        newWord.ocrResults = new OcrResults();
                        newWord.ocrResults.setPageID(pageIds[newWord.pageIndex]);
                        newWord.ocrResults.setIsTitle(false);
                        synchronized (PageOcrResultsFragment.this) {
                            newWord.ocrResults.load(null);
                        }

                    }
                    nextWord = newWord;
                }
            } // synchronized
            return null;
        }
    }

    // Load a Bitmap of an Image in the background, optionally detecting its
    // orientation first. Set the Bitmap in pageBitmap when done
    private class ImageLoadTask extends AsyncTask<Image, Void, Bitmap> {
        int rotationDegrees = 0;
        Bitmap bitmap = null;
        boolean doRotationDetection = false;

        ImageLoadTask(boolean doRotationDetection) {
            this.doRotationDetection = doRotationDetection;
        };

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (bitmap == null) {
                return;
            }
            // The first load of a page runs orientation detection; the reload after a rotation
            // passes false so detection does not repeat.
            if (doRotationDetection) {
                new OrientationTask().execute();
            } else {
                setPageBitmap(bitmap);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Bitmap doInBackground(Image... params) {
            Image x = params[0];
            if (x == null) {
                return null;
            }
            switch (x.getSize().getOrientation()) {
            case ROTATE_180:
                rotationDegrees = 180;
                break;
            case ROTATE_270:
                rotationDegrees = 270;
                break;
            case ROTATE_90:
                rotationDegrees = 90;
                break;
            default:
                break;

            }
            Image.ImageSize size = currentImage.getSize();

            // Keep the pixel count in a fixed, reasonably low range
            int w = size.getWidth();
            int h = size.getHeight();
            // For a 90 or 270 degree orientation the stored width and height swap, so the target
            // size is computed on the rotated dimensions.
            if (rotationDegrees == 90 || rotationDegrees == 270) {
                w = size.getHeight();
                h = size.getWidth();
            }

            // Set the scale so that the largest image is about 3000*3000
            double scale = (double) (w * h) / 9000000.0;
            int rew, reh;
            if (scale > 1.0) {
                scale = Math.sqrt(scale);
                reh = (int) ((h / scale) + 0.5);
                rew = (int) ((w / scale) + 0.5);
                // imageScale is read by showSpellCheckDialog to map word rectangles from full-size
                // image coordinates into this bitmap's coordinates.
                imageScale = scale;

            } else {
                reh = h;
                rew = w;
                imageScale = 1.0;// save the requested scale
            }
            bitmap = currentImage.getScaledBitmap(rew, reh, null, Image.RestrictMemory.NONE);
            // getScaledBitmap may return a bitmap larger than requested; it is scaled down again
            // and the larger one recycled only when a new bitmap was actually created.
            if (bitmap.getHeight() > reh || bitmap.getWidth() > rew) {
                Bitmap c = Bitmap.createScaledBitmap(bitmap, rew, reh, true);
                if (c != bitmap) {
                    bitmap.recycle();
                    bitmap = c;
                }
            }
            log.d("Big bitmap (source " + w + "x" + h + ", requested " + rew + "x" + reh + ", actual "
                    + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            return bitmap;
        }

        /*
         * Detect the orientation of the loaded bitmap. If the image gets
         * rotated, load its bitmap again.
         */
        private class OrientationTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected void onPostExecute(Void result) {
                // A null bitmap here also results from a detection exception returning early only
                // if bitmap was already null; normally it means a rotation was applied to
                // currentImage.
                if (bitmap == null) { // This means we rotated the image
                    new ImageLoadTask(false).execute(currentImage);
                } else {
                    setPageBitmap(bitmap);
                }
            };

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            };

            @Override
            protected Void doInBackground(Void... params) {
                long start = System.nanoTime();
                int result;
                try {
                    result = ThresholdNative.DetectOrientation(bitmap);
                } catch (Throwable t) {
                    log.e("OcrPageFragment::GetInputStreamAsyncTask::DetectOrientationTask: DetectOrientation threw "
                            + t.getMessage());
                    return null;
                }
                long end = System.nanoTime();
                // Use result of orientation detection
                log.d("Orientation detection CPU time " + (end - start) / 1000000);
                log.d("Orientation detection result " + result);
                int rotation = 0;
                // Detection results 0 and 2 leave the rotation at 0, so no rotation is applied for
                // them; any other result is added to the image's current quarter-turn count modulo
                // 4.
                if (result != 0 && result != 2) {
                    // Combine with the current image orientation
                    int currentRotation = getImageRotation();
                    if (currentRotation >= 0) {
                        rotation = currentRotation;
                    }
                    // Example: current rotation 3 and result 3 give (3 + 3) % 4 = 2.
                    rotation = (rotation + result) % 4;
                }
                if (rotation != 0) {
                    // Detected rotation. Apply it to the current document image
                    // so
                    // it
                    // is saved.
                    ImageOrientation orientation = ImageOrientation.fromQuarterTurns(rotation);
                    currentImage.setOrientation(orientation);
                    // Clearing bitmap tells onPostExecute that the image was rotated and must be
                    // loaded again without detection.
                    bitmap = null;
                }
                return null;
            }

        }
    }

    // Load the page's Image, then load its bitmap in the background.
    private class PageLoadTask extends AsyncTask<Integer, Void, Image> {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Image doInBackground(Integer... params) {
            int pageNumber = params[0];
            // Under lock the previous bitmap is recycled and loadedPageIndex reset before the new
            // page is fetched, so showSpellCheckDialog never crops a bitmap belonging to another
            // page.
            synchronized (lock) {
                requestedPageIndex = pageNumber;
                loadedPageIndex = -1;
                if (pageBitmap != null) {
                    pageBitmap.recycle();
                }
                pageBitmap = null;
            }
            // An out-of-range page index clears currentImage and returns null, so onPostExecute
            // starts no bitmap load and pageBitmap stays null.
            if (pageNumber < 0 || pageIds == null || pageIds.length <= pageNumber) {
                currentImage = null;
            } else {
                long pageId = pageIds[pageNumber];
                DocumentModel docModel = new DocumentModel();
                currentImage = docModel.getCroppedImage(pageId);
                return currentImage;
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Image result) {
            if (result == null) {
                return; // No image
            }
            new ImageLoadTask(true).execute(result);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
