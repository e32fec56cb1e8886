package com.fenlerel.pdf.content;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentPropertiesTest {

    @Test
    public void defaultsComeFromTheResourceAndSurviveTheXmlRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentProperties props = new ContentProperties(context.getResources());
        // A null type gives the defaults read from the resources.
        assertEquals(12, props.getTypeProperties(null).getFontSize());

        // Built from the defaults, so changing ink leaves the defaults as they were.
        ContentTypeProperties ink = new ContentTypeProperties(props.getTypeProperties(null));
        ink.setStrokeColor(0xFF0000);
        ink.setLineWidth(3.5f);
        props.setTypeProperties("ink", ink);

        ContentProperties copy = new ContentProperties(props.createPropertiesXML().toString());
        assertEquals(0xFF0000, copy.getTypeProperties("ink").getStrokeColor());
        assertEquals(3.5f, copy.getTypeProperties("ink").getLineWidth(), 0);
        // A type never set falls back to the defaults after the round trip.
        assertEquals(12, copy.getTypeProperties("unknown").getFontSize());
    }
}
