/*
 * Part of the PDF engine stand-in (see ShadowContentObject): a group holds other content objects
 * by handle; its box is theirs together.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.content.ContentGroup;
import com.fenlerel.pdf.content.ContentObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(ContentGroup.class)
public class ShadowContentGroup extends ShadowContentObject {
    final List<Long> children = new ArrayList<>();

    @Implementation
    protected int addNative(long contentHandle) {
        children.add(contentHandle);
        return 0;
    }

    @Implementation
    protected int removeNative(long contentHandle) {
        children.remove(contentHandle);
        return 0;
    }

    @Override
    float[] bounds() {
        float[] box = null;
        for (long handle : children) {
            ContentObject child = object(handle);
            PDFPoint ll = new PDFPoint(), ur = new PDFPoint();
            ((ShadowContentObject) Shadow.extract(child)).getBoundingBoxPoints(ll, ur);
            if (ur.x > ll.x || ur.y > ll.y)
                box = union(box, new float[] {ll.x, ll.y, ur.x, ur.y});
        }
        return box;
    }
}
