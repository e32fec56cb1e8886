package com.fenlerel.pdf.ui;

import android.content.Context;

/**
 * Allows access to the DocumentActivity from a Fragment.
 */

public interface DocumentActivityProvider
{
    /**
     * Resolves the DocumentActivity that hosts the given context.
     */
    public DocumentActivity get(Context context);
}
