/*
 * Part of the PDF engine stand-in (see ShadowPDFFormField): a list or combo box's options and the
 * ones chosen (by index of the options shown); PDFBox draws the widgets anew when they change.
 */
package com.quatetix.stubs;

import com.fenlerel.pdf.form.PDFChoiceField;

import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(PDFChoiceField.class)
public class ShadowPDFChoiceField extends ShadowPDFFormField {
    private PDChoice choice() {
        return (PDChoice) field;
    }

    private int select(List<String> values) {
        try {
            setValues(choice(), values);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            return ERR_NO_FIELD;
        }
    }

    /** PDFBox takes a list only where more than one may be chosen. */
    static void setValues(PDChoice choice, List<String> values) throws IOException {
        if (values.size() == 1 && !choice.isMultiSelect())
            choice.setValue(values.get(0));
        else
            choice.setValue(values);
    }

    private String option(int index) {
        return choice().getOptionsDisplayValues().get(index);
    }

    @Implementation
    protected int selectValueNative(int index) {
        List<String> values = new ArrayList<>();
        values.add(option(index));
        return select(values);
    }

    @Implementation
    protected int selectMultipleValuesNative(int[] indices) {
        List<String> values = new ArrayList<>();
        for (int i : indices)
            values.add(option(i));
        return select(values);
    }

    /** A chosen option is let go (where more may be chosen); another becomes the choice. */
    @Implementation
    protected int toggleValueNative(int index) {
        List<String> values = new ArrayList<>(choice().getValue());
        String value = option(index);
        if (!choice().isMultiSelect())
            values.clear();
        else if (values.remove(value))
            return select(values);
        values.add(value);
        return select(values);
    }

    @Implementation
    protected int setEditableValueNative(String value) {
        try {
            choice().setValue(value);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            return ERR_NO_FIELD;
        }
    }

    @Implementation
    protected boolean commitOnSelChange() {
        return choice().isCommitOnSelChange();
    }

    @Implementation
    protected String getEditableValue() {
        List<String> values = choice().getValue();
        return values.isEmpty() ? "" : values.get(0);
    }

    @Implementation
    protected int getOptionsCount() {
        return choice().getOptionsDisplayValues().size();
    }

    @Implementation
    protected String[] getExportValue() {
        return choice().getValue().toArray(new String[0]);
    }
}
