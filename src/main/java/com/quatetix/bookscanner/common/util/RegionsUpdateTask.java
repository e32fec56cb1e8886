/*
 * Writes a page's region rectangles to that page's region cache file on a background thread and
 * returns whether the write happened. The file holds ints in order: width, height, rectangle
 * count, then left, top, right and bottom for each rectangle, all through ObjectOutputStream, so a
 * reader must use ObjectInputStream with readInt in the same order.
 */
package com.quatetix.bookscanner.common.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.model.DocumentModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

public class RegionsUpdateTask extends AsyncTask<RegionsUpdateTask.RegionsUpdateParams, Void, Boolean> {

    /**
     * Bundles the page id, the image size the rectangles refer to, and the rectangles.
     */
    public static class RegionsUpdateParams {
        long pageId = -1;
        List<Rect> regions = null;
        int width;
        int height;
        public RegionsUpdateParams(long pageId, int width, int height, List<Rect> regions)
        {
            this.pageId = pageId;
            this.width = width;
            this.height = height;
            this.regions = regions;
        }
    }

    @Override
    protected Boolean doInBackground(RegionsUpdateParams... params) {
        // Only the first parameter object is written.
        long pageId = params[0].pageId;
        List<Rect> regions = params[0].regions;

        Context context = MyApplication.getAppContext();
        boolean result = false;
        ObjectOutputStream out = null;

        try
        {
            File cacheFile = DocumentModel.getPageRegionFile(context, pageId);
            // With no cache file nothing is written and the task reports false.
            if( cacheFile != null )
            {
                out = new ObjectOutputStream( new FileOutputStream( cacheFile ));
                out.writeInt(params[0].width);
                out.writeInt(params[0].height);
                // E.g. two rectangles give 3 + 2 × 4 = 11 ints after the stream header.
                out.writeInt(regions.size());
                for( Rect r : regions )
                {
                    out.writeInt(r.left);
                    out.writeInt(r.top);
                    out.writeInt(r.right);
                    out.writeInt(r.bottom);
                }
                result = true;
            }
        } catch (IOException ex)
        {
            // A failed write reports false; a partly written file may remain.
            ex.printStackTrace();
        }  finally {
            // Closing in finally releases the file on both success and failure.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
