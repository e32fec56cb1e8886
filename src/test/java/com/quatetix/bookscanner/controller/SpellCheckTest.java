package com.quatetix.bookscanner.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatetix.bookscanner.common.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The spell check's search (PageOcrResultsFragment's natives) over pages' OcrResults files. */
@RunWith(RobolectricTestRunner.class)
public class SpellCheckTest {
    /**
     * Filled by findWrongWord. The first four entries are page, region, row and offset of the hit,
     * entry 4 is the number of suggestions, and entry 5 is 1 for a word joined across a hyphen.
     */
    private final int[] info = new int[6];
    private String[] suggestions = new String[11];

    @Before
    public void englishDictionary() throws IOException {
        // One word per line in UTF-8. The language code "eng" selects this file, and other codes
        // have no dictionary here.
        File words = new File(FileUtils.getDataDirectory(RuntimeEnvironment.getApplication()), "dictionaries/eng.txt");
        words.getParentFile().mkdirs();
        Files.write(words.toPath(), "badly\ncafé\nclose\nclosed\nclothes\ndone\ngood\nParis\nspelling\nthe\nwas\n"
                .getBytes(UTF_8));
    }

    private String find(String[] languages, long[] pages, int page, int region, int row, int offset, boolean review) {
        // A fresh array on every call, so found() never shows suggestions left over from an
        // earlier search.
        suggestions = new String[11];
        return PageOcrResultsFragment.findWrongWord(languages, pages, page, region, row, offset, info, suggestions, review);
    }

    private String[] found() {
        // Only the first info[4] entries are filled. The rest of the 11 slots stay null.
        return Arrays.copyOf(suggestions, info[4]);
    }

    @Test
    public void aWordIsRightAsWrittenInLowerCaseOrCapitalised() {
        OcrResultFiles.write(11, new String[] { "The PARIS café was clsoed" });
        long[] pages = { 11 };

        assertEquals("clsoed", find(new String[] { "eng" }, pages, 0, 0, 0, 0, false));
        // Offset 19 is where "clsoed" starts in "The PARIS café was clsoed"; "The", "PARIS" and
        // "café" pass against "the", "Paris" and "café".
        assertArrayEquals(new int[] { 0, 0, 0, 19, 2, 0 }, info);
        // nearest first, in the wrong word's case
        assertArrayEquals(new String[] { "closed", "close" }, found());

        OcrResultFiles.write(12, new String[] { "CLSOED" });
        assertEquals("CLSOED", find(new String[] { "eng" }, new long[] { 12 }, 0, 0, 0, 0, false));
        assertArrayEquals(new String[] { "CLOSED", "CLOSE" }, found());
    }

    @Test
    public void withoutADictionaryOnlyTheReviewFindsWordsInRegionAndPageOrder() {
        OcrResultFiles.write(21, new String[] { "The 2 cafés" }, new String[] { "dog" });
        OcrResultFiles.write(22, new String[] { "rug" });
        long[] pages = { 21, 22 };
        // No "deu" dictionary exists, so only the review mode, which stops at every word, finds
        // anything.
        String[] languages = { "deu", "deu" };

        assertNull(find(languages, pages, 0, 0, 0, 0, false));
        assertEquals("The", find(languages, pages, 0, 0, 0, 0, true));
        // From offset 3 the number "2" is passed over and "cafés" is found at offset 6.
        assertEquals("cafés", find(languages, pages, 0, 0, 0, 3, true));
        assertArrayEquals(new int[] { 0, 0, 0, 6, 0, 0 }, info);
        // Offset 11 is the end of "The 2 cafés", so the search goes on past that region.
        assertEquals("dog", find(languages, pages, 0, 0, 0, 11, true));
        assertArrayEquals(new int[] { 0, 1, 2, 0, 0, 0 }, info);
        assertEquals("rug", find(languages, pages, 0, 1, 2, 3, true));
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, info);
        // Starting past "rug" on the last page ends the search with null.
        assertNull(find(languages, pages, 1, 0, 0, 3, true));
    }

    @Test
    public void aWordBrokenByAHyphenAtTheRowsEndIsCheckedWhole() {
        OcrResultFiles.write(31, new String[] { "good spel-", "ling, bda-", "ly done" });

        // "spel-"/"ling" joins to the known "spelling". "bda-"/"ly" joins to "bdaly", reported
        // where it starts: row 1, offset 6.
        assertEquals("bdaly", find(new String[] { "eng" }, new long[] { 31 }, 0, 0, 0, 0, false));
        assertArrayEquals(new int[] { 0, 0, 1, 6, 1, 1 }, info);
        assertArrayEquals(new String[] { "badly" }, found());
    }
}
