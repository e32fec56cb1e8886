/*
 * Builds the font configuration from fixed tables when no system font file can be used. Each of
 * three groups pairs family names with file names. The constructor makes one FontFamily per group
 * from the files found in FontUtilsRemote.fontDirectory and registers it under every name of its
 * group.
 */
package app.font.fallback;

import com.fenlerel.remote.FontUtilsRemote;

class DefaultFontConfig extends FontConfig {
    private static final String[] sansFamilies = {
            "sans-serif", "arial", "helvetica", "tahoma", "verdana" };
    private static final String[] serifFamilies = {
            "serif", "times", "times new roman", "palatino", "georgia", "baskerville",
            "goudy", "fantasy", "cursive", "ITC Stone Serif" };
    private static final String[] monoFamilies = {
            "monospace", "courier", "courier new", "monaco" };

    private static final String[] sansFiles = {
            "DroidSans.ttf", "DroidSans-Bold.ttf" };
    private static final String[] serifFiles = {
            "DroidSerif-Regular.ttf", "DroidSerif-Bold.ttf",
            "DroidSerif-Italic.ttf", "DroidSerif-BoldItalic.ttf" };
    private static final String[] monoFiles = {
            "DroidSansMono.ttf" };

    /**
     * Each entry is {names, files}. Order matters: the first non-empty group added becomes the
     * fallback family in FontConfig for null or unknown names.
     */
    private static final String[][][] familyGroups = {
            { sansFamilies, sansFiles }, { serifFamilies, serifFiles },
            { monoFamilies, monoFiles } };

    DefaultFontConfig() {
        for (int g = 0; g < familyGroups.length; ++g) {
            String[] families = familyGroups[g][0];
            String[] files = familyGroups[g][1];
            FontFamily fontFamily = new FontFamily();
            for (String file : files) {
                fontFamily.add(FontUtilsRemote.fontDirectory + file);
            }
            // An empty family means no listed file could be added. Its names then stay unmapped
            // and resolve to the fallback family.
            if (!fontFamily.isEmpty()) {
                for (String familyName : families) {
                    addFamily(fontFamily, familyName);
                }
            }
        }
    }
}
