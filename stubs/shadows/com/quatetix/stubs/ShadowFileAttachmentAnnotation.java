/*
 * Part of the PDF engine stand-in (see ShadowAnnotation): a file attached to an annotation is an
 * embedded file of the document (PDFBox's file specification), copied back out byte for byte.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;

import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

@Implements(FileAttachmentAnnotation.class)
public class ShadowFileAttachmentAnnotation extends ShadowMarkupAnnotation {
    /** Error codes: the file could not be read, there is no file to copy or it could not be written. */
    public static final int ERR_READ = -1011;
    public static final int ERR_NO_FILE = -1012;
    public static final int ERR_WRITE = -1013;

    private PDComplexFileSpecification file() {
        try {
            return (PDComplexFileSpecification) ((PDAnnotationFileAttachment) annot).getFile();
        } catch (IOException | ClassCastException e) {
            return null;
        }
    }

    @Implementation
    protected int attachFileNative(String path, InputStream is) {
        try {
            PDEmbeddedFile embedded = new PDEmbeddedFile(objects.pdf, is);
            String name = new File(path).getName();
            embedded.setSubtype(URLConnection.guessContentTypeFromName(name));
            embedded.setSize(embedded.getLength());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile(name);
            spec.setFileUnicode(name);
            spec.setEmbeddedFile(embedded);
            spec.setEmbeddedFileUnicode(embedded);
            ((PDAnnotationFileAttachment) annot).setFile(spec);
            annot.setContents(name);
            rebuildAppearance();
            return 0;
        } catch (IOException e) {
            return ERR_READ;
        }
    }

    @Implementation
    protected int copyAttachedFileNative(OutputStream os) {
        PDComplexFileSpecification spec = file();
        if (spec == null || spec.getEmbeddedFile() == null)
            return ERR_NO_FILE;
        try (InputStream in = spec.getEmbeddedFile().createInputStream()) {
            in.transferTo(os);
            return 0;
        } catch (IOException e) {
            return ERR_WRITE;
        }
    }

    @Implementation
    protected String getFileName() {
        PDComplexFileSpecification spec = file();
        return spec != null ? spec.getFilename() : null;
    }

    @Implementation
    protected String getFileMIMEType() {
        PDComplexFileSpecification spec = file();
        return spec != null && spec.getEmbeddedFile() != null ? spec.getEmbeddedFile().getSubtype() : null;
    }
}
