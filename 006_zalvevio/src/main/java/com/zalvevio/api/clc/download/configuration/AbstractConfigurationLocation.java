/*
 * Collects parsed configuration entries from one location: retrieve resets the result and error
 * lists, then hands the path to a subclass, whose retrieveFromPath opens streams and passes each
 * one to parseEntry. Parse failures go through the parseExceptionOccurred hook into the parse
 * error list, while subclasses add to the connection lists directly. The getters read the lists of
 * the latest retrieve, so they are meant to be called after it.
 */
package com.zalvevio.api.clc.download.configuration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.StringTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractConfigurationLocation <T> implements ConfigurationLocation<T> {

	
    private List<DoubleString> parseErrors;

    /** errors while contacting location */
    protected List<String> connectionErrors;

    protected List<Exception> connectionExceptions;


    private String path;
    private ConfigurationParser<T> parser;

    private List<T> parsedEntries;


    protected AbstractConfigurationLocation(ConfigurationParser<T> parser, String path) {
        this.parser = parser;
        this.path = path;
    }


    @Override
    public final List<T> retrieve() {
        // Fresh lists on every call, so entries and errors from an earlier retrieve are dropped;
        // the list returned is the one parseEntry fills.
        parseErrors = new ArrayList<>();
        connectionErrors = new ArrayList<>();
        connectionExceptions = new ArrayList<>();
        parsedEntries = new ArrayList<>();
        if (StringTools.isNotEmpty(path)) {
            retrieveFromPath(path);
        }
        return parsedEntries;
    }

    /** retrieve and parse from path */
    protected abstract void retrieveFromPath(String path);

  
    protected final void parseEntry(InputStream stream, String inputStreamDescription, ConfigurationSource confSource) {
        try {
            parsedEntries.add(parser.parse(stream, inputStreamDescription, confSource));
        } catch (Exception e) {
            // A failed parse adds no entry, and the error is only recorded if a subclass override
            // adds it to the given list.
            parseExceptionOccurred(inputStreamDescription, e, parseErrors);
        }
    }

    @Override
    public final List<DoubleString> getParseErrors() {
        return Collections.unmodifiableList(parseErrors);
    }

    @Override
    public final List<String> getConnectionErrors() {
        return Collections.unmodifiableList(connectionErrors);
    }

   
    protected void parseExceptionOccurred(String inputStreamDescription, Exception e, List<DoubleString> failings) {
        // Do nothing, but subclasses may wish to log.
    }


    @Override
    public List<Exception> getConnectionExceptions() {
        return connectionExceptions;
    }

}
