package com.fenlerel.pdf.example;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenlerel.pdf.PDFDestination;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFOutline;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.content.ContentProperties;
import com.fenlerel.pdf.persistence.PDFContentProfile;
import com.fenlerel.pdf.ui.annotation.editor.NewStampEditor;
import com.fenlerel.pdf.ui.content.AutoSizeContentView;
import com.fenlerel.pdf.ui.content.ContentView;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.js.JSEngine;
import com.fenlerel.pdf.signatures.PDFSignatureBuildData;
import com.fenlerel.pdf.ui.AudioIndicatorView;
import com.fenlerel.pdf.ui.AudioPlayer;
import com.fenlerel.pdf.ui.AudioRecorder;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.CommentsListAdapter;
import com.fenlerel.pdf.ui.DefaultAnnotationProperties;
import com.fenlerel.pdf.ui.DocumentActivity;
import com.fenlerel.pdf.ui.DocumentAdapter;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditorView;
import com.fenlerel.pdf.ui.PageFragment;
import com.fenlerel.pdf.ui.PopupMenu;
import com.fenlerel.pdf.ui.SignaturePanel;
import com.fenlerel.pdf.ui.TextSearch;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.reflow.PDFReflowView;
import com.fenlerel.pdf.ui.reflow.ReflowFragment;
import com.quatetix.config.pdf.CachedPdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Example host of the PDF library (the host's part, not the library's): opens the PDF file the
 * intent names and shows it through DocumentAdapter in a ViewPager, with a search field, next and
 * previous, the view modes and fit width / fit page, the signature panel and the document's scripts.
 */
