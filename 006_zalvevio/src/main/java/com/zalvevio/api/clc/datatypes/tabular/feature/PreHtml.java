package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handle transforms <code>Feature</code> data to html while linking string locations to the originating annotation.
 */
public class PreHtml {
    /**
     * The compact feature string without line breaks.
     * @see #toString()
     */
    protected String string;
    /**
     * The HTML for this <code>Feature</code>, separated into distinct entities by <code>&lt;br&gt;</code>.
     * @see #getHtml()
     */
    protected String html;


    /**
     * All rendering happens here once; getHtml and toString return the stored results.
     */
    public PreHtml(Feature feature) {
        init(feature);
    }

    /**
     * Returns the HTML for this <code>Feature</code>, separated into distinct entities by <code>&lt;br&gt;</code>.
     * @return the HTML for this <code>Feature</code>, separated into distinct entities by <code>&lt;br&gt;</code>
     */
    public final String getHtml() {
        return html;
    }

    /**
     * Returns the compact feature string without line breaks.
     * @return {@link #string}
     */
    @Override
    public final String toString() {
        return string;
    }


    /**
     * Keyed by exact class, so a subclass of a registered type does not use its provider.
     */
    private static final Map<Class<?>,CustomHtmlProvider<?>> CUSTOM_HTML_PROVIDERS = new HashMap<>();


    /**
     * Registers a custom HTML provider for annotation values of exactly the given type.
     * @param <T>
     * @param type non-null type instance
     * @param customProvider provider used for rendering values of that type
     */
    public static final <T>void registerCustomHandler(Class<T> type, CustomHtmlProvider<T> customProvider)
    {
        // Registering a type again replaces its earlier provider.
        CUSTOM_HTML_PROVIDERS.put(type, customProvider);
    }

    protected List<Integer> renderedTextBoundaries;
    /**
     * Returns a list of indexes (0-based) that denotes the boundaries of the rendered entities. This must match the
     * corresponding {@link Feature#getAnnotationIterator()} so that the tuple <code>(A[k], A[k+1])</code> corresponds
     * to the start (inclusive) and stop (exclusive) indexes for the string in the non-html {@link #toString()}.
     *
     * @param feature the sole Feature used for parsing
     * @return a list of indexes that denotes the boundaries of the rendered entities
     */
    protected static List<Integer> getRenderedTextBoundaries(Feature feature) {
        return new PreHtml(feature).renderedTextBoundaries;
    }

    @SuppressWarnings("unchecked")
    protected void init(Feature feature) {
        StringBuffer htmlBuffer = new StringBuffer();
        StringBuffer textBuffer = new StringBuffer();
        renderedTextBoundaries = CreateList.of();

        // The pre block keeps the line breaks inserted by wrapping.
        htmlBuffer.append("<html><pre>");
        for (Iterator<ClcKeyValue> iterator = feature.getAnnotationIterator();
                iterator.hasNext();) {
            ClcKeyValue elm = iterator.next();
            // The extra 2 is for "/" and "="; for example, key "note" gives 6.
            int extraLength = elm.getKey().toString().length() + 2;
            final Object annotationValue = elm.getValue();
            // Only a provider registered for the value's exact runtime class is used; otherwise
            // the value is rendered with String.valueOf.
            CustomHtmlProvider customHtmlProvider = CUSTOM_HTML_PROVIDERS.get(annotationValue.getClass());
            String value = customHtmlProvider == null ? String.valueOf(annotationValue) : customHtmlProvider.getHtml(annotationValue);

            // Pad the first line by the length of "/key=" so wrapped lines
            // line up, then strip the padding again.
            value = StringTools.insertLineBreaks(getPadding(extraLength) + value, 30).substring(extraLength);

            // An entry with a value renders as "/key=value"; one with an empty value renders as
            // "/key" only.
            if ((value != null) && (value.length() > 0)) {
                htmlBuffer.append("/" + elm.getKey() + "=" + value);
                textBuffer.append("/" + elm.getKey() + "=" + value);
            } else if ( StringTools.isEmptyOrNull(value)) {
                htmlBuffer.append("/" + elm.getKey());
                textBuffer.append("/" + elm.getKey());
            }

            // Separators go only between entries: "<br>" in the HTML and "; " in the text, with
            // nothing after the last one. One boundary is added per annotation, in iterator order.
            if (iterator.hasNext()) {
                htmlBuffer.append("<br>");
                textBuffer.append("; ");
            }
            // post-add new boundary; we don't want the ending "; " for the
            // last element, which is subtracted conditionally.
            renderedTextBoundaries.add(textBuffer.length() - ( iterator.hasNext() ? (2*(renderedTextBoundaries.size()+1)) : 0));
        }
        // Make the boundaries read-only
        renderedTextBoundaries = Collections.unmodifiableList(renderedTextBoundaries);
        htmlBuffer.append("</pre></html>");

        html = htmlBuffer.toString();
        string = textBuffer.toString();

    } // end of init( Feature)


    /**
     * Returns the Annotation at the specified <code>location</code> in string format.<br>
     * Note that the location parameter must point to a location withing the specified <code>feature</code>'s string presentation (see {@link #toString()}).
     *
     * @param location location within the feature string presentation
     * @param feature the {@link Feature} whose string presentation is indexed when determining the annotation at specified <code>location</code>
     * @return the {@link ClcKeyValue} at specified <code>location</code> in string format
     * @throws NullPointerException when feature is <code>null</code>
     */
    public static ClcKeyValue getAnnotationAtLocation(int location, Feature feature) {
        if (feature == null) {
            throw new NullPointerException("feature can not be null");
        }
        // Renders the feature again on every call to get its boundaries.
        final List<Integer> boundaries = getRenderedTextBoundaries(feature);
        final NoRemovalIterator<ClcKeyValue> annotationItr = feature.getAnnotationIterator();
        int i = 0;
        Integer boundary = Integer.MIN_VALUE; // fail-safe sentinel
        for(final Iterator<Integer> boundariesItr = boundaries.iterator(); boundariesItr.hasNext();) {
            boundary = boundariesItr.next();
            // Boundaries and annotations come from the same iterator order, so each boundary pairs
            // with one annotation.
            if(!annotationItr.hasNext()) {
                throw new AssertionError("Annotation iterator had fewer elements ("+i+") than expected ("+boundaries.size()+")");
            }
            ++i;
            final ClcKeyValue annotation = annotationItr.next();
            // Returns the first annotation whose boundary is at or past location. A location
            // beyond the last boundary gives null.
            if (boundary >= location) {
                return annotation;
            }
        }

        return null;
    }


    /**
     * Returns a string of length <code>length</code> containing padding characters
     * used for padding the text generated by individual annotations.
     *
     * @param length required length of padding
     * @return a string of length <code>length</code> containing padding charracters
     */
    protected String getPadding(int length) {
        // Only the length matters, since init strips the first extraLength characters after
        // wrapping.
        StringBuffer sb = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            sb.append('#');
        }
        return sb.toString();
    }


    protected static final <T>CustomHtmlProvider<T> getCustomHtmlProvider(Class<T> type) {
        // The unchecked cast holds because registerCustomHandler stores only a
        // CustomHtmlProvider<T> under Class<T>.
        return (CustomHtmlProvider<T>)CUSTOM_HTML_PROVIDERS.get(type);
    }

    /**
     * Custom handler that renders annotation values of a registered type as HTML.
     * @param <T> the type of annotation value handled
     */
    public interface CustomHtmlProvider<T> {
        /**
         * Returns the HTML for the given value.
         * @param object the value to render
         *
         * @return the HTML for the value
         */
        String getHtml(T object);
    }
}
