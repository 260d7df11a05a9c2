/*
 * Base for configuration locations: retrieve clears its result lists and calls the subclass's
 * retrieveFromPath. That method passes each stream it opens to parseEntry, which stores the parsed
 * entry or hands the exception to parseExceptionOccurred.
 */
package com.zalvevio.api.clc.download.configuration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.StringTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractConfigurationLocation<T> implements ConfigurationLocation<T> {

    private List<DoubleString> parseErrors;
    private List<T> parsedEntries;
    private ConfigurationParser<T> parser;
    private String path;
    /**
     * Protected so subclasses can record connection problems during retrieveFromPath; it is
     * non-null only after retrieve has been called.
     */
    protected List<String> connectionErrors;

    protected AbstractConfigurationLocation(final ConfigurationParser<T> parser, final String path) {
        this.parser = parser;
        this.path = path;
    }

    @Override
    public final List<T> retrieve() {
        // Fresh lists on each call mean that lists returned by an earlier call are not changed
        // later.
        parseErrors = new ArrayList<>();
        connectionErrors = new ArrayList<>();
        parsedEntries = new ArrayList<>();
        if (StringTools.isNotEmpty(path)) retrieveFromPath(path);
        return parsedEntries;
    }

    protected abstract void retrieveFromPath(String path);

    /**
     * Only valid while retrieveFromPath runs, since retrieve creates the lists this adds to.
     */
    protected final void parseEntry(final InputStream stream, final String msg, final ConfigurationSource source) {
        try {
            parsedEntries.add(parser.parse(stream, msg, source));
        } catch (Exception e) {
            parseExceptionOccurred(msg, e, parseErrors);
        }
    }

    @Override
    public final List<DoubleString> getFailures() {
        return Collections.unmodifiableList(parseErrors);
    }

    /**
     * The default does nothing, so an entry that fails to parse is silently left out.
     */
    protected void parseExceptionOccurred(final String msg, Exception e, final List<DoubleString> errors) {
        // Allow specialized behavior when parsing goes wrong.
    }

    @Override
    public final List<String> getConnectionErrors() {
        return Collections.unmodifiableList(connectionErrors);
    }
}
