/*
 * Records mono 16-bit microphone audio at 8000 Hz and stores it in a PDF document. record starts
 * an AudioRecord and posts a request whose background step calls native storeRecord, which yields
 * the id of the stored object. When the request finishes, the recorder is released and the
 * observer hears of success or failure. readSamples wraps AudioRecord.read and keeps the first
 * sample of each read as the value getLastSample returns, which serves as a level reading.
 */
package com.fenlerel.pdf.ui;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;

public class AudioRecorder {

    protected AudioRecord mRecord;
    protected PDFDocument mDocument;
    private short mSample;
    static final String TAG = "AudioRecorder";
    Observer mObserver;

    public AudioRecorder(PDFDocument document) {
        mDocument = document;
    }

    public short getLastSample() {
        return mSample;
    }

    protected int readSamples(short[] data, int offset, int size) {
        int result = mRecord.read(data, offset, size);
        if (size > 0) {
            mSample = data[0];
        }
        return result;
    }

    public boolean record() {
        // A non-null recorder means a recording is still being stored; it is cleared only when the
        // store request finishes.
        if (mRecord != null) {
            return false;
        }

        int sampleRate = 8000;

        // The buffer is the smallest size the platform accepts for this rate and format.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            mRecord.startRecording();
            RequestQueue.post(new StoreRecordRequest());
            return true;
        }
        // Drop the failed recorder so a later attempt can start again
        mRecord.release();
        mRecord = null;
        return false;
    }

    public void setObserver(Observer mObserver) {
        this.mObserver = mObserver;
    }

    public void stop() {
        if (mRecord == null) {
            return;
        }
        mRecord.stop();
    }

    class StoreRecordRequest extends RequestQueue.Request {
        int mObjectId;

        @Override
        public void onAsyncExec() {
            int result = storeRecord(mDocument, mRecord.getSampleRate(), true);
            // A positive result is the new object id; zero or a negative code is handed to
            // PDFError.throwError.
            if (result > 0) {
                mObjectId = result;
            } else {
                PDFError.throwError(result);
            }
        }

        @Override
        public void onRequestFinished(Throwable exception) {
            mRecord.release();
            mRecord = null;
            if (mObserver != null) {
                if (exception == null) {
                    // The generation is always passed as 0.
                    mObserver.onRecordStored(mObjectId, 0);
                } else {
                    mObserver.onRecordingFailed(exception);
                }
            }
        }
    }

    native int storeRecord(PDFDocument doc, int sampleRate, boolean asIs);

    public interface Observer {
        void onRecordStored(int objectId, int gen);

        void onRecordingFailed(Throwable exception);
    }

}
