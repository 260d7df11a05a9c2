package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to generate HTML with 'preformatted' text
 * for the annotations of a feature. The String representation of the
 * annotation values is not truncated.<p>
 *
 * The class also exposes information about the rendered text together with an API
 * which allows you to get the entry at a given rendered text position. This
 * information is exposed in the form of two methods: {@link #getHtml()} and
 * {@link #getAnnotationAtLocation(int, com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature)}.
 * {@link #getHtml()} exposes the annotations as HTML. The
 * {@link #getAnnotationAtLocation(int, com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature)}
 * allows you to find the {@link ClcKeyValue} based on character position in
 * the rendered text.<p>
 *
 * The rendering of values can be customized using {@link CustomHtmlProvider}.
 * See {@link #init(com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature)}
 * for details.
 */
public class PreHtml {
    /**
     * string holds the plain text with "; " between annotations. html holds the same entries
     * separated by "<br>" inside <html><pre>.
     */
    protected String string;
    protected String html;

    /**
     * This method is used to create a {@link PreHtml} object
     * based on a {@link Feature}. After creating the PreHtml
     * object, you are able to access the HTML-data generated.
     * @param f the feature to render
     */
    public PreHtml(Feature f) {
        init(f);
    }
    
    /**
     * Returns the HTML representation of the feature's annotations.
     *
     * @return HTML representation of the feature
     */
    public final String getHtml() {
        return html;
    }

    /**
     * Returns the plain text representation of the feature's annotations.
     *
     * @return Textual representation of the feature
     */
    @Override
    public final String toString() {
        return string;
    }

    /**
     * This interface is to be used to customize the rendering of the annotations.
     * By default, every {@link ClcKeyValue} in a feature is rendered using
     * {@link String#valueOf(java.lang.Object)}. Using this interface you
     * can change the way values of a particular type are rendered. You need
     * to register your custom renderer with the {@link #registerCustomHandler(java.lang.Class, com.zalvevio.api.clc.datatypes.tabular.feature.PreHtml.CustomHtmlProvider)}
     * method.
     * The magic happens by implementing this one method
     * {@link #getHtml(java.lang.Object)}.
     * @param <T> the type of annotation to render
     */
    public interface CustomHtmlProvider<T> {
        /**
         * Create HTML-representation of an object.
         * @param object the object to render
         * @return the HTML representation of the object
         */
        String getHtml(T object);
    }

    /**
     * Shared by all instances and keyed by the exact runtime class of a value. A provider
     * registered for a supertype is not found for its subclasses.
     */
    private static final Map<Class<?>, CustomHtmlProvider<?>> CUSTOM_HTML_PROVIDERS =
            new HashMap<Class<?>, CustomHtmlProvider<?>>();

    /**
     * Registers a custom html handler for a type <code>t</code>. See
     * {@link CustomHtmlProvider} for details.
     * @param t the type to handle
     * @param provider the provider to use
     * @param <T> the type to handle
     */
    public static final <T> void registerCustomHandler(Class<T> t, CustomHtmlProvider<T> provider) {
        // Replaces any provider already registered for t.
        CUSTOM_HTML_PROVIDERS.put(t, provider);
    }

    /**
     * The rendered text boundaries.
     */
    protected List<Integer> renderedTextBoundaries;


    /**
     * Returns the list of character positions for the rendered annotations.
     *
     * @param f the feature to get the boundaries from
     * @return the rendered text boundaries
     */
    protected static List<Integer> getRenderedTextBoundaries(final Feature f) {
        // Renders the whole feature just to obtain the boundaries.
        PreHtml preHtml = new PreHtml(f);
        return preHtml.renderedTextBoundaries;
    }

    /**
     * Calculates text boundaries and html for this feature
     * @param f the feature to render
     */
    protected void init(final Feature f) {
        final StringBuffer sb = new StringBuffer();
        final StringBuffer textBuffer = new StringBuffer();

        // One boundary per annotation, in the order of the annotation iterator.
        renderedTextBoundaries = CreateList.of();

        sb.append("<html><pre>");

        NoRemovalIterator it = f.getAnnotationIterator();
        while(it.hasNext()) {
            ClcKeyValue kv = (ClcKeyValue) it.next();

            // Width of "/key=". For example, key "note" gives 6.
            final int padding = kv.getKey().toString().length()+2;
            String valueString;
            Object value = kv.getValue();
            // A null annotation value throws NullPointerException here.
            CustomHtmlProvider<?> genericProvider = CUSTOM_HTML_PROVIDERS.get(value.getClass());
            if(genericProvider == null) {
                // Since generic genericProvider is unknown, just use strings
                valueString = String.valueOf(value);
            }
            else {
                // And then HOPE that the casting matches!
                @SuppressWarnings("unchecked") CustomHtmlProvider<Object> provider =
                        (CustomHtmlProvider<Object>) genericProvider;
                valueString = provider.getHtml(value);
            }
            // The value is wrapped at width 30 as if it followed "/key=" on the same line, so the
            // first line is shortened by the key width. The '#' placeholder is then cut off again.
            String v = StringTools.insertLineBreaks(getPadding(padding)+ valueString, 30).substring(padding);
            // A non-empty value renders as "/key=value". An empty one renders as "/key" alone.
            if(v != null && v.length() > 0) {
                sb.append("/"+kv.getKey()+"="+v);
                textBuffer.append("/"+kv.getKey()+"="+v);
            }
            else if(StringTools.isEmptyOrNull(v)) {
                sb.append("/"+kv.getKey());
                textBuffer.append("/"+kv.getKey());
            }
            // Separators go only between annotations, never after the last one.
            if(it.hasNext()) {
                sb.append("<br>");
                textBuffer.append("; ");
            }

            // The boundary is the text length so far, minus twice the boundary count while more
            // entries follow. Example with "/a=1" and "/b=2": the text "/a=1; " (6) gives 6-2=4,
            // and the final "/a=1; /b=2" gives 10.
            renderedTextBoundaries.add(textBuffer.length() - (it.hasNext() ? 2*(renderedTextBoundaries.size()+1) : 0));
        }
        // Made read-only because getRenderedTextBoundaries hands this list out.
        renderedTextBoundaries = Collections.unmodifiableList(renderedTextBoundaries);

        sb.append("</pre></html>");
        this.html = sb.toString();

        this.string = textBuffer.toString();
    }

    /**
     * Given a character position in the rendered text, this method returns
     * the first annotation whose rendered text boundary is at or after
     * that position, or <code>null</code> if there is none.
     *
     * @param pos the rendered html position index
     * @param f the feature to get an annotation from
     * @return the key/value pair
     */
    public static ClcKeyValue getAnnotationAtLocation(int pos, Feature f) {
        if(f == null) {
            throw new NullPointerException("feature can not be null");
        }
        // Re-renders the feature on every call. Boundaries and the iterator follow the same order,
        // so the i-th boundary belongs to the i-th annotation.
        final List<Integer> textBoundaries = getRenderedTextBoundaries(f);

        final NoRemovalIterator it = f.getAnnotationIterator();
        int i = 0;

        for(Integer renderedTextBoundary : textBoundaries) {
            if(!it.hasNext()) {
                // Raised if a second pass over the annotations yields fewer items than the
                // rendering produced.
                throw new AssertionError("Annotation iterator had fewer elements ("+
                        i +") than expected ("+textBoundaries.size()+")");
            }
            i++;
            ClcKeyValue kv = (ClcKeyValue) it.next();
            // The first boundary at or after pos wins. A position past every boundary gives null.
            if(renderedTextBoundary >= pos) {
                return kv;
            }
        }
        return null;
    }

    /**
     * Returns a String (of '#'-signs) with the length specified.
     *
     * @param spaces the size of the padding to produce
     * @return the padding
     */
    protected String getPadding(int spaces) {
        // '#' only fills the "/key=" width for wrapping and is stripped again in init.
        StringBuffer sb = new StringBuffer(spaces);
        for(int i=0;i<spaces;i++) {
            sb.append('#');
        }
        return sb.toString();

    }

    /**
     * Get custom HTML provider, if any. The type <code>T</code>
     * needs to match the one provided with {@link #registerCustomHandler} or
     * this method will fail with ClassCastExceptions.
     * @param c the class of the object to be renderer by the provider
     * @param <T> the type of the object to be renderer
     * @return the provider
     */
    @SuppressWarnings("unchecked")
    protected final static <T> CustomHtmlProvider<T> getCustomHtmlProvider(Class<T> c) {
        // Unchecked cast. Returns null when nothing is registered for c.
        return (CustomHtmlProvider<T>) CUSTOM_HTML_PROVIDERS.get(c);
    }
}
