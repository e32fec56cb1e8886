/*
 * Reads, on a background thread, the stored region rectangles for a page ID and returns only those
 * large enough relative to the image. The file is located through DocumentModel and read with
 * ObjectInputStream as image width, image height, a rectangle count, then four ints per rectangle
 * in left, top, right, bottom order. The result is null when no file exists.
 */
package com.quatetix.bookscanner.common.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class RectLoadTask extends AsyncTask<Long, Void, ArrayList<Rect>> {

    private int imageWidth;
    private int imageHeight;

    @Override
    protected ArrayList<Rect> doInBackground(Long... params) {
        ArrayList<Rect> rects = null;
        // Only the first argument is used; calling execute with no argument fails here.
        long pageID = params[0];
        Context context = MyApplication.getAppContext();
        ObjectInputStream inputStream = null;
        try {
            File rect_file = DocumentModel.findPageRegionFile(context, pageID);

            if (rect_file == null)
                return null;

            inputStream = new ObjectInputStream(new FileInputStream(rect_file));

            // The image size is kept in fields because the size filter below needs it.
            imageWidth = inputStream.readInt();
            imageHeight = inputStream.readInt();

            int rects_count = inputStream.readInt();
            rects = new ArrayList<>(rects_count);
            for (int i = 0; i < rects_count; ++i) {
                Rect r = new Rect();
                r.left = inputStream.readInt();
                r.top = inputStream.readInt();
                r.right = inputStream.readInt();
                r.bottom = inputStream.readInt();
                // Drops rectangles narrower than 15% of the image width or shorter than 4% of its
                // height; in a 1000x2000 image a 140-wide rectangle is dropped, as is one 79 high,
                // since 79/2000 is 0.0395.
                if(r.width()/(double)imageWidth < 0.15 || r.height()/(double)imageHeight < 0.04)
                    continue;
                rects.add(r);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the ObjectInputStream also closes the FileInputStream it wraps.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rects;
    }
}
