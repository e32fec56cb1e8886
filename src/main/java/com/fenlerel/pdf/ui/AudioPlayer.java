/*
 * Plays a sound object of a PDF document through an AudioTrack that native code creates and fills.
 * play creates the track, posts a request that writes the sound data to it in the background, and
 * starts playback. When that request finishes, the track reference is cleared and the observer
 * gets onStop, and only then can play start again.
 */
package com.fenlerel.pdf.ui;

import android.media.AudioTrack;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;

public class AudioPlayer {

    AudioTrack mTrack;
    PDFDocument mDocument;
    Observer mObserver;
    int mObject;
    int mGeneration;

    public AudioPlayer(PDFDocument document, int object, int generation) {
        mDocument = document;
        mObject = object;
        mGeneration = generation;
    }

    public void play() {
        // A track that is still held means writing is still in progress, so a second call does
        // nothing.
        if (mTrack != null)
            return;

        mTrack = createAudioTrack(mDocument, mObject, mGeneration);
        if (mTrack == null) {
            return;
        }
        RequestQueue.post(new PlayTrackRequest());
        mTrack.play();
    }

    public void setObserver(Observer mObserver) {
        this.mObserver = mObserver;
    }

    public void stop() {
        if (mTrack == null) {
            return;
        }
        mTrack.stop();
    }

    class PlayTrackRequest extends RequestQueue.Request {
        @Override
        public void onAsyncExec() {
            int err = writeToTrack(mDocument, mObject, mGeneration, mTrack);
            PDFError.throwError(err);
        }

        @Override
        public void onRequestFinished(Throwable exception) {
            mTrack = null;
            if (mObserver != null) {
                mObserver.onStop(AudioPlayer.this);
            }
        }
    }

    protected native AudioTrack createAudioTrack(PDFDocument doc, int soundObj, int soundGen);

    protected native int writeToTrack(PDFDocument doc, int soundObj, int soundGen, AudioTrack track);

    public interface Observer {
        void onStop(AudioPlayer player);
    }
}
