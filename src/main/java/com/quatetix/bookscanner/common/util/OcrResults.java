/*
 * Holds the OCR result of one page: text rows, matched word boxes (sequences), a per-row reference
 * list that maps each character position to a sequence index or -1, and regions that group row
 * ranges under a rectangle and type. loadFromOcr fills these from a Tesseract instance by walking
 * the box text against the recognized rows, append merges another result behind the existing rows,
 * and replaceText and removeRegion edit rows while keeping sequence indices, references and region
 * rows in step. save and load write and read a version-2 binary file under the storage directory's
 * OcrResults folder, named by page id or by UUID, and load falls back to an older Java-serialized
 * file whose regions it rebuilds from blank-row gaps. The methods share one invariant: mReferences
 * holds one list per text row, and each non-negative entry indexes mSequences.
 */
package com.quatetix.bookscanner.common.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.quatetix.bookscanner.common.AppUtils;
import com.quatetix.bookscanner.common.LogHelper;
import com.quatetix.bookscanner.controller.MyApplication;
import com.quatetix.bookscanner.controller.OcrPageFragment;
import com.quatetix.bookscanner.controller.PageOcrResultsFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Serializable lets load read the older file format, which is one serialized OcrResults object;
 * mRegions is transient, so that path rebuilds regions after reading.
 */
public class OcrResults implements Serializable {

    /**
     * One matched box: its rectangle in scaled image coordinates, the row it belongs to and the
     * character span [start, final) inside that row, with -1 meaning unset. Parcel, Java
     * serialization and the binary file all use one layout: a 0/1 flag for the rectangle, its
     * left, top, right and bottom when present, then row, start and final.
     */
    public static class OcrResultsSequence implements Parcelable, Serializable {
        private static final long serialVersionUID = 1L;

        // members
        private Rect mRect;
        private int mRow; // row number in the text
        private int mStartPosition; // first character
        private int mFinalPosition; // last character + 1

        /**
         * Parcelable requires this factory; it delegates to the private Parcel constructor, which
         * must read fields in exactly writeToParcel's order.
         */
        public static final Creator<OcrResultsSequence> CREATOR = new Creator<OcrResultsSequence>() {
            @Override
            public OcrResultsSequence createFromParcel(Parcel source) {
                return new OcrResultsSequence(source);
            }

            @Override
            public OcrResultsSequence[] newArray(int size) {
                return new OcrResultsSequence[size];
            }
        };

        // If parcel readed differently from writing - app crashes
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The leading flag lets a null rectangle round-trip: the reader checks it before
            // reading any edges.
            if (mRect == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                dest.writeInt(mRect.left);
                dest.writeInt(mRect.top);
                dest.writeInt(mRect.right);
                dest.writeInt(mRect.bottom);
            }
            dest.writeInt(mRow);
            dest.writeInt(mStartPosition);
            dest.writeInt(mFinalPosition);
        }

        /**
         * Java-serialization hook run when an enclosing OcrResults is deserialized; it replaces
         * default field reading, so reads must follow writeObject's order exactly, or later fields
         * get the wrong values.
         */
        private void readObject(ObjectInputStream aInputStream) throws IOException {
            if (aInputStream.readInt() != 0) {
                mRect = new Rect();
                mRect.left = aInputStream.readInt();
                mRect.top = aInputStream.readInt();
                mRect.right = aInputStream.readInt();
                mRect.bottom = aInputStream.readInt();
            } else {
                mRect = null;
            }
            mRow = aInputStream.readInt();
            mStartPosition = aInputStream.readInt();
            mFinalPosition = aInputStream.readInt();
        }

