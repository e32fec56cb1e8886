package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;

import java.io.InputStream;
import java.io.OutputStream;

/** File attachment annotation. Inherits all properties. */
public class FileAttachmentAnnotation extends MarkupAnnotation
{

  /**
   * Holds a reference to the last attached stream, so it stays reachable after attachFile returns.
   */
  private InputStream stream;

  /**
   * Attaches a file to the annotation.
   * @param filePath Path to attach.
   * @param is Stream with the file content.
   */
  public void attachFile(String filePath, InputStream is)
  {
    // The stream is stored before the native call, so it is kept even if attaching throws.
    stream = is;
    // A nonzero native result is turned into an exception by throwError.
    PDFError.throwError(attachFileNative(filePath, is));
  }

  /**
   * Copies the attached file's stream.
   * @param os Destination stream.
   */
  public void copyAttachedFile(OutputStream os)
  {
    // The native side writes the attachment into os; a failure code becomes an exception.
    PDFError.throwError(copyAttachedFileNative(os));
  }

  /**
   * Returns the name of the attachment file as a string.
   * @return A string representing the file name.
   */
  public native String getFileName();

  /**
   * The MIME type for the file.
   * @return A string representing the file MIME type.
   */
  public native String getFileMIMEType();

  /**
   * Returns a native error code; zero means success.
   */
  private native int copyAttachedFileNative(OutputStream os);

  /**
   * Returns a native error code; the first argument is the file path.
   */
  private native int attachFileNative(String s, InputStream is);

}
