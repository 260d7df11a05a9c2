/*
 * Parses GenBank text from a LineNumberReader the caller supplies into a SequenceConsumer, using
 * the inherited line and parseSingleReader for that one source.
 */
package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * This is the class who reads from a Genbank reference.
 */
public class GenbankReader extends AbstractGenbankReader
{

    public GenbankReader(LineNumberReader lnreader, ApplicationContext context)
    {
        super(context);
        this.reader = lnreader;
    }

    public static void parse(LineNumberReader lnreader, SequenceConsumer sc, ApplicationContext context) throws java.io.IOException, ParseException, InterruptedException
    {
        GenbankReader mparser = new GenbankReader(lnreader, context);
        try
        {
            mparser.parse(sc);
        }
        catch (RuntimeException f)
        {
            LOGGER.info("Caught exp. Propagated as parseExp", f);
            // Unchecked failures become a ParseException whose offset is the reader's current line
            // number, and the original exception is only logged.
            throw new ParseException("Parse Error", lnreader.getLineNumber());
        }
    }


    public void parse(SequenceConsumer sc) throws java.io.IOException, ParseException, InterruptedException
    {
        // Primes line before parseSingleReader, as GenbankMultiReader does for each query.
        line = getNextLine();
        parseSingleReader(sc);
    }
}
