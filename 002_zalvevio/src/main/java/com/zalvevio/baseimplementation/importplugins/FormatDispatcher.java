/*
 * Peeks at the first line of a reader to pick a format-specific reader, then rewinds so the chosen
 * reader sees the input from its start. The static read builds one dispatcher per call and runs
 * dispatch on it.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;

public class FormatDispatcher {


    private final ApplicationContext context;
    private final LineNumberReader reader;
    private final SequenceConsumer consumer;
    private final String sourceName;

    private String firstLine;


    private FormatDispatcher(LineNumberReader aReader, String aSourceName, SequenceConsumer aConsumer, ApplicationContext context) {
        reader = aReader;
        sourceName = aSourceName;
        consumer = aConsumer;
        this.context = context;
    }


    public static void read(LineNumberReader aReader, String aSourceName, SequenceConsumer aConsumer, ApplicationContext context) throws IOException, ParseException, PersistenceException {

        FormatDispatcher dispatcher = new FormatDispatcher(aReader, aSourceName, aConsumer, context);
        dispatcher.dispatch();
    }


    protected void dispatch() throws IOException, ParseException, PersistenceException {

        try {
            // The mark allows 1000 characters of read-ahead. Reset can only return to this point
            // if the first line fits in that limit.
            reader.mark(1000);
            firstLine = reader.readLine();

            // choose the reader from the first line of the file
            if (firstLine.startsWith("ID")) {
                // Every branch resets before delegating, so each format reader parses the first
                // line itself.
                reader.reset();
                EmblFormatReader.read(reader, consumer, context);
            }
            else {
                // These prefixes are case-sensitive and send the input, with the source name, to
                // the GenBank reader. Any other first line goes to the default reader.
                if (firstLine.startsWith("LOCUS") || firstLine.startsWith("Translate") || firstLine.startsWith("Created")) {
                    reader.reset();
                    GenbankFormatReader.read(reader, sourceName, consumer, context);
                }
                else {
                    reader.reset();
                    DefaultFormatReader.read(reader, sourceName, consumer, context);
                }
            }
        }
        catch (IOException ioe) {
            throw ioe;
        }
    }
}
