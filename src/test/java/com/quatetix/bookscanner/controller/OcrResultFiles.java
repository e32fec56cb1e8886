package com.quatetix.bookscanner.controller;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.common.util.OcrResults;

import java.util.UUID;

/**
 * Test helper: a page's OcrResults file as the OCR saves it (OcrExecutor): each region read from
 * one recognition (its text and the box of every letter, 10x20 pixels a letter), the regions
 * appended in order.
 */
final class OcrResultFiles {
    static final int IMAGE_HEIGHT = 300;

    private OcrResultFiles() {
    }

    /** A recognition that read the given rows. */
    private static class Recognition extends TessBaseAPI {
        private final String text;
        private final String boxes;

        Recognition(String text, String boxes) {
            super(null);
            this.text = text;
            this.boxes = boxes;
        }

        @Override
        public String getUTF8Text() {
            return text;
        }

        @Override
        public String getHOCRText(int page) {
            return text;
        }

        @Override
        public String getBoxText(int page) {
            return boxes;
        }
    }

    /** Writes the page's results: one region for each array of rows. */
    static OcrResults write(long pageId, String[]... regions) {
        OcrResults page = new OcrResults();
        int y = 0;
        for (String[] rows : regions) {
            StringBuilder boxes = new StringBuilder();
            int top = y;
            int width = 0;
            for (String row : rows) {
                for (int c = 0; c < row.length(); c++) {
                    if (row.charAt(c) != ' ') {
                        boxes.append(row.charAt(c)).append(' ').append(c * 10).append(' ')
                                .append(IMAGE_HEIGHT - y - 18).append(' ').append(c * 10 + 9).append(' ')
                                .append(IMAGE_HEIGHT - y).append(" 0\n");
                    }
                }
                width = Math.max(width, row.length() * 10);
                y += 20;
            }
            OcrResults region = new OcrResults();
            region.loadFromOcr(new Recognition(String.join("\n", rows), boxes.toString()), IMAGE_HEIGHT, 1.0,
                    new Rect(0, top, width, y), 1);
            page.append2(region);
            y += 20;
        }
        page.setUUID(UUID.randomUUID());
        page.setPageID(pageId);
        page.setIsTitle(false);
        assertTrue(page.save(null));
        return page;
    }
}
