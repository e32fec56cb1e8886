package com.quatetix.bookscanner.controller;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetix.bookscanner.Background;
import com.quatetix.bookscanner.R;
import com.quatetix.bookscanner.TestImages;
import com.quatetix.bookscanner.common.CommonPreferences;
import com.quatetix.bookscanner.model.DocumentInfo;
import com.quatetix.bookscanner.model.DocumentModel;
import com.quatetix.bookscanner.model.PageProperties;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import premium.account.status.provider.PremiumStatusProvider;

/**
 * Tests drive DocumentListActivity through its views, menus and dialogs, and check results through
 * the list's cursor and the model.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DocumentModel model = new DocumentModel();
    private DocumentListActivity activity;
    /**
     * Counts every page image made in a test so each gets its own file. Documents of 2 and then 1
     * pages write p0.jpg, p1.jpg and p2.jpg.
     */
    private int images;

    /**
     * Without the accepted licence the activity opens the licence screen instead of the list. The
     * licence test removes this flag again.
     */
    @Before
    public void eulaAccepted() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EULA_ACCEPTED", true).commit();
    }

    /**
     * Adds a document with the given number of 40×60 JPEG pages and returns its id.
     */
    private long document(String name, int pages) throws IOException {
        DocumentInfo info = new DocumentInfo();
        info.setName(name);
        long id = model.addDocument(info);
        for (int i = 0; i < pages; i++) {
            model.addPage(id, TestImages.jpeg(tmp.getRoot(), "p" + images++ + ".jpg", 40, 60).getPath(),
                    false, new PageProperties(model.getDocument(id)));
        }
        return id;
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
    }

    private DocumentListViewFragment shownList() {
        // Each tab's list lives in its own fragment, tagged with the name of that tab's ProcType.
        return (DocumentListViewFragment) activity.getFragmentManager().findFragmentByTag(activity.currentProcType.name());
    }

    private AbsListView listView() {
        return (AbsListView) shownList().getView().findViewById(R.id.docItemView);
    }

    /**
     * Reads the names from the adapter's cursor, so they come in query order and include rows not
     * laid out on screen.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        Cursor c = ((CursorAdapter) listView().getAdapter()).getCursor();
        // A missing or closed cursor reads as no rows instead of throwing.
        if (c == null || c.isClosed()) {
            return names;
        }
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("doc_name")));
        }
        return names;
    }

    /**
     * Compares whole lists, so the order of the rows is checked as well.
     */
    private void awaitNames(String... expected) {
        Background.await(() -> names().equals(asList(expected)));
    }

    /**
     * findRow only sees rows that are laid out, so this waits until the list has drawn the row.
     */
    private View row(String name) {
        Background.await(() -> findRow(name) != null);
        return findRow(name);
    }

    private View findRow(String name) {
        AbsListView list = listView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.documentItemNameView);
            // getText() may return a styled CharSequence, which equals() would not match against a
            // String.
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What the document's popup menu item does (the menu is opened from the row's options button). */
    private void menu(String name, int itemId) {
        row(name).findViewById(R.id.documentOptionsMenu).performClick();
        shownList().onMenuItemClick(new RoboMenuItem(itemId));
        Background.await(() -> true);
    }

    /**
     * The cast assumes a framework AlertDialog. The copy offer is a support-library dialog and is
     * read through ShadowDialog instead.
     */
    private AlertDialog dialog(String tag) {
        Background.await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void startsWithTheDatabaseAttachedTheDefaultsSetAndTheDocumentsListed() throws Exception {
        start();
        // The empty view shows once the first load, with no documents, has finished.
        Background.await(() -> activity.findViewById(R.id.docListEmpty).isShown());
        // Defaults written on start: ten recent documents, and background backup on.
        assertEquals(10, CommonPreferences.Keys.NUM_RECENT_DOCUMENTS.getIntValue());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(CommonPreferences.Keys.BACKUP_BACKGROUND_SERVICE.getKey(), false));

        document("Letter", 2);
        // The document was added after start, so the list has to reload to see it.
        activity.reloadLists();
        awaitNames("Letter");
        assertFalse(activity.findViewById(R.id.docListEmpty).isShown());
        assertEquals("2 pages", ((TextView) row("Letter").findViewById(R.id.documentItemPagesView)).getText().toString());

        // a finger's tap on the row opens the document's pages
        View row = row("Letter");
        // Real touch events rather than performClick, at a point a third of the way across the row
        // and halfway down.
        float x = row.getLeft() + row.getWidth() / 3f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        listView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, under the long-press timeout, so the list sees
        // a tap. Idling a second of looper time runs the click the list posts.
        listView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PageGridActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstStartAsksForTheLicenceAndEndsWithoutIt() {
        // Without the flag the activity behaves as on a first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("EULA_ACCEPTED").commit();
        start();
        Intent eula = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());

        // A cancelled licence result ends the activity.
        shadowOf(activity).receiveResult(eula, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browsesAllFavouritesAndRecentSortedAndFiltered() throws Exception {
        long beta = document("Beta", 2);
        long alpha = document("Alpha", 1);
        long gamma = document("Gamma", 3);
        // Only Alpha is a favourite. The access times make Gamma the latest and Beta the oldest,
        // so the default order is Gamma, Alpha, Beta.
        model.setDocumentFavoriteRank(alpha, 1);
        model.setDocAccessTime(beta, 1000);
        model.setDocAccessTime(alpha, 2000);
        model.setDocAccessTime(gamma, 3000);
        start();
        awaitNames("Gamma", "Alpha", "Beta");

        // Choosing the same sort again reverses it.
        shadowOf(activity).clickMenuItem(R.id.menuSortName);
        awaitNames("Alpha", "Beta", "Gamma");
        shadowOf(activity).clickMenuItem(R.id.menuSortName);
        awaitNames("Gamma", "Beta", "Alpha");
        // By pages, Gamma has 3, Beta 2 and Alpha 1. The choice is saved as the enum's ordinal, so
        // reordering DocListSortBy changes what saved values mean.
        shadowOf(activity).clickMenuItem(R.id.menuSortPages);
        awaitNames("Gamma", "Beta", "Alpha");
        assertEquals(DocumentModel.DocListSortBy.PAGES.ordinal(),
                PreferenceManager.getDefaultSharedPreferences(app).getInt("DLA_SORT_DOCS_BY", -1));

        shadowOf(activity).clickMenuItem(R.id.menuFilter);
        ((EditText) activity.findViewById(R.id.docListFilter)).setText("amm");
        // Only Gamma contains "amm".
        awaitNames("Gamma");

        // the filter stays on the list of another tab; no match is not "no documents"
        activity.findViewById(R.id.tabFavorites).performClick();
        // Alpha, the only favourite, fails the filter, yet the empty view stays hidden.
        awaitNames();
        assertFalse(shownList().getView().findViewById(R.id.docListEmpty).isShown());
        activity.findViewById(R.id.tabRecent).performClick();
        awaitNames("Gamma");
        // and on a tab shown again
        Cursor shown = ((CursorAdapter) listView().getAdapter()).getCursor();
        activity.findViewById(R.id.tabAll).performClick();
        activity.findViewById(R.id.tabRecent).performClick();
        // Waits for a cursor other than the one shown before, so the filter is checked on the
        // reloaded list.
        Background.await(() -> ((CursorAdapter) listView().getAdapter()).getCursor() != shown);
        assertEquals(asList("Gamma"), names());
        ((EditText) activity.findViewById(R.id.docListFilter)).setText("");
        awaitNames("Gamma", "Alpha", "Beta");

        // the document opened heads Recent
        View row = row("Beta");
        // Passing Beta's id opens it and makes it the latest accessed. Leaving Recent and coming
        // back reloads that list.
        listView().performItemClick(row, listView().getPositionForView(row), beta);
        assertEquals(PageGridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tabAll).performClick();
        activity.findViewById(R.id.tabRecent).performClick();
        awaitNames("Beta", "Gamma", "Alpha");
    }

    @Test
    public void togglesTheFavouriteMark() throws Exception {
        long id = document("Receipt", 1);
        long other = document("Invoice", 1);
        start();
        ((CheckBox) row("Receipt").findViewById(R.id.documentItemFavView)).performClick();
        // Ticking the checkbox gives the document favourite rank 1.
        Background.await(() -> model.getDocument(id).getFavoriteRank() == 1);

        activity.findViewById(R.id.tabFavorites).performClick();
        awaitNames("Receipt");
        // The Favourites row loads its own thumbnail.
        Background.await(() -> ((ImageView) row("Receipt").findViewById(R.id.documentItemImageView)).getDrawable() != null);

        // the mark moves: the Favourites row now shows the other document, the thumbnail stays on All
        activity.findViewById(R.id.tabAll).performClick();
        ((CheckBox) row("Receipt").findViewById(R.id.documentItemFavView)).performClick();
        ((CheckBox) row("Invoice").findViewById(R.id.documentItemFavView)).performClick();
        // Waits for both marks to reach the model before the tab changes.
        Background.await(() -> model.getDocument(id).getFavoriteRank() == 0 && model.getDocument(other).getFavoriteRank() == 1);
        activity.findViewById(R.id.tabFavorites).performClick();
        awaitNames("Invoice");
        Background.await(() -> ((ImageView) row("Invoice").findViewById(R.id.documentItemImageView)).getDrawable() != null);
        activity.findViewById(R.id.tabAll).performClick();
        // A recycled bitmap would throw when drawn, so the All rows must still hold live bitmaps
        // after the Favourites list changed rows.
        for (String name : asList("Receipt", "Invoice")) {
            ImageView thumbnail = (ImageView) row(name).findViewById(R.id.documentItemImageView);
            assertFalse(name, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().isRecycled());
        }
    }

    @Test
    public void renamesADocumentButNotToAnEmptyName() throws Exception {
        long id = document("Draft", 1);
        start();
        menu("Draft", R.id.menuDocRename);
        AlertDialog rename = dialog("DOCUMENT_RENAME");
        EditText nameEdit = (EditText) rename.findViewById(R.id.documentNameEdit);
        assertEquals("Draft", nameEdit.getText().toString());

        // A name of blanks counts as empty. The dialog stays open and a toast explains why.
        nameEdit.setText("   ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.error_document_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        nameEdit.setText("Contract");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNames("Contract");
        assertEquals("Contract", model.getDocument(id).getName());
        assertFalse(rename.isShowing());
    }

    @Test
    public void copiesADocumentBehindTheUpgradeOffer() throws Exception {
        document("Invoice", 2);
        start();
        menu("Invoice", R.id.menuDocCopy);
        // The upgrade offer is a support-library dialog, not a tagged DialogFragment, so it is
        // read through ShadowDialog.
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Declining the offer still makes the copy.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitNames("Invoice", "Invoice");
        assertEquals(app.getString(R.string.document_copy_succeeded), ShadowToast.getTextOfLatestToast());
        // Every copy carries both pages of the original.
        Cursor copies = model.getDocumentList(null, DocumentModel.DocListSortBy.TIME, DocumentModel.SortOrder.DESC, 0, -1);
        while (copies.moveToNext()) {
            assertEquals(2, copies.getInt(copies.getColumnIndex("doc_num_pages")));
        }
        copies.close();

        // This time the offer is accepted. BuyNowActivity starts and the copy is still made,
        // giving three documents.
        menu("Invoice", R.id.menuDocCopy);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Background.await(() -> true);
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyNowActivity.class.getName(), upgrade.getComponent().getClassName());
        awaitNames("Invoice", "Invoice", "Invoice");
    }

    @Test
    public void aPremiumUserCopiesWithoutTheOffer() throws Exception {
        // Set before start, so the copy goes ahead with no offer dialog.
        PremiumStatusProvider.getInstance(app).status = 2;
        document("Notes", 1);
        start();
        menu("Notes", R.id.menuDocCopy);
        assertNull(ShadowDialog.getLatestDialog());
        awaitNames("Notes", "Notes");
    }

    @Test
    public void deletesOneOrSeveralDocumentsWithAndWithoutConfirmation() throws Exception {
        document("One", 1);
        document("Two", 1);
        document("Three", 1);
        long four = document("Four", 1);
        start();
        awaitNames("Four", "Three", "Two", "One");

        // Deletes one document from its row menu, confirmed in the tagged dialog.
        menu("One", R.id.menuDocDelete);
        AlertDialog confirm = dialog("DOCUMENT_DELETE");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNames("Four", "Three", "Two");

        // A click on the image area selects the row instead of opening it, and starts the action
        // mode.
        row("Two").findViewById(R.id.documentItemImageLayoutView).performClick();
        row("Three").findViewById(R.id.documentItemImageLayoutView).performClick();
        assertEquals(2, activity.selectedIds.size());
        activity.getActionMode().getMenu().performIdentifierAction(R.id.menuDeleteSelected, 0);
        // Deleting the selection also closes the action mode.
        dialog("DOCUMENT_DELETE").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitNames("Four");
        assertNull(activity.getActionMode());

        // Started directly with a fragment built with true. This deletion finishes with no button
        // pressed.
        com.quatetix.bookscanner.common.IoUtils.startDocumentTask(activity, new long[]{four},
                new DocumentDeleteDialogFragment(true), "DOCUMENT_DELETE", true);
        awaitNames();
        assertNull(model.getDocument(four));
    }
}