        /**
         * Writes the same flag-then-fields layout that readObject expects, instead of relying on
         * Rect being serializable.
         */
        private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
            if (mRect == null) {
                aOutputStream.writeInt(0);
            } else {
                aOutputStream.writeInt(1);
                aOutputStream.writeInt(mRect.left);
                aOutputStream.writeInt(mRect.top);
                aOutputStream.writeInt(mRect.right);
                aOutputStream.writeInt(mRect.bottom);
            }
            aOutputStream.writeInt(mRow);
            aOutputStream.writeInt(mStartPosition);
            aOutputStream.writeInt(mFinalPosition);
        }

        // getter
        public Rect getRect() {
            return mRect;
        }

        public int getRow() {
            return mRow;
        }

        public int getStartPosition() {
            return mStartPosition;
        }

        // setter
        public void setRow(int aRow) {
            mRow = aRow;
        }

        public void setStartPosition(int aStartPosition) {
            mStartPosition = aStartPosition;
        }

        /**
         * The parameter shadows the field name, hence the explicit this.
         */
        public void setRect(Rect mRect) {
            this.mRect = mRect;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        // constructor
        public OcrResultsSequence(Rect aRect, int aRow, int aStartPosition, int aFinalPosition) {
            mRect = aRect;
            mRow = aRow;
            mStartPosition = aStartPosition;
            mFinalPosition = aFinalPosition;
        }

        public int getFinalPosition() {
            return mFinalPosition;
        }

        public void setFinalPosition(int aFinalPosition) {
            mFinalPosition = aFinalPosition;
        }

        // binary reader-writer
        // file format: mRect, mRow, mStartPosition, mFinalPosition
        private boolean writeToStream(DataOutputStream dos) {
            if (dos == null)
                return false;

            try {
                // mRect - field write
                if (mRect == null) {
                    // Rect is null
                    dos.writeInt(0);
                } else {
                    // Rect is not null
                    dos.writeInt(1);
                    dos.writeInt(mRect.left);
                    dos.writeInt(mRect.top);
                    dos.writeInt(mRect.right);
                    dos.writeInt(mRect.bottom);
                }
                dos.writeInt(mRow);
                dos.writeInt(mStartPosition);
                dos.writeInt(mFinalPosition);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * The rectangle is copied, so the sequences append adds do not share Rect objects with the
         * other result.
         */
        public OcrResultsSequence(OcrResultsSequence src) {
            mRect = new Rect(src.mRect);
            mRow = src.mRow;
            mStartPosition = src.mStartPosition;
            mFinalPosition = src.mFinalPosition;
        }

        /**
         * Builds a placeholder sequence with row and span unset; replaceText inserts these with
         * empty rectangles and fills them afterwards.
         */
        public OcrResultsSequence(Rect aRect) {
            mRect = aRect;
            mRow = -1;
            mStartPosition = -1;
            mFinalPosition = -1;
        }

        public OcrResultsSequence() {
            mRect = null;
            mRow = -1;
            mStartPosition = -1;
            mFinalPosition = -1;
        }

        /**
         * Unlike writeToStream, an IOException propagates here, so load's outer catch turns a
         * truncated file into a failed load.
         */
        private boolean readFromStream(DataInputStream dis) throws IOException {
            // file format: mRect, mRow, mStartPosition, mFinalPosition
            if (dis == null)
                return false;
            // mRect - field read
            if (dis.readInt() != 0) {
                // Rect is not null
                mRect = new Rect();
                mRect.left = dis.readInt();
                mRect.top = dis.readInt();
                mRect.right = dis.readInt();
                mRect.bottom = dis.readInt();
            } else {
                // Rect is null
                mRect = null;
            }
            mRow = dis.readInt();
            mStartPosition = dis.readInt();
            mFinalPosition = dis.readInt();

            return true;
        }

        /**
         * Mirror of writeToParcel: flag, four edges if flagged, then row, start and final.
         */
        private OcrResultsSequence(Parcel source) {
            if (source.readInt() == 0) {
                mRect = null;
            } else {
                mRect = new Rect();
                mRect.left = source.readInt();
                mRect.top = source.readInt();
                mRect.right = source.readInt();
                mRect.bottom = source.readInt();
            }
            mRow = source.readInt();
            mStartPosition = source.readInt();
            mFinalPosition = source.readInt();
        }
    }

    /**
     * A block of rows from startRow to endRow inclusive, with a bounding rectangle and a type. Its
     * Parcel and binary layouts both store the rectangle as left, right, top, bottom, a different
     * order from OcrResultsSequence; reader and writer here match each other. It is not
     * Serializable, which is why the owning list is transient.
     */
    public static class OcrRegion implements Parcelable {
        private Rect rect;
        private int startRow;
        private int endRow;
        private int type;

        public void setEndRow(int endRow) {
            this.endRow = endRow;
        }

        public void setStartRow(int startRow) {
            this.startRow = startRow;
        }

        public static final Creator<OcrRegion> CREATOR = new Creator<OcrRegion>() {
            @Override
            public OcrRegion createFromParcel(Parcel source) {
                return new OcrRegion(source);
            }

            @Override
            public OcrRegion[] newArray(int size) {
                return new OcrRegion[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        // constructor with parameters
        public OcrRegion(Rect aRect, int aStartRow, int aEndRow, int aType) {
            // The rectangle is copied, so regions created by append or buildRegions do not share a
            // Rect with their source.
            rect = new Rect(aRect);
            startRow = aStartRow;
            endRow = aEndRow;
            type = aType;
        }

        // getter
        public Rect getRect() {
            return rect;
        }

        public int getStartRow() {
            return startRow;
        }

        public int getEndRow() {
            return endRow;
        }

        public int getType() {
            return type;
        }

        // constructor with Parcel source to be unmarshalled
        public OcrRegion(Parcel source) {
            // Reads left, right, top, bottom, the same order writeToParcel uses.
            rect = new Rect();
            rect.left = source.readInt();
            rect.right = source.readInt();
            rect.top = source.readInt();
            rect.bottom = source.readInt();
            startRow = source.readInt();
            endRow = source.readInt();
            type = source.readInt();
        }

        /**
         * Used by append to pull the blank separator row into the preceding region.
         */
        public void incrementEndRow() {
            endRow++;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(rect.left);
            dest.writeInt(rect.right);
            dest.writeInt(rect.top);
            dest.writeInt(rect.bottom);
            dest.writeInt(startRow);
            dest.writeInt(endRow);
            dest.writeInt(type);
        }

        // binary reader-writer
        // file format: rect, startRow, endRow, type
        public boolean writeToStream(DataOutputStream dos) {

            if (dos == null)
                return false;

            try {
                dos.writeInt(rect.left);
                dos.writeInt(rect.right);
                dos.writeInt(rect.top);
                dos.writeInt(rect.bottom);
                dos.writeInt(startRow);
                dos.writeInt(endRow);
                dos.writeInt(type);
            } catch (IOException e) {
                logHelper.e("OcrRegion::writeToFile: " + e.toString());
                return false;
            }
            return true;
        }

        /**
         * Empty region filled afterwards by readFromStream during load.
         */
        public OcrRegion() {
            rect = new Rect();
            startRow = -1;
            endRow = -1;
            type = -1;
        }

        /**
         * Field order must mirror writeToStream; on an IOException the region is left partly
         * filled and false is returned, which makes load fail.
         */
        public boolean readFromStream(DataInputStream dis) {
            // file format: rect, startRow, endRow, type
            if (dis == null)
                return false;
            try {
                rect.left = dis.readInt();
                rect.right = dis.readInt();
                rect.top = dis.readInt();
                rect.bottom = dis.readInt();
                startRow = dis.readInt();
                endRow = dis.readInt();
                type = dis.readInt();
            } catch (IOException e) {
                logHelper.e("OcrRegion::readFromFile: " + e.toString());
                return false;
            }
            return true;
        }
    }

    /**
     * Fixes the serialized class version so files in the older object format still deserialize.
     */
    private static final long serialVersionUID = 1;
    static private LogHelper logHelper = new LogHelper();
    /**
     * Height of the source image; loadFromOcr uses it to flip Tesseract's bottom-based y
     * coordinates.
     */
    private int mImageHeight;
    /**
     * Factor applied to every box and region coordinate taken from Tesseract.
     */
    private double mScale = 1.0F;
    /**
     * One string per recognized text row.
     */
    private List<String> mText = new ArrayList<>();
    /**
     * Matched boxes; the non-negative entries of mReferences are indices into this list, so any
     * insertion or removal must be followed by an index shift.
     */
    private List<OcrResultsSequence> mSequences = new ArrayList<>();
    /**
     * Per row, one entry per character position: the index of the sequence covering it, or -1 for
     * spaces and unmatched characters.
     */
    private List<List<Integer>> mReferences = new ArrayList<>();
    /**
     * Only touched by removeRegion here, which removes rows from it in step with the text.
     */
    private List<List<Float>> mConfidences = new ArrayList<>();
    /**
     * Transient, so it is absent from the older serialized format; load rebuilds it with
     * buildRegions.
     */
    private transient List<OcrRegion> mRegions = new ArrayList<>();
    /**
     * save refuses to write while this is false; loadFromOcr sets it.
     */
    private boolean mInited = false;
    /**
     * Number of text characters that no box could be matched to.
     */
    private int mMatchingErrorsCount = 0;
    /**
     * While true, loadFromOcr replaces mText with Tesseract's text; once false, later calls keep
     * the existing rows and only match boxes against them.
     */
    private boolean mTextNotInited = true;
    private boolean mWaitingBackgroundOCR = false;
    /**
     * Stored as epoch milliseconds, with 0 standing for null in the binary file.
     */
    private Date mBackgroundOcrStartDate;
    /**
     * Names the file when no page id is set; save creates one at random if missing.
     */
    private UUID mUUID = null;
    /**
     * When zero or more, the file is named from this id with a title or page prefix instead of the
     * UUID.
     */
    private long mPageID = -1;
    /**
     * Chooses the T prefix over P in the file name.
     */
    private boolean mIsTitle = false;

    // groups rows separated by empty rows into regions
    private void buildRegions()
    {
        // The rectangle starts inverted so the first min/max sets it; top staying at -1 later
        // means no box was merged since the last region closed.
        Rect lastRegionRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        int lastChar = 0;
        OcrRegion lastRegion;
        for (int l = 0; l < mText.size(); l++)
        {
            if (mText.get(l).length() == 0)
                continue;

            // A region is closed at the first non-empty row after a blank one, as long as boxes
            // were collected; it spans lastChar to l-1, so the blank row belongs to it. Example:
            // rows "ab", "", "cd" yield regions 0..1 and, at the end, 2..2.
            if (l > 0 && mText.get(l-1).length() == 0 && lastRegionRect.top >= 0)
            {
                lastRegion = new OcrRegion(lastRegionRect, lastChar, l-1,OcrPageFragment.SIP_RT_TEXT);
                mRegions.add(lastRegion);
                lastRegionRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
                lastChar = l;
            }

            // Negative entries are spaces or unmatched characters and are skipped; every other
            // entry widens the rectangle by its sequence's box, and repeats for characters of the
            // same word leave it unchanged.
            List<Integer> ref = mReferences.get(l);
            int seqEnd;
            for (int s = 0; s < ref.size(); s++)
            {
                seqEnd = ref.get(s);
                if (seqEnd < 0)
                    continue;
                Rect r = mSequences.get(seqEnd).getRect();
                lastRegionRect.left = Math.min(lastRegionRect.left, r.left);
                lastRegionRect.top = Math.min(lastRegionRect.top, r.top);
                lastRegionRect.right = Math.max(lastRegionRect.right, r.right);
                lastRegionRect.bottom = Math.max(lastRegionRect.bottom, r.bottom);
            }
        }
        // The final region runs to the last row of text.
        if (lastRegionRect.top >= 0)
        {
            lastRegion = new OcrRegion(lastRegionRect, lastChar, mText.size()-1,OcrPageFragment.SIP_RT_TEXT);
            mRegions.add(lastRegion);
        }
    }

    public void setPageID(long aPageID)
    {
        mPageID = aPageID;
    }

    public void setIsTitle(boolean aIsTitle)
    {
        mIsTitle = aIsTitle;
    }

    public List<OcrRegion> getRegions()
    {
        return mRegions;
    }

    public List<OcrResultsSequence> getSequences() {
        return mSequences;
    }

    /**
     * Returns the live list, not a copy, so callers' changes alter this object's rows.
     */
    public ArrayList<String> getText() {
        return (ArrayList<String>) mText;
    }

    public UUID getUUID()
    {
        return mUUID;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Each row, the last one included, is followed by CR LF.
        for (String s : mText)
            sb.append(s + "\r\n");
        return sb.toString();
    }

    public void setUUID(UUID uuid)
    {
        mUUID = uuid;
    }

    public List<List<Integer>> getReferences()
    {
        return mReferences;
    }

    /**
     * Reads the layout writeString produces: an int count, then that many two-byte chars. Any
     * failure, including a negative count, which makes the array allocation throw, yields null.
     */
    private String readString(DataInputStream dis) {
        if (dis == null)
            return null;
        try {
            int len = dis.readInt();
            char cs[] = new char[len];
            for (int i = 0; i < len; i++)
                cs[i] = dis.readChar();
            return new String(cs);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        catch(Exception e1)
        {
            e1.printStackTrace();
            return null;
        }
    }

    private boolean readText(DataInputStream dis) {
        if (dis == null)
            return false;

        try {
            // A fresh list is used when rows already exist, so loaded rows replace rather than
            // follow them.
            if (mText.size() != 0)
                mText = new ArrayList<String>();

            int textSize = dis.readInt();
            for (int i = 0; i < textSize; i++) {
                // The first unreadable row fails the whole read.
                String line = readString(dis);
                if (line == null)
                    return false;
                else
                    mText.add(line); // pay attention that mText vector is already clear
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean readReferences(DataInputStream dis) {
        if (dis == null)
            return false;

        try {
            // Layout is the row count, then per row an element count followed by that many ints,
            // as writeReferences writes it.
            int rawSize = dis.readInt();

            if (mReferences.size() != 0)
                mReferences = new ArrayList<List<Integer>>();
            for (int i = 0; i < rawSize; i++) { // read row
                int colSize = dis.readInt();
                List<Integer> rowList = new ArrayList<Integer>();
                for (int j = 0; j < colSize; j++) { // read column
                    int val = dis.readInt();
                    rowList.add(val);
                }
                mReferences.add(rowList);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean setInited(boolean aInit) {
        // Returns the value just assigned.
        return mInited = aInit;
    }

    /**
     * Euclidean distance from the point to the rectangle's centre; for rect (0,0,10,20) the centre
     * is (5,10), and point (8,14) is 5 away.
     */
    double distanceToCenter(int aX, int aY, Rect mRect)
    {
        return Math.sqrt((aX - (mRect.left + mRect.right) / 2.0) * (aX - (mRect.left + mRect.right) / 2.0) +
                (aY - (mRect.top + mRect.bottom) / 2.0) *(aY - (mRect.top + mRect.bottom) / 2.0));
    }

    /**
     * Finds the word at a touched point. The first sequence whose box contains the point and whose
     * row is in range wins at once; otherwise the sequence with the nearest centre is kept, if
     * that distance is under three times its box's larger side, so a 20x10 box accepts points up
     * to 60 away.
     */
    public String getTextAt(int aX, int aY)
    {
        OcrResultsSequence foundSequence = null;
        double foundDistance = Double.MAX_VALUE;
        for (OcrResultsSequence s : mSequences) {
            if (s.getRect().contains(aX, aY) && s.getRow() >=0 && s.getRow() < mText.size()) {
                foundSequence = s;
                break;
            }
            else
            {
                double distance = this.distanceToCenter(aX, aY, s.getRect());
                if ((distance < foundDistance) && (distance < 3 * Math.max(s.getRect().height(), s.getRect().width())))
                {
                    foundSequence = s;
                    foundDistance = distance;
                }
            }
        }
        if (foundSequence == null)
            return "";
        // From the sequence's start position the scan moves left over letters, as
        // PageOcrResultsFragment.isLetter judges them, to find where the word begins.
        int row = foundSequence.getRow();
        int start = foundSequence.getStartPosition();
        final String rowText = mText.get(row);
        int left = start;
        while (left >= 0 && PageOcrResultsFragment.isLetter(rowText.charAt(left))) left--;
        String partialWord = "";
        // When the word starts the row and the previous row ends with '-', the letters before the
        // hyphen are prepended, so "infor-" followed by "mation" gives "information".
        if (++left == 0 && row > 0)
        {
            final String rowText2 = mText.get(row - 1);
            int right1 = rowText2.length() - 1;
            if (right1 > 0 && rowText2.charAt(right1) == '-') // partial word
            {
                right1--;
                while (right1 >= 0 && PageOcrResultsFragment.isLetter(rowText2.charAt(right1))) right1--;
                right1++;
                try {
                    partialWord = rowText2.substring(right1, rowText2.length() - 1);
                }
                catch (Throwable ignored){}
            }
        }
        while (start < rowText.length() && PageOcrResultsFragment.isLetter(rowText.charAt(start))) start++;
        // Any substring failure falls back to an empty string.
        try {
            return partialWord + mText.get(row).substring(left, start);
        }
        catch (Throwable ignored){}
        return "";
    }

    /**
     * Layout: row count, then each row through writeString; readText reads the same.
     */
    private boolean writeText(DataOutputStream dos) {
        if (dos == null)
            return false;

        try {
            dos.writeInt(mText.size());
            for (int i = 0; i < mText.size(); i++) {
                writeString(dos, mText.get(i));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes only after the result is initialised, creating the OcrResults folder (one level) if
     * needed. The file is "T2_" or "P2_" plus the page id when one is set, otherwise the UUID,
     * generated if absent. The layout is a version long, regions, sequences, references, text,
     * then scalars, and load must read it in exactly this order.
     */
    public synchronized boolean save(Context context)
    {
        if (context == null)
            context = MyApplication.getAppContext();

        if(!mInited)
            return false;
        
        String dirPath = AppUtils.getStorageDir(context).getAbsolutePath() + "/OcrResults";
        File dir = new File(dirPath);

        if (!dir.exists()) {
            boolean res = dir.mkdir();
            if (!res)
                return false;
        }

        String filePath;
        if (mPageID >= 0)
        {
            String tag =  mIsTitle ? "/T2_" : "/P2_";
            filePath = dirPath + tag + Long.toString(mPageID) + ".OcrRes";
        }
        else
        {
            if (mUUID == null)
                mUUID = UUID.randomUUID();
            filePath = dirPath + "/" + mUUID.toString() + ".OcrRes";
        }
        File file = new File(filePath);
        boolean error = false;
        FileOutputStream fos = null;
        DataOutputStream dos = null;

        try {
            fos = new FileOutputStream(file);
            dos = new DataOutputStream(new BufferedOutputStream(fos));
            // define rectangles (regions) results version
            long versionNumber = 2;
            dos.writeLong(versionNumber);

            // A null region list is written as zero regions.
            if (mRegions != null) {
                // is not null
                dos.writeInt(mRegions.size());
                for (int i = 0; i < mRegions.size(); i++) {
                    mRegions.get(i).writeToStream(dos);
                }
            } else {
                // is null
                dos.writeInt(0);
            }

            // Sequence count, then each sequence; the position in this list is the index the
            // references use, so order matters.
            dos.writeInt(mSequences.size());
            for (int i = 0; i < mSequences.size(); i++) {
                mSequences.get(i).writeToStream(dos);
            }
            writeReferences(dos);
            writeText(dos);

            // Booleans are single bytes, 1 for true; load compares against 1 when reading them
            // back.
            dos.writeByte(mInited ? 1 : 0);
            dos.writeInt(mMatchingErrorsCount);
            dos.writeInt(mImageHeight);
            dos.writeByte(mTextNotInited ? 1 : 0);
            dos.writeByte(mWaitingBackgroundOCR ? 1 : 0);
            // A page-id object without a UUID gets one here, so a UUID string is always written.
            if (mUUID == null)
                mUUID = UUID.randomUUID();
            writeString(dos, mUUID.toString());
            // A null date is stored as 0, which load turns back into null.
            if(mBackgroundOcrStartDate == null)
                dos.writeLong(0);
            else
                dos.writeLong(mBackgroundOcrStartDate.getTime());
            dos.writeLong(mPageID);
            dos.writeByte(mIsTitle ? 1 : 0);
            dos.writeDouble(mScale);
        }
        catch (FileNotFoundException e) {
            error = true;
        }
        catch (IOException e) {
            e.printStackTrace();
            error = true;
        }
        finally {
            // Flushing the buffered stream pushes the remaining bytes to the file; a failure in
            // any flush or close marks the save as failed.
            if (dos != null) {
                try {
                    dos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
                try {
                    dos.close();
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
                try {
                    fos.close();
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }

        return error == false;
    }

    /**
     * Layout: row count, then for each row its length followed by the indices, -1 included.
     */
    private boolean writeReferences(DataOutputStream dos) {
        if (dos == null)
            return false;

        try {
            dos.writeInt(mReferences.size());
            for (int i = 0; i < mReferences.size(); i++) {
                final List<Integer> subList = mReferences.get(i);
                dos.writeInt(subList.size());
                for (int j = 0; j < subList.size(); j++)
                    dos.writeInt(subList.get(j));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the length as an int followed by each char as two bytes, the form readString expects.
     */
    private boolean writeString(DataOutputStream dos, String str) {
        if (dos == null)
            return false;

        try {
            dos.writeInt(str.length());
            dos.writeChars(str);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Resolves the same file name as save. If that version-2 file exists it is read field by
     * field; otherwise the older name ("T_" or "P_" plus page id, or the UUID) is tried as a
     * serialized OcrResults. It returns false when neither a page id nor a UUID is set, when the
     * folder is missing, or when reading fails.
     */
    public synchronized boolean load(Context context) {
        if (context == null)
            context = MyApplication.getAppContext();

        String dirPath = AppUtils.getStorageDir(context).getAbsolutePath() + "/OcrResults";
        File dir = new File(dirPath);

        if (!dir.exists())
            return false;

        String filePath;
        if (mPageID >= 0)
        {
            String tag =  mIsTitle ? "/T2_" : "/P2_";
            filePath = dirPath + tag + Long.toString(mPageID) + ".OcrRes";
        }
        else if (mUUID != null)
        {
            filePath = dirPath + "/" + mUUID.toString() + ".OcrRes";
        }
        else
            return false;
        File file = new File(filePath);

        if (file.exists()) {
            FileInputStream fis = null;
            DataInputStream dis = null;

            boolean error = false;
            try {
                fis = new FileInputStream(file);
                dis = new DataInputStream(new BufferedInputStream(fis));

                // read results version
                long versionNumber = dis.readLong();
                // Any other version fails the load and leaves the fields untouched.
                if(versionNumber == 2) {

                    { // read rectangles (regions) information
                        int rectSize = dis.readInt();

                        // A fresh list is used so loaded regions replace rather than join existing
                        // ones.
                        if (mRegions == null || mRegions.size() != 0)
                            mRegions = new ArrayList<OcrRegion>();

                        for (int regionRect = 0; regionRect < rectSize; regionRect++) {
                            OcrRegion regionRectItem = new OcrRegion();

                            // A short region record ends the load with false at once; fields read
                            // before it stay replaced.
                            if (regionRectItem.readFromStream(dis) == false)
                                return false;

                            mRegions.add(regionRectItem);
                        }
                    }

                    { // read sequences information
                        // Sequences are likewise replaced, in file order, so reference indices
                        // stay valid.
                        if (mSequences == null || mSequences.size() != 0)
                            mSequences = new ArrayList<OcrResultsSequence>();

                        int seqSize = dis.readInt();
                        for (int i = 0; i < seqSize; i++) {
                            OcrResultsSequence seq = new OcrResultsSequence();

                            if (seq.readFromStream(dis) == false)
                                return false;

                            mSequences.add(seq);
                        }
                    }

                    if (false == readReferences(dis))
                        return false;

                    if (false == readText(dis))
                        return false;

                    // Scalars come back in save's order: init flag, error count, image height, two
                    // flags, UUID, date, page id, title flag, scale.
                    mInited = dis.readByte() == 1;
                    mMatchingErrorsCount = dis.readInt();
                    mImageHeight = dis.readInt();
                    mTextNotInited = dis.readByte() == 1;
                    mWaitingBackgroundOCR = dis.readByte() == 1;
                    // A missing UUID string means a truncated file, and the load fails.
                    String uuidString = readString(dis);
                    if (uuidString == null)
                        return false;
                    mUUID = UUID.fromString(uuidString);
                    long t = dis.readLong();
                    // 0 was written for a null date.
                    if (t != 0)
                        mBackgroundOcrStartDate = new Date(t);
                    else
                        mBackgroundOcrStartDate = null;
                    mPageID = dis.readLong();
                    mIsTitle = dis.readByte() == 1;
                    mScale = dis.readDouble();

                }
                else
                    error = true;
            }
            catch (FileNotFoundException e) {
                error = true;
            }
            catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = true;
                    }
                }
            }
            return error == false;
        }

        // trying to read old version of binary file safely

        {
            FileInputStream fis = null;
            ObjectInputStream ois = null;
            BufferedInputStream bis = null;

            AppUtils.getStorageDir(context).getAbsolutePath();
            // The older name lacks the "2" in its prefix; with no page id the UUID name is the
            // same one just found missing.
            if (mPageID >= 0)
            {
                String tag =  mIsTitle ? "/T_" : "/P_";
                filePath = dirPath + tag + Long.toString(mPageID) + ".OcrRes";
            }
            else
                filePath =  dirPath + "/" + mUUID.toString() + ".OcrRes";
            File regionFile = new File(filePath);
            // Without the older file there is nothing to load.
            if (regionFile.exists() == false) return false;

            OcrResults old = null;

            try {
                fis = new FileInputStream(regionFile);
                bis = new BufferedInputStream(fis, 1024 * 32);
                ois = new ObjectInputStream(bis);
                // Deserializing calls OcrResultsSequence.readObject for each sequence; the
                // transient region list arrives as null.
                old = (OcrResults) ois.readObject();
            } catch (FileNotFoundException e) {
                old = null;
            } catch (IOException e) {
                old = null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Fields are taken over from the deserialized object by reference, and regions, never
            // stored in this format, are rebuilt from blank-row gaps.
            if (old != null) { // copying all data from old version
                mText = old.mText;
                mSequences = old.mSequences;
                mInited = old.mInited;
                mMatchingErrorsCount = old.mMatchingErrorsCount;
                mReferences = old.mReferences;
                mImageHeight = old.mImageHeight;
                mTextNotInited = old.mTextNotInited;
                mWaitingBackgroundOCR = old.mWaitingBackgroundOCR;
                mUUID = old.mUUID;
                mBackgroundOcrStartDate = old.mBackgroundOcrStartDate;
                mPageID = old.mPageID;
                mIsTitle = old.mIsTitle;
                mScale = old.mScale;

                buildRegions();
                return true;
            }
            else
                regionFile.delete();
        }

        return false;
    }

    // matches the Tesseract box text against the recognized text rows
    public boolean loadFromOcr(TessBaseAPI tessAPI, int imageHeight, double scale, Rect rect, int type) {
        List<Integer> lastReferencesList = new ArrayList<Integer>();
        // Box text has one line per recognized symbol: the symbol, then left, bottom, right and
        // top with y measured from the image bottom, then the page.
        String boxText = tessAPI.getBoxText(0);
        Scanner scanner = new Scanner(boxText);

        mImageHeight = imageHeight;
        mScale = scale;

        // Rows come from splitting the UTF-8 text on LF or CR LF; blank lines become empty rows,
        // though split drops trailing empty strings.
        if (mTextNotInited) {
            tessAPI.getHOCRText(0);
            String strText = tessAPI.getUTF8Text();

            if (strText != null) {
                String newlineRegex="\\r?\\n";
                String stringArray[] = strText.split(newlineRegex);
                int i = stringArray.length;
                mText = new ArrayList<String>(i);
                if(stringArray != null){
                    for(String s: stringArray)
                        mText.add(s);
                }
                mTextNotInited = false;
            } else
                mText = new ArrayList<String>();
        }
        // Both texts have been read, so the engine's results are cleared and it is not used again
        // below.
        tessAPI.clear();
        int currentRow = 0;
        int currentPositionInWord = 0;

        // Only a capacity hint; the list is replaced whenever a row is finished.
        if(mText.size() > 0 && mText.get(0).length() > 0) {
            int initialCapacity = mText.get(0).length();
            lastReferencesList = new ArrayList<Integer>(initialCapacity);
        } else
            lastReferencesList = new ArrayList<Integer>();

        int mTextStringLength = 0;
        for(String s: mText)
            mTextStringLength += s.length();
        ((ArrayList<OcrResultsSequence>) mSequences).ensureCapacity(mTextStringLength);
        ((ArrayList<List<Integer>>) (mReferences)).ensureCapacity(mText.size());

        // The error count restarts each call.
        mMatchingErrorsCount = 0;
        boolean trying = true;

        while( scanner.hasNextLine() && trying ) {
            String str = new String();
            char t = 0;
            String s = scanner.nextLine();
            StringTokenizer st = new StringTokenizer(s);

            // Each field is parsed only if the earlier one exists, so a line with fewer than five
            // tokens leaves lastMoreElement false and is skipped. The y values are flipped and all
            // are scaled: with image height 1000 and scale 0.5, box "a 10 900 20 950 0" gives left
            // 5, bottom 50, right 10, top 25.
            boolean firstMoreElement = st.hasMoreElements();
            boolean secondMoreElement = false;
            if (firstMoreElement) {
                str = st.nextToken();
                t = str.charAt(0);
                secondMoreElement = st.hasMoreElements();
            }
            boolean fourMoreElements = false;
            int left = 0;
            if (secondMoreElement) {
                left = (int) (Integer.valueOf(st.nextToken()).intValue() * mScale);
                fourMoreElements = st.hasMoreElements();
            }
            boolean thirdMoreElement = false;
            int bottom = 0;
            if (fourMoreElements) {
                bottom = (int) ((imageHeight - Integer.valueOf(st.nextToken()).intValue()) * mScale);
                thirdMoreElement = st.hasMoreElements();
            }
            boolean fifmoreElement = false;
            int right = 0;
            if (thirdMoreElement) {
                right = (int) (Integer.valueOf(st.nextToken()).intValue() * mScale);
                fifmoreElement = st.hasMoreElements();
            }
            boolean lastMoreElement = false;
            int top = 0;
            if (fifmoreElement) {
                top = (int) ((imageHeight - Integer.valueOf(st.nextToken()).intValue()) * mScale);
                lastMoreElement = true;
            }

            // This loop walks the current row for the current box; it ends when the box is
            // matched, when it is abandoned on '~', or when the text runs out.
            while (lastMoreElement) {
                // Running out of rows stops the outer loop too; any remaining boxes are ignored.
                if (currentRow >= mText.size()) {
                    // all rows are matched, stop reading boxes
                    trying = false;
                    break;
                }
                // At the end of a row its reference list is stored, a new one started and the same
                // box retried against the next row.
                if(currentPositionInWord >= mText.get(currentRow).length()){
                    mReferences.add(lastReferencesList);
                    currentRow++;
                    if(currentRow < mText.size()){
                        int initialCapacity = mText.get(currentRow).length();
                        if( initialCapacity > 0 )
                            lastReferencesList = new ArrayList<Integer>(initialCapacity);
                        else
                            lastReferencesList = new ArrayList<Integer>();
                    } else
                        lastReferencesList = new ArrayList<Integer>();
                    currentPositionInWord = 0;
                } else {
                    // Whitespace gets -1 without consuming the box.
                    if(Character.isWhitespace(mText.get(currentRow).charAt(currentPositionInWord))){
                        lastReferencesList.add(-1); // any spaces
                        currentPositionInWord += 1;
                    } else {
                        String stringRef = mText.get(currentRow);
                        // The box symbol is compared with the text at the current position, with
                        // '0' and 'O' treated as equal. On a full match a sequence with span [pos,
                        // pos+len) is added and each covered character gets its index; box "ab" at
                        // position 3 of "xy ab" gives start 3, final 5.
                        boolean moreAvailable = (currentPositionInWord + str.length()) <= stringRef.length();
                        if(moreAvailable){
                            int cnt = 0;
                            for (int j = 0; j < str.length(); j++) // comparing word string from sequence with result string
                            {
                                char symbol = stringRef.charAt(currentPositionInWord + j);
                                t = str.charAt(j);

                                if (symbol == t)
                                    cnt++;
                                else if (symbol == '0' && t == 'O')
                                    cnt++;
                                else if (symbol == 'O' && t == '0')
                                    cnt++;
                                else
                                    break;
                            }
                            if( cnt == str.length() ) {
                                mSequences.add(new OcrResultsSequence(new Rect(left, top, right, bottom), currentRow, currentPositionInWord, currentPositionInWord + str.length()));

                                for (int itr = 0; itr < str.length(); itr++) {
                                    lastReferencesList.add(mSequences.size() - 1);
                                }
                                currentPositionInWord += str.length(); //jump to next word

                                break;
                            }
                        } else {
                            // The box is longer than the rest of the row, so the remaining
                            // characters get -1 and the position jumps to the row end.
                            while ( lastReferencesList.size() < stringRef.length())
                                lastReferencesList.add(-1);
                            currentPositionInWord = stringRef.length();
                        }

                        // Without a match, unless the last compared box character is '~', the
                        // current text character gets -1, counts as an error, and the same box is
                        // retried one character later; with '~' the box is dropped and the next
                        // line is read.
                        if( t == '~')
                            break;
                        lastReferencesList.add(-1);
                        currentPositionInWord++;
                        mMatchingErrorsCount++;
                    }
                }
            }
        }

        {
            // Rows the boxes never closed get reference lists padded with -1 to their length,
            // keeping one list per row; the first of them reuses the partly filled list, so
            // references already matched in that row survive.
            int referencesSize = mReferences.size();
            int textSize = mText.size();
            if (referencesSize < textSize) {
                for (int i = referencesSize; i < textSize; i++) // check length of strings
                {
                    if (lastReferencesList.size() < mText.get(i).length())
                        lastReferencesList.addAll(Collections.nCopies(mText.get(i).length() - lastReferencesList.size(), -1));
                    mReferences.add(lastReferencesList);
                    if (i < mText.size()-1)
                        lastReferencesList = new ArrayList<Integer>(mText.get(i+1).length());
                }
            }
        }

        scanner.close();

        // One region spanning every row, with the given rectangle scaled like the boxes; earlier
        // regions in the list are kept.
        OcrRegion region = new OcrRegion(new Rect((int)(rect.left*mScale), (int)(rect.top*mScale), (int)(rect.right*mScale), (int)(rect.bottom*mScale)), 0, mText.size()-1, type);
        mRegions.add(region);

        // Marking the result initialised allows save to write it.
        mInited = true;
        return mInited;
    }

    public void append(OcrResults newOcr) {
        // Fill text properties
        int baseRow = mText.size();
        // When both sides have rows, a blank separator row with an empty reference list is
        // inserted and the last region extended over it. Example: 3 existing rows plus 2 new put
        // the separator at row 3 and the new rows at 4 and 5, with baseRow 4.
        if (baseRow > 0 && newOcr.mText.size() > 0)
        {
            baseRow++;
            mText.add("");
            mReferences.add(new ArrayList<Integer>());
            if (mRegions != null && mRegions.size() > 0)
                mRegions.get(mRegions.size()-1).incrementEndRow();
        }
        int baseSequence = mSequences.size();
        mText.addAll(newOcr.mText);
        for(int i = 0; i < newOcr.mReferences.size(); i++) {
            List<Integer> src = newOcr.mReferences.get(i);
            // Each row's references go into a new list, so the index shifting below does not alter
            // the other result.
            ArrayList<Integer> newList =  new ArrayList<Integer>(src);
            Collections.copy(newList, src);
            mReferences.add(newList);
        }
        for(int i = 0; i < newOcr.mSequences.size(); i++) {
            OcrResultsSequence sequence = newOcr.mSequences.get(i);
            // Sequences are copied, with their own rectangles, for the same reason.
            OcrResultsSequence newSequence = new OcrResultsSequence(sequence);
            mSequences.add(newSequence);
        }
        // References in the appended rows are offset to point at the copied sequences; with 10
        // existing sequences an incoming index 2 becomes 12, and -1 entries stay as they are.
        if (baseSequence > 0)
        {
            for (int i = baseRow; i < mReferences.size(); i++)
            {
                List<Integer> ref = mReferences.get(i);
                for (int j = 0; j < ref.size(); j++)
                {
                    int sequenceRef = ref.get(j);
                    if (sequenceRef >= 0)
                        ref.set(j, sequenceRef + baseSequence);
                }
            }
        }
        // Appended sequences move down by baseRow; unset rows stay -1.
        if (baseRow > 0)
        {
            for (int i = baseSequence; i < mSequences.size(); i++)
                if (mSequences.get(i).getRow() >= 0)
                    mSequences.get(i).setRow(mSequences.get(i).getRow() + baseRow);
        }
        mMatchingErrorsCount += newOcr.mMatchingErrorsCount;

        // merge rectangles
        if(mRegions == null)
            mRegions =  new ArrayList<OcrResults.OcrRegion>();
        if(newOcr.mRegions != null) {
            for (int r = 0; r < newOcr.mRegions.size(); r++) {
                OcrResults.OcrRegion newRegion = newOcr.mRegions.get(r);
                OcrResults.OcrRegion newOcrRegion = new OcrResults.OcrRegion(newRegion.getRect(),
                        newRegion.getStartRow() + baseRow, newRegion.getEndRow() + baseRow, newRegion.getType());
                mRegions.add(newOcrRegion);
            }
        }
        // Each flag is merged so that either result being initialised, or having its text, carries
        // over.
        if(newOcr.mInited)
            mInited = true;
        if(!newOcr.mTextNotInited)
            mTextNotInited = false;
    }

    /**
     * Returns the version-2 file path if that file exists, else the older name if that exists,
     * else null; null also when the folder is missing or no page id or UUID is set.
     */
    public synchronized String getFilePath()
    {
        if (mUUID == null && mPageID < 0)
            return null;
        String dirPath = AppUtils.getStorageDir(MyApplication.getAppContext()).getAbsolutePath() + "/OcrResults";
        File dir = new File(dirPath);
        if (!dir.exists()) return null;
        String filePath;

        if (mPageID >= 0)
        {
            String tag =  mIsTitle ? "/T2_" : "/P2_";
            filePath = dirPath + tag + Long.toString(mPageID) + ".OcrRes";
        }
        else if (mUUID != null)
            filePath = dirPath + "/" + mUUID.toString() + ".OcrRes";
        else
            return null;
        File file = new File(filePath);
        if (file == null || !file.exists())
        {
            // try old filename
            if (mPageID >= 0)
            {
                String tag =  mIsTitle ? "/T_" : "/P_";
                filePath = dirPath + tag + Long.toString(mPageID) + ".OcrRes";
            }
            else if (mUUID != null)
                filePath = dirPath + "/" + mUUID.toString() + ".OcrRes";
            else
                return null;
            file = new File(filePath);
            if (file == null || !file.exists())
                return null;
        }
        return filePath;
    }

    /**
     * Replaces length characters of a row, starting at index, with newString, then reworks
     * references and sequences so each non-space new character gets its own sequence holding a
     * horizontal slice of the replaced span's combined box. It returns false for an out-of-range
     * or empty span and when none of the replaced characters had a box.
     */
    public boolean replaceText(int row, int index, int length, String newString)
    {
        if (row < 0 || length == 0 || mText == null || row >= mText.size() ||
                index < 0 || index >= mText.get(row).length() || index + length - 1 >= mText.get(row).length())
            return false;
        int deltaLen = newString.length() - length;
        String s = mText.get(row);
        List<Integer> refs = mReferences.get(row);
        Rect containerRec = null;
        int referenceOffset = 0;
        // containerRec becomes the union of the boxes under the replaced characters;
        // referenceOffset counts the replaced characters without a box, as negative numbers.
        for (int p = index; p < index + length; p++)
        {
            Rect r = null;
            if(refs.get(p) >= 0) {
                int refIndex = refs.get(p);
                if (refIndex >= 0 && refIndex <= mSequences.size()) {
                    r = mSequences.get(refIndex).getRect();
                    if (containerRec == null)
                        containerRec = new Rect(r);
                    else
                        containerRec.union(r);
                }
            } else {
                referenceOffset--;
            }
        }

        if (containerRec == null)
            return false;
        mText.set(row, s.substring(0, index) + newString + s.substring(index + length));

        // Spaces in the new text need no sequence, so each adds one back. lengthDiff is then the
        // change in referenced characters: replacing matched "cat" with "cart" gives 1, with "cat
        // " gives 0.
        for(int i = 0; i < newString.length(); i++){
            if(newString.charAt(i) == ' ')
                referenceOffset++;
        }
        int lengthDiff = deltaLen-referenceOffset;

        // References after the span, in this row and all later rows, move by lengthDiff to make
        // room for the sequences inserted or removed below.
        shiftReferences(row, index+length, lengthDiff);

        int firstSequence = -1;
        refs = mReferences.get(row);
        // firstSequence becomes one past the last sequence referenced at or before the span's end,
        // which is where new sequences go.
        for (int r = index + length - 1; r >= 0; r--)
        {
            if (refs.get(r) >= 0)
            {
                firstSequence = refs.get(r) + 1;
                break;
            }
        }
        if (firstSequence < 0)
            return false;

        // The row's reference list grows or shrinks by deltaLen so it keeps the row's length;
        // inserted entries are placeholders overwritten further down.
        if (deltaLen > 0)
        { // add references for the new characters
            for (int i = 0; i < deltaLen; i++)
                refs.add(index + length + i, firstSequence + i);
        }
        else if (deltaLen < 0)
        {
            for (int i = 0; i < -deltaLen; i++)
            {
                refs.remove(index + length - 1 - i);
            }
        }

        // Placeholder sequences are inserted at firstSequence, or -lengthDiff sequences removed
        // just before it, to match the shift already applied to the references.
        if (lengthDiff > 0)
        {
            for (int i = 0; i < lengthDiff; i++) // insert new sequence
            {
                int seqIndex = firstSequence + i;
                if (seqIndex >= 0 && seqIndex <= mSequences.size())
                    mSequences.add(seqIndex, new OcrResultsSequence(new Rect()));
            }
        }
        else if (lengthDiff < 0)
        {
            for (int i = 0; i < -deltaLen+referenceOffset; i++)
            {
                int seqIndex = firstSequence-1 - i; // remove sequence
                if (seqIndex >= 0 && seqIndex < mSequences.size())
                    mSequences.remove(seqIndex);
            }
        }

        // Characters after the replacement get their sequence spans reset to their own position i,
        // covering one character.
        for (int i = index + length + deltaLen; i < refs.size(); i++)
        {
            int seq = refs.get(i);
            if (seq >= 0 && seq < mSequences.size())
            {
                OcrResultsSequence orseq = mSequences.get(seq);
                orseq.setStartPosition(i);
                orseq.setFinalPosition(i + 1);
            }
        }
        firstSequence = -1;
        // Finds the first sequence index referenced inside the new span; new characters take
        // consecutive indices from there.
        for (int i = index; i < index + length + deltaLen; i++)
        {
            if (refs.get(i) >= 0)
            {
                firstSequence = refs.get(i);
                break;
            }
        }

        if (firstSequence < 0)
            return false;

        // Each non-space character gets an equal slice of the combined box: width 40 from left 100
        // with "dog" gives step about 13.3 and slices 100-113, 113-127 and 127-140. Spaces get -1
        // but still use up a slice.
        if(newString.length() > 0)
        {
            double step = ((double) containerRec.width())/newString.length();
            for (int i = 0; i < newString.length(); i++)
            {
                if (newString.charAt(i) == ' ')
                {
                    refs.set(index + i, -1);
                }
                else
                {
                    refs.set(index + i, firstSequence);
                    if (firstSequence >= 0 && firstSequence < mSequences.size())
                    {
                        OcrResults.OcrResultsSequence seq = mSequences.get(firstSequence);
                        seq.setRow(row);
                        seq.setStartPosition(index + i);
                        seq.setFinalPosition(index + i + 1);
                        Rect newRect = new Rect(containerRec);
                        newRect.left += (step * i) + 0.5;
                        newRect.right = (int) (containerRec.left + (step * (i + 1)) + 0.5);

                        seq.setRect(newRect);
                    }
                    firstSequence++;
                }
            }
        }
        return true;
    }

    /**
     * Adds aDelta to every non-negative reference from position aIndex of row aRow onward, through
     * every later row.
     */
    private void shiftReferences(int aRow, int aIndex, int aDelta)
    {
        if (aDelta == 0)
            return;
        List<Integer> l;
        for (int i = aRow; i < mReferences.size(); i++)
        {
            int startIndex = 0;
            if (i == aRow)
                startIndex = aIndex;
            l = mReferences.get(i);
            for (int k = startIndex; k < mReferences.get(i).size(); k++)
            {
                if (l.get(k) >= 0)
                {
                    Integer val = l.get(k);
                    l.set(k, val + aDelta);
                }
            }
        }
    }

    /**
     * Deletes a region: its rows leave the text, references and confidences, the sequences they
     * reference leave mSequences, and later regions and the remaining references are shifted to
     * match. Invalid indices or empty lists make it return without changes.
     */
    public void removeRegion(int aRegion)
    {
        if (aRegion < 0 || mRegions == null || aRegion >= mRegions.size() || mSequences == null || mSequences.size() < 1 ||
                mReferences == null || mReferences.size() < 1)
            return;
        int start = -1;
        int end = -1;
        start = mRegions.get(aRegion).getStartRow();
        end = mRegions.get(aRegion).getEndRow();
        // Number of rows the region spans, both ends included.
        int rowDelta = end - start + 1;
        int minRemovedSequence = Integer.MAX_VALUE;
        int prevVal= -1;
        int currentRemovedCount = 0;
        // Rows are removed from last to first, so removing one does not move those not yet
        // visited.
        for (int i = end; i >= Math.max(start, 0); i--)
        {
            if (i < mReferences.size())
            {
                List<Integer> l = mReferences.get(i);
                for (int k = l.size()-1; k >=0; k--)
                {
                    int seq = l.get(k);
                    // prevVal skips repeated indices, since consecutive characters of a word share
                    // one sequence; each distinct index is removed once and the count and smallest
                    // index are kept for the shift below.
                    if (seq >= 0 && seq < mSequences.size() && seq != prevVal)
                    {
                        currentRemovedCount++;
                        mSequences.remove(seq);
                        if (seq < minRemovedSequence)
                            minRemovedSequence = seq;
                        prevVal = seq;
                    }
                }
                mReferences.remove(i);

            }
            if (i < mText.size())
                mText.remove(i);
            if (i < mConfidences.size())
                mConfidences.remove(i);
        }

        mRegions.remove(aRegion);

        // shift rows of next regions
        for (OcrRegion r : mRegions)
        {
            // Later regions move up by the removed row count but never above start; removing rows
            // 4..6 moves a region at 8..9 to 5..6.
            if(r.getStartRow() > start)
            {
                int delta = Math.min(rowDelta, r.getStartRow() - start);
                r.setStartRow(r.getStartRow() - delta);
                r.setEndRow(r.getEndRow() - delta);
            }
        }

        // shift other references to new indexes
        int index;
        // References above the smallest removed index drop by the number removed: with 3 removed
        // and smallest 5, index 9 becomes 6. The matching sequence's row becomes i when it lies
        // below the removed rows.
        for (int i = 0; i < mReferences.size(); i++)
        {
            List<Integer> ref = mReferences.get(i);
            for (int k = 0; k < ref.size(); k++)
            {
                index = ref.get(k);
                if (index >= 0 && index > minRemovedSequence)
                {
                    index -= currentRemovedCount;
                    if (index >= 0)
                    {
                        ref.set(k, index);
                        OcrResults.OcrResultsSequence seq = mSequences.get(index);
                        if (seq != null && seq.getRow() > start)
                            seq.setRow(i);
                    }
                }
            }
        }
    }
}
