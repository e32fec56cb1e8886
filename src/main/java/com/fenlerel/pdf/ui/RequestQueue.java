package com.fenlerel.pdf.ui;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.pdf.PDFCancellationSignal;
import com.fenlerel.pdf.PDFDocument;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the library's engine requests one after another on a background thread and delivers each
 * result on the UI thread.
 */
public class RequestQueue
{
	/**
	 * One thread, so requests run one at a time in the order posted; daemon, so it never keeps the
	 * process alive.
	 */
	private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "PDF requests");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static abstract class Request
	{
		/**
		 * Volatile because cancel may be called on the UI thread while the worker reads it.
		 */
		private volatile boolean mCancelled;

		/**
		 * Runs on the worker thread; an exception is handed to onRequestFinished.
		 */
		public abstract void onAsyncExec();

		/**
		 * Runs on the UI thread; error is null on success.
		 */
		public abstract void onRequestFinished(Throwable error);

		public void cancel()
		{
			mCancelled = true;
		}

		public boolean isCancelled()
		{
			return mCancelled;
		}

		void execute()
		{
			onAsyncExec();
		}
	}

	/**
	 * A request on a document: the document is locked while it runs, and cancel() also cancels
	 * the engine call through mReqCancellationSignal.
	 */
	public static abstract class DocumentRequest extends Request
	{
		protected PDFDocument mReqDocument;
		protected PDFCancellationSignal mReqCancellationSignal = new PDFCancellationSignal();

		public DocumentRequest(PDFDocument document)
		{
			mReqDocument = document;
		}

		@Override
		public void cancel()
		{
			super.cancel();
			mReqCancellationSignal.cancel();
		}

		@Override
		void execute()
		{
			if (mReqDocument == null)
			{
				onAsyncExec();
				return;
			}
			// Unlocked in finally, so an exception from onAsyncExec still releases the document; a
			// null document runs without a lock.
			mReqDocument.onLock(0);
			try
			{
				onAsyncExec();
			}
			finally
			{
				mReqDocument.onUnlock(0);
			}
		}
	}

	public static void post(final Request request)
	{
		sWorker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Throwable error = null;
				// A request cancelled before it starts skips onAsyncExec but still gets
				// onRequestFinished with a null error.
				if (!request.isCancelled())
				{
					try
					{
						request.execute();
					}
					catch (Throwable t)
					{
						// Any Throwable, Errors included, is delivered to onRequestFinished
						// instead of ending the worker thread.
						error = t;
					}
				}
				final Throwable result = error;
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						request.onRequestFinished(result);
					}
				});
			}
		});
	}

	public static void cancel(Request request)
	{
		if (request != null)
			request.cancel();
	}
}
