/*
 * Holds default colour, opacity, line width, font size and typeface for PDF annotations, with one
 * fallback value for each and optional overrides per annotation class, plus two line endings
 * shared by all types. The constructors load the values from an XML resource through
 * parsePropertiesXML. That method is a small state machine: a section tag such as color or opacity
 * selects which map or fallback its nested default and annotation tags fill. Each getter looks up
 * the exact class in its map and returns the matching default field when no entry exists. The maps
 * are created only by initEmptyFields, so it must run before any getter or setter; parsing calls
 * it first.
 */
package com.fenlerel.pdf.ui;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.LineAnnotation;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contain default PDF annotation properties.
 * Globally and per-annotation type.
 * Values for the per-annotation type are read from an XML resource
 * (default_annotation_properties.xml by default).
 */
public class DefaultAnnotationProperties implements Serializable
{
    /**
     * Single-method accessor for a shared DefaultAnnotationProperties instance.
     */
    public interface PropertiesProvider
    {
        DefaultAnnotationProperties getAnnotProps();
    }

    private static final long serialVersionUID = 2748594803157043871L;
    private static final String TAG = "DefaultAnnotationProp";

    /**
     * Which section of the properties XML the parser is inside; ROOT means between sections, where
     * only section tags are recognized.
     */
    private enum XMLState
    {
        ROOT,
        COLOR,
        OPACITY,
        LINE_WIDTH,
        FONT_SIZE,
        FONT_NAME
    }

    /**
     * Per-class overrides keyed by the exact Class object, so a subclass does not inherit its
     * parent's entry. All five maps stay null until initEmptyFields runs.
     */
    private HashMap<Class<? extends Annotation>, Integer> annotationColors;
    private HashMap<Class<? extends Annotation>, Integer> annotationOpacities;
    private HashMap<Class<? extends Annotation>, Float> annotationLineWidth;
    private HashMap<Class<? extends Annotation>, Integer> fontSize;
    private HashMap<Class<? extends Annotation>, String> fontTypeface;

    /**
     * Fallbacks returned when a class has no entry; default tags in the XML overwrite them.
     * defaultFontTypeface starts null and becomes "Helvetica" in initEmptyFields, before the XML
     * can replace it.
     */
    private int defaultColor = 0xFF0000;
    private String defaultFontTypeface;
    private int defaultOpacity = 255;
    private float defaultLineWidth = 4f;
    private int defaultFontSize = 10;

    /**
     * Shared by all annotation types, never read from the XML, and set to LE_NONE by
     * initEmptyFields when unset.
     */
    private LineAnnotation.LineEnding lineEnding1;
    private LineAnnotation.LineEnding lineEnding2;

    /**
     * Create and initialize properties from R.xml.default_annotation_properties
     */
    public DefaultAnnotationProperties(Resources res)
    {
        // Delegates to the two-argument constructor, so load failures are handled the same way.
        this(res, R.xml.default_annotation_properties);
    }

    public int getColor(Class<? extends Annotation> a)
    {
        // Example: once the XML stores 0x00FF00 under LineAnnotation,
        // getColor(LineAnnotation.class) returns it, while a class without its own entry gets
        // defaultColor.
        Integer color = annotationColors.get(a);
        return color != null ? color : defaultColor;
    }

    public int getFontSize(Class<? extends Annotation> a)
    {
        Integer fs = fontSize.get(a);
        return fs != null ? fs : defaultFontSize;
    }

    public String getFontTypeface(Class<? extends Annotation> a)
    {
        String tw = fontTypeface.get(a);
        return tw != null ? tw : defaultFontTypeface;
    }

    public LineAnnotation.LineEnding getLineEnding1()
    {
        return lineEnding1;
    }

    public LineAnnotation.LineEnding getLineEnding2()
    {
        return lineEnding2;
    }

    public float getLineWidth(Class<? extends Annotation> a)
    {
        Float lw = annotationLineWidth.get(a);
        return lw != null ? lw : defaultLineWidth;
    }