public class PdfViewerActivity extends AppCompatActivity implements DocumentActivity, ContentProperties.Provider
{
	private PDFDocument mDocument;
	private ViewPager mViewPager;
	private DocumentAdapter mAdapter;
	private EditText mSearchField;
	private String mSearchText;
	private SearchDirection mSearchDirection = SearchDirection.FOREWARD;
	private ContentMode mContentMode = ContentMode.FIT_PAGE_WIDTH;
	private final List<Observer> mObservers = new ArrayList<Observer>();
	private SignaturePanel mSignaturePanel;
	private JSEngine mJSEngine;
	/** The last search's outcome: null while it runs. */
	public Boolean mSearchFound;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		try
		{
			// The intent's data must be a file URI, since its path is opened directly. If opening
			// fails, the activity finishes before any view is made.
			mDocument = CachedPdfDocument.open(this, getIntent().getData().getPath(), 0);
		}
		catch (PDFError e)
		{
			showError(e);
			finish();
			return;
		}
		try
		{
			// If this fails, the error is shown and mJSEngine stays null. The document still
			// shows, without scripts, and getJSEngine returns null.
			mJSEngine = new JSEngine(this, mDocument);
		}
		catch (IOException e)
		{
			showError(e);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(this);
		mSearchField = new EditText(this);
		mSearchField.setHint("Search");
		bar.addView(mSearchField, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		addButton(bar, "<", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				search(mSearchField.getText().toString(), SearchDirection.BACKWORD);
			}
		});
		addButton(bar, ">", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				search(mSearchField.getText().toString(), SearchDirection.FOREWARD);
			}
		});
		final LinearLayout editBar = createEditBar();
		editBar.setVisibility(View.GONE);
		addButton(bar, "Edit", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				editBar.setVisibility(editBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		LinearLayout modes = new LinearLayout(this);
		String[] labels = { "Cont", "Single", "Double", "Cover", "Reflow" };
		// Labels are indexed by ordinal, so they must follow EViewMode's declaration order. A
		// sixth mode would run past the array.
		for (final DocumentAdapter.EViewMode mode : DocumentAdapter.EViewMode.values())
		{
			addButton(modes, labels[mode.ordinal()], new View.OnClickListener()
			{
				public void onClick(View v)
				{
					setViewMode(mode);
				}
			});
		}
		// Width and Page only record the mode and notify the observers.
		addButton(bar, "Width", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setContentMode(ContentMode.FIT_PAGE_WIDTH);
			}
		});
		addButton(bar, "Page", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				setContentMode(ContentMode.FIT_PAGE);
			}
		});
		root.addView(bar);
		root.addView(modes);
		root.addView(editBar);
		mRoot = root;
		mSignaturePreview = new AutoSizeContentView(this);
		mSignaturePreview.setContentPropertiesProvider(this);
		mSignaturePreview.setVisibility(View.GONE);
		// The preview is 60 pixels wide, with its height taken from its content.
		editBar.addView(mSignaturePreview, new LinearLayout.LayoutParams(60, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Inflated against root so root's layout params apply, but attached only by the next line.
		mSignaturePanel = (SignaturePanel) getLayoutInflater().inflate(com.fenlerel.pdf.R.layout.pdf_signature_panel, root, false);
		root.addView(mSignaturePanel);
		mViewPager = new ViewPager(this);
		// The pager needs an id for the fragment manager to host its pages.
		mViewPager.setId(View.generateViewId());
		// Height 0 with weight 1: the pager takes all the height the bars leave.
		root.addView(mViewPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		// This makes the first adapter. Until then mAdapter is null and getPDFView cannot be
		// called.
		setViewMode(DocumentAdapter.EViewMode.CONTINUOUS);
	}

	// Annotation editing: one button per annotation kind, and the host's own actions on the
	// annotation being edited (its property and file pickers, in short).

	private static final String AUTHOR = "Example host";
	private DefaultAnnotationProperties mAnnotProps;
	/** The file the next attachment annotation takes, once placed and done. */
	private File mFileToAttach;
	private AudioRecorder mRecorder;
	private AudioPlayer mPlayer;
	private AudioIndicatorView mAudioIndicator;
	private LinearLayout mRoot;
	private ContentView mSignaturePad;
	private AutoSizeContentView mSignaturePreview;
	private ContentProperties mContentProps;
	public PDFContentProfile mSignature;

	private LinearLayout createEditBar()
	{
		LinearLayout bar = new LinearLayout(this);
		String[] labels = { "Note", "Text", "Square", "Circle", "Line", "Ink" };
		Class<?>[] kinds = { TextAnnotation.class, FreeTextAnnotation.class, SquareAnnotation.class, CircleAnnotation.class,
				LineAnnotation.class, InkAnnotation.class };
		for (int i = 0; i < labels.length; i++)
		{
			// asSubclass checks at run time that each kind is an Annotation, because the array is
			// typed Class<?>[].
			final Class<? extends Annotation> kind = kinds[i].asSubclass(Annotation.class);
			addButton(bar, labels[i], new View.OnClickListener()
			{
				public void onClick(View v)
				{
					getPDFView().createAnnotation(kind, AUTHOR);
				}
			});
		}
		addButton(bar, "Done", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AnnotationEditorView editor = getPDFView().getAnnotationEditor();
				// The chosen file is attached only on Done, only to an attachment annotation, and
				// only if attach chose one.
				if (editor != null && editor.getAnnotation() instanceof FileAttachmentAnnotation && mFileToAttach != null)
					attachFile((FileAttachmentAnnotation) editor.getAnnotation());
				getPDFView().closeAnnotationEditor(true);
			}
		});
		addButton(bar, "Sound", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getPDFView().createAnnotation(SoundAnnotation.class, AUTHOR);
			}
		});
		addButton(bar, "Rec", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				record();
			}
		});
		addButton(bar, "Stop", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mRecorder != null)
					mRecorder.stop();
				if (mPlayer != null)
					mPlayer.stop();
			}
		});
		addButton(bar, "Play", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The annotation being edited must be a sound annotation with a stored stream.
				SoundAnnotation sound = (SoundAnnotation) getPDFView().getAnnotationEditor().getAnnotation();
				mPlayer = new AudioPlayer(mDocument, sound.getStreamObject(), sound.getStreamGeneration());
				mPlayer.play();
			}
		});
		mAudioIndicator = new AudioIndicatorView(this);
		mAudioIndicator.setVisibility(View.GONE);
		bar.addView(mAudioIndicator, new LinearLayout.LayoutParams(40, 40));
		addButton(bar, "Sign", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startSignature();
			}
		});
		addButton(bar, "Keep", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				keepSignature();
			}
		});
		addButton(bar, "Stamp", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				placeSignature();
			}
		});
		addButton(bar, "Delete", new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AnnotationEditorView editor = getPDFView().getAnnotationEditor();
				if (editor != null)
					editor.removeAnnotation();
				getPDFView().closeAnnotationEditor(false);
			}
		});
		return bar;
	}

	/**
	 * Every edit action goes through this, so those actions need the adapter's current page
	 * fragment to exist.
	 */
	public PDFView getPDFView()
	{
		return mAdapter.getCurrentPageFragment().getPDFView();
	}

	/** Records into the sound annotation being edited; the indicator shows the sound level meanwhile. */
	private void record()
	{
		// The annotation being edited must be a sound annotation.
		final SoundAnnotation sound = (SoundAnnotation) getPDFView().getAnnotationEditor().getAnnotation();
		mRecorder = new AudioRecorder(mDocument);
		mRecorder.setObserver(new AudioRecorder.Observer()
		{
			public void onRecordStored(int objectId, int gen)
			{
				// The stored stream's object number and generation go to the annotation. The
				// recorder is dropped on success and on failure, so Stop leaves it alone
				// afterwards.
				sound.setStream(objectId, gen);
				mAudioIndicator.setVisibility(View.GONE);
				mRecorder = null;
			}

			public void onRecordingFailed(Throwable exception)
			{
				mAudioIndicator.setVisibility(View.GONE);
				mRecorder = null;
				showError(exception);
			}
		});
		// The indicator appears only if recording started. When record returns false, nothing is
		// shown and no observer call is made.
		if (mRecorder.record())
		{
			mAudioIndicator.setAudioRecorder(mRecorder);
			mAudioIndicator.setVisibility(View.VISIBLE);
		}
	}

	/** A signature pad over the page: the signature is drawn by hand in a content view. */
	private void startSignature()
	{
		mSignaturePad = new ContentView(this);
		mSignaturePad.setContentPropertiesProvider(this);
		// the mode first: setContent makes the editor the mode asks for
		mSignaturePad.setMode(ContentView.ContentEditingMode.FREE_DRAW);
		mSignaturePad.setContent(new PDFContentProfile());
		mSignaturePad.setBackgroundColor(0xFFFFFFFF);
		mRoot.addView(mSignaturePad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// The pad takes the pager's place in the layout until Keep.
		mViewPager.setVisibility(View.GONE);
	}

	/** The signature drawn is kept as a content profile and shown in its preview. */
	private void keepSignature()
	{
		mSignaturePad.stopEditing();
		try
		{
			mSignature = mSignaturePad.getUpdatedProfile();
		}
		catch (IOException e)
		{
			showError(e);
		}
		mRoot.removeView(mSignaturePad);
		mSignaturePad = null;
		mViewPager.setVisibility(View.VISIBLE);
		mSignaturePreview.setContent(mSignature);
		mSignaturePreview.setVisibility(View.VISIBLE);
	}

	/** The kept signature is stamped in the middle of the page on screen. */
	private void placeSignature()
	{
		getPDFView().createAnnotation(StampAnnotation.class, AUTHOR);
		final NewStampEditor editor = (NewStampEditor) getPDFView().getAnnotationEditor();
		// The stamp is added once, after the editor's first layout. The listener removes itself,
		// and post runs addStamp after the layout pass.
		editor.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
			{
				editor.removeOnLayoutChangeListener(this);
				editor.post(new Runnable()
				{
					public void run()
					{
						// Needs a signature kept with Keep first.
						editor.addStamp(mSignature);
					}
				});
			}
		});
	}

	@Override
	public ContentProperties getContentProperties()
	{
		// Made once, on first use.
		if (mContentProps == null)
			mContentProps = new ContentProperties(getResources());
		return mContentProps;
	}

	/** The colour picker's choice for the annotation being edited. */
	public void setAnnotationColor(int rgb)
	{
		AnnotationEditorView editor = getPDFView().getAnnotationEditor();
		editor.getAnnotation().setColor(rgb);
		editor.refreshEdittedAnnotation();
	}

	/** The opacity slider's value (0-255) for the annotation being edited. */
	public void setAnnotationOpacity(int opacity)
	{
		AnnotationEditorView editor = getPDFView().getAnnotationEditor();
		((MarkupAnnotation) editor.getAnnotation()).setOpacity(opacity);
		editor.refreshEdittedAnnotation();
	}

	/** The file picker's choice: an attachment annotation is placed next with it. */
	public void attach(File file)
	{
		mFileToAttach = file;
		getPDFView().createAnnotation(FileAttachmentAnnotation.class, AUTHOR);
	}

	private void attachFile(FileAttachmentAnnotation annotation)
	{
		try (InputStream in = new FileInputStream(mFileToAttach))
		{
			annotation.attachFile(mFileToAttach.getPath(), in);
		}
		catch (IOException e)
		{
			showError(e);
		}
		// Cleared even when reading failed, so the next attachment needs a new choice.
		mFileToAttach = null;
	}

	/** Saves the file of the attachment being edited where the save dialog says. */
	public void saveAttachment(File target) throws IOException
	{
		FileAttachmentAnnotation annotation = (FileAttachmentAnnotation) getPDFView().getAnnotationEditor().getAnnotation();
		try (OutputStream out = new FileOutputStream(target))
		{
			annotation.copyAttachedFile(out);
		}
	}

	private void addButton(LinearLayout bar, String text, View.OnClickListener listener)
	{
		Button button = new Button(this);
		button.setText(text);
		button.setTextSize(10);
		// Both minimums must be 0 for a button to shrink to its text: setMinWidth sets the
		// TextView's minimum and setMinimumWidth the View's.
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setOnClickListener(listener);
		bar.addView(button);
	}

	public DocumentAdapter getAdapter()
	{
		return mAdapter;
	}

	public ViewPager getViewPager()
	{
		return mViewPager;
	}

	public void setViewMode(DocumentAdapter.EViewMode mode)
	{
		// Each mode change makes a new adapter over the same document, so its pages are made anew.
		mAdapter = new DocumentAdapter(getSupportFragmentManager(), mDocument, mode);
		mViewPager.setAdapter(mAdapter);
	}

	public void setContentMode(ContentMode mode)
	{
		mContentMode = mode;
		// A copy is iterated so an observer can unregister during its callback without a
		// ConcurrentModificationException.
		for (Observer observer : new ArrayList<Observer>(mObservers))
			observer.onContentModeChanged(mode, 1, isNightMode());
	}

	public void search(String text, SearchDirection direction)
	{
		// Empty text is stored as null. mSearchFound is reset to null while the search runs.
		mSearchText = text.length() > 0 ? text : null;
		mSearchDirection = direction;
		mSearchFound = null;
		TextSearch search = mAdapter.getTextSearch();
		// Without a TextSearch nothing starts, and mSearchFound stays null.
		if (search != null)
			search.startSearching();
	}

	@Override
	public void onSearchFinished(boolean success)
	{
		mSearchFound = success;
		if (!success)
			Toast.makeText(this, "Not found: " + mSearchText, Toast.LENGTH_SHORT).show();
	}

	@Override
	public String getSearchText()
	{
		return mSearchText;
	}

	@Override
	public SearchDirection getSearchDirection()
	{
		return mSearchDirection;
	}

	@Override
	public void registerObserver(Observer o)
	{
		mObservers.add(o);
	}

	@Override
	public void unregisterObserver(Observer o)
	{
		mObservers.remove(o);
	}

	@Override
	public void onGoToPage(int pageNumber)
	{
		PageFragment pageFragment = mAdapter.getCurrentPageFragment();
		ReflowFragment reflowFragment = mAdapter.getCurrentReflowFragment();
		switch (mAdapter.getViewMode())
		{
			case CONTINUOUS:
				if (pageFragment != null)
					pageFragment.getPDFView().scrollToPage(pageNumber);
				break;
			case REFLOW:
				if (reflowFragment != null)
					reflowFragment.getReflowView().scrollToPage(pageNumber);
				break;
			case SINGLE_PAGE:
				mViewPager.setCurrentItem(pageNumber);
				break;
			// Two pages per item: pages 0 and 1 are item 0, and pages 4 and 5 are item 2.
			case DOUBLE_PAGE:
				mViewPager.setCurrentItem(pageNumber / 2);
				break;
			// Page 0 stands alone as item 0, then pages pair up: pages 1 and 2 are item 1 ((1+1)/2
			// = (2+1)/2 = 1), and page 3 is item 2.
			case DOUBLE_PAGE_WITH_TITLE:
				mViewPager.setCurrentItem((pageNumber + 1) / 2);
				break;
		}
	}

	@Override
	public void onGoToPage(int pageNumber, PDFObjectIdentifier id, boolean animate)
	{
		PageFragment pageFragment = mAdapter.getCurrentPageFragment();
		// An object or destination is scrolled to only in continuous mode with a page fragment.
		// Other modes just go to its page.
		if (mAdapter.getViewMode() == DocumentAdapter.EViewMode.CONTINUOUS && pageFragment != null)
			pageFragment.getPDFView().scrollTo(pageNumber, id);
		else
			onGoToPage(pageNumber);
	}

	@Override
	public void onGoToDest(PDFDestination dest)
	{
		PageFragment pageFragment = mAdapter.getCurrentPageFragment();
		if (mAdapter.getViewMode() == DocumentAdapter.EViewMode.CONTINUOUS && pageFragment != null)
			pageFragment.getPDFView().scrollTo(dest);
		else
			onGoToPage(dest.getPage());
	}

	@Override
	public ContentMode getContentMode()
	{
		return mContentMode;
	}

	@Override
	public boolean isNightMode()
	{
		return false;
	}

	@Override
	public PDFDocument getDocument()
	{
		return mDocument;
	}

	@Override
	public PDFDocument getFinalDocument()
	{
		// Nothing is saved or changed into a separate document here, so the final document is the
		// open one.
		return mDocument;
	}

	@Override
	public PDFOutline getOutline()
	{
		return new PDFOutline(mDocument);
	}

	@Override
	public void showError(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public void showError(Throwable e)
	{
		showError(Utils.getErrorMessage(this, e));
	}

	@Override
	public void onAnnotationsChanged(int pageIndex)
	{
		for (Observer observer : new ArrayList<Observer>(mObservers))
			observer.onAnnotationsChanged(pageIndex);
	}

	private PopupMenu mReflowMenu;

	/**
	 * The library's own menu is used for a page's selection; the reflowed text's selection gets
	 * this one, whose Copy puts it on the clipboard.
	 */
	@Override
	public boolean showContextMenu(BasePDFView.ContextMenuType type, Point p)
	{
		// Returning false leaves every other menu type to the library.
		if (type != BasePDFView.ContextMenuType.REFLOW_SELECTION)
			return false;
		// A menu already open is dismissed first, so only one is ever shown.
		hideContextMenu();
		mReflowMenu = new PopupMenu(this, getWindow().getDecorView());
		mReflowMenu.getMenu().add(0, com.fenlerel.pdf.R.id.text_edit_copy_text, 0, android.R.string.copy);
		mReflowMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				PDFReflowView reflow = mAdapter.getCurrentReflowFragment().getReflowView();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText(null, reflow.extractSelectedText()));
				reflow.endSelection();
				return true;
			}
		});
		mReflowMenu.show(p.x, p.y);
		return true;
	}

	@Override
	public boolean hideContextMenu()
	{
		if (mReflowMenu != null)
			mReflowMenu.dismiss();
		mReflowMenu = null;
		// Returns false even when a menu was dismissed.
		return false;
	}

	@Override
	public SignaturePanel getSignaturePanel()
	{
		return mSignaturePanel;
	}

	// Signing, saving and comments are not part of this example.

	@Override
	public void openDocumentRevision(int revisionIndex, long documentId)
	{
	}

	@Override
	public PDFSignatureBuildData getAppBuildData()
	{
		return null;
	}

	@Override
	public void signField(PDFObjectIdentifier acroField, PDFObjectIdentifier signature, int revision)
	{
	}

	@Override
	public void requestSaveAs(SaveDocumentHandler saveDocumentHandler)
	{
	}

	@Override
	public Drawable getExpandButtonDrawable()
	{
		return null;
	}

	@Override
	public JSEngine getJSEngine()
	{
		return mJSEngine;
	}

	@Override
	public CommentsListAdapter getCommentsListAdapter()
	{
		return null;
	}

	@Override
	public DefaultAnnotationProperties getDefaultAnnotProps()
	{
		if (mAnnotProps == null)
			mAnnotProps = new DefaultAnnotationProperties(getResources());
		return mAnnotProps;
	}
}
