package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * This class implements a parser for Genbank files.
 */
public class GenbankReader extends AbstractGenbankReader{

    /**
     * Parses a Genbank file and delivers the parsed
     * sequence elements to the specified consumer.
     * @param lnr the LineNumberReader to read from.
     * @param consumer the consumer to deliver to.
     */
    public static void parse(LineNumberReader lnr, SequenceConsumer consumer,
                             ApplicationContext ctx) throws IOException,
           ParseException, InterruptedException {
        GenbankReader gbp = new GenbankReader(lnr, ctx);
        try {
            gbp.parse(consumer);
        } catch (RuntimeException exp) {
            LOGGER.info("Caught exp. Propagated as parseExp", exp);
            throw new ParseException("Parse Error", lnr.getLineNumber());
        }
    }

    public GenbankReader(LineNumberReader reader, ApplicationContext ctx) {
        super(ctx);
        this.reader = reader;
    }

    public void parse(SequenceConsumer consumer)
            throws IOException, ParseException, InterruptedException {
        // Primes line with the first line, so parsing starts from it.
        this.line = getNextLine();
        parseSingleReader(consumer);
    }


}