    public int getOpacity(Class<? extends Annotation> a)
    {
        Integer opacity = annotationOpacities.get(a);
        return opacity != null ? opacity : defaultOpacity;
    }

    /**
     * Fills only fields that are still null, so a second call keeps existing maps, entries and
     * values.
     */
    public void initEmptyFields()
    {
        if (annotationColors == null)
        {
            annotationColors = new HashMap<>();
        }
        if (annotationOpacities == null)
        {
            annotationOpacities = new HashMap<>();
        }
        if (annotationLineWidth == null)
        {
            annotationLineWidth = new HashMap<>();
        }
        if (fontSize == null)
        {
            fontSize = new HashMap<>();
        }
        if (fontTypeface == null)
        {
            fontTypeface = new HashMap<>();
        }
        if (lineEnding1 == null)
        {
            lineEnding1 = LineAnnotation.LineEnding.LE_NONE;
        }
        if (lineEnding2 == null)
        {
            lineEnding2 = LineAnnotation.LineEnding.LE_NONE;
        }
        if (defaultFontTypeface == null)
        {
            defaultFontTypeface = "Helvetica";
        }
    }

    /**
     * Walks the pull-parser events once, until END_DOCUMENT. Inside a section, a default tag sets
     * the fallback field and an annotation tag sets the entry for the class named by its class
     * attribute; both take the value attribute. Numbers go through Integer.decode, so 0xFF, #FF
     * and 255 all give 255. A malformed or missing number, a missing class attribute or an unknown
     * class each end the loop differently: the first two throw unchecked exceptions out of this
     * method, and the last is only logged.
     */
    public void parsePropertiesXML(XmlResourceParser parser) throws IOException, XmlPullParserException
    {
        // Creates the maps before any put below. Existing entries are kept, so the XML overwrites
        // only the keys it names.
        initEmptyFields();
        // Advances past the first event; getEventType then reports the event now current, and the
        // loop handles it first.
        parser.next();

        int eventType = parser.getEventType();
        XMLState state = XMLState.ROOT;
        String classAttributeValue;
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name;
            switch (eventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    {
                        // Section tags matter only at ROOT. Any other tag here, such as the
                        // document's root element or a stray annotation tag, leaves the state at
                        // ROOT and is ignored.
                        if (state == XMLState.ROOT)
                        {
                            if ("color".equals(parser.getName()))
                            {
                                state = XMLState.COLOR;
                            } else if ("opacity".equals(parser.getName()))
                            {
                                state = XMLState.OPACITY;
                            } else if ("line-width".equals(parser.getName()))
                            {
                                state = XMLState.LINE_WIDTH;
                            } else if ("font-size".equals(parser.getName()))
                            {
                                state = XMLState.FONT_SIZE;
                            } else if ("font-typeface".equals(parser.getName()))
                            {
                                state = XMLState.FONT_NAME;
                            }
                        } else
                        {
                            // Read before the tag-name check; it is null when the tag has no value
                            // attribute.
                            classAttributeValue = parser.getAttributeValue(null, "value");
                            if ("annotation".equals(parser.getName()))
                            {
                                try
                                {
                                    name = parser.getAttributeValue(null, "class");
                                    if (name == null)
                                    {
                                        // Not caught here or in the constructor, so a missing
                                        // class attribute aborts loading and reaches the caller.
                                        throw new IllegalStateException("Missing class attribute");
                                    }

                                    Class<? extends Annotation> base = Annotation.class;
                                    //noinspection unchecked
                                    Class<? extends Annotation> cls = (Class<? extends Annotation>)Class.forName(name);

                                    // The cast above checks nothing at run time. This test is what
                                    // keeps classes that are not annotations out of the maps; they
                                    // are logged instead.
                                    if (base.isAssignableFrom(cls))
                                    {
                                        // Example: inside a color section, an annotation tag
                                        // naming LineAnnotation with value 0x00FF00 stores that
                                        // colour for LineAnnotation only.
                                        switch (state)
                                        {
                                            case COLOR:
                                                annotationColors.put(cls, Integer.decode(classAttributeValue));
                                                break;
                                            case OPACITY:
                                                annotationOpacities.put(cls, Integer.decode(classAttributeValue));
                                                break;
                                            case LINE_WIDTH:
                                                annotationLineWidth.put(cls, Float.valueOf(classAttributeValue));
                                                break;
                                            case FONT_SIZE:
                                                fontSize.put(cls, Integer.decode(classAttributeValue));
                                                break;
                                            case FONT_NAME:
                                                fontTypeface.put(cls, classAttributeValue);
                                                break;
                                            case ROOT:
                                                throw new IllegalStateException("Received annotation tag while in ROOT");
                                            default:
                                                //ignore
                                                break;
                                        }
                                    } else
                                    {
                                        Log.e(TAG, "Class " + name + " does not extend Annotation");
                                    }

                                } catch (ClassNotFoundException e)
                                {
                                    // An unknown class name is logged and skipped, and parsing
                                    // continues with the next event.
                                    Log.e(TAG, "", e);
                                }
                            } else if ("default".equals(parser.getName()))
                            {
                                // Example: inside an opacity section, a default tag with value 128
                                // sets defaultOpacity to 128 for every class without its own
                                // entry.
                                switch (state)
                                {
                                    case COLOR:
                                        defaultColor = Integer.decode(classAttributeValue);
                                        break;
                                    case OPACITY:
                                        defaultOpacity = Integer.decode(classAttributeValue);
                                        break;
                                    case LINE_WIDTH:
                                        defaultLineWidth = Float.valueOf(classAttributeValue);
                                        break;
                                    case FONT_SIZE:
                                        defaultFontSize = Integer.decode(classAttributeValue);
                                        break;
                                    case FONT_NAME:
                                        defaultFontTypeface = classAttributeValue;
                                        break;
                                    case ROOT:
                                        throw new IllegalStateException("Received annotation tag while in ROOT");
                                    default:
                                        //ignore
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // Only a section's own end tag returns to ROOT; end tags of default or
                    // annotation elements keep the section, so sibling entries still apply to it.
                    if ("color".equals(name) || "opacity".equals(name) || "line-width".equals(name) || "font-size".equals(name)
                            || "font-typeface".equals(name))
                    {
                        state = XMLState.ROOT;
                    }
                    break;
            }
            // next() both advances and returns the new event type, which the loop condition tests.
            eventType = parser.next();
        }
    }

    /**
     * Register new annotation color
     *
     * @param a     annotation type
     * @param color value
     */
    public void setColor(Class<? extends Annotation> a, int color)
    {
        // The setters need the maps created by initEmptyFields and replace any existing entry for
        // that exact class.
        annotationColors.put(a, color);
    }

    public void setFontSize(Class<? extends Annotation> a, int i)
    {
        fontSize.put(a, i);
    }

    public void setFontTypeface(Class<? extends Annotation> a, String s)
    {
        fontTypeface.put(a, s);
    }

    public void setLineEnding1(LineAnnotation.LineEnding lineEnding1)
    {
        this.lineEnding1 = lineEnding1;
    }

    public void setLineEnding2(LineAnnotation.LineEnding lineEnding2)
    {
        this.lineEnding2 = lineEnding2;
    }

    public void setLineWidth(Class<? extends Annotation> a, float f)
    {
        annotationLineWidth.put(a, f);
    }

    public void setOpacity(Class<? extends Annotation> a, int opacity)
    {
        annotationOpacities.put(a, opacity);
    }

    /**
     * Create and initialize properties from the given XML resource
     */
    public DefaultAnnotationProperties(Resources res, int xmlResId)
    {
        XmlResourceParser parser = res.getXml(xmlResId);
        // Parser and I/O failures are logged, and the object keeps whatever was set before the
        // failure. Unchecked exceptions from parsing still propagate out of the constructor.
        try
        {
            parsePropertiesXML(parser);
        } catch (XmlPullParserException e)
        {
            Log.e(TAG, "", e);
        } catch (IOException e)
        {
            Log.e(TAG, "", e);
        }
    }
}
