/*
 * Stands in for the PDF engine behind com.fenlerel.pdf.PDFDocument (a native library that is not
 * in the tree): Apache PDFBox does the work. Each opened document holds one PDDocument, read from
 * the file that init names; the page count and the page labels come from it. The document gets a
 * handle (EngineHandles) by which the library's other wrappers name it. Its signatures are those
 * of EngineSignatures. The other natives keep Robolectric's default answer.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.form.PDFForm;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Constructor;
import java.io.IOException;

@Implements(PDFDocument.class)
public class ShadowPDFDocument {
    /** Error codes of init: no file to read, the file is not a PDF, the file needs a password. */
    public static final int ERR_FILE_NOT_FOUND = -1000;
    public static final int ERR_NOT_PDF = -1001;
    public static final int ERR_PASSWORD = -1002;

    PDDocument pdf;
    /** The file read, as init named it. */
    String path;

    @RealObject
    PDFDocument realDocument;

    @Implementation
    protected int initNative(String path, long flags) {
        File file = new File(path);
        if (!file.isFile())
            return ERR_FILE_NOT_FOUND;
        try {
            pdf = Loader.loadPDF(file);
            this.path = path;
            ReflectionHelpers.setField(realDocument, "_handle", EngineHandles.put(this));
            return 0;
        } catch (InvalidPasswordException e) {
            return ERR_PASSWORD;
        } catch (IOException e) {
            return ERR_NOT_PDF;
        }
    }

    @Implementation
    protected int pageCount() {
        return pdf == null ? 0 : pdf.getNumberOfPages();
    }

    @Implementation
    protected String getPageLabel(int pageIndex) {
        try {
            PDPageLabels labels = pdf.getDocumentCatalog().getPageLabels();
            if (labels != null)
                return labels.getLabelsByPageIndices()[pageIndex];
        } catch (IOException e) {
            // unreadable labels: the page's number
        }
        return String.valueOf(pageIndex + 1);
    }

    @Implementation
    protected void destroy() {
        try {
            if (pdf != null)
                pdf.close();
        } catch (IOException e) {
            // closing a file that was read: nothing is lost
        }
        pdf = null;
    }

    // Signatures: the work is EngineSignatures'.

    private EngineSignatures signatures;

    synchronized EngineSignatures signatures() {
        if (signatures == null)
            signatures = new EngineSignatures(pdf, path);
        return signatures;
    }

    @Implementation
    protected boolean hasSignatures() {
        return pdf != null && !signatures().list.isEmpty();
    }

    @Implementation
    protected int getSignaturesStatusNative() {
        return signatures().status();
    }

    @Implementation
    protected int verifyAllSignaturesNative(boolean onlyUnverified, long cancelHandle, long progressHandle) {
        return signatures().verifyAll(onlyUnverified);
    }

    /** The document's form (see ShadowPDFForm). */
    @Implementation
    protected PDFForm getForm() {
        try {
            Constructor<PDFForm> constructor = PDFForm.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            PDFForm form = constructor.newInstance();
            ((ShadowPDFForm) Shadow.extract(form)).objects = PdfBoxObjects.of(pdf);
            return form;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
