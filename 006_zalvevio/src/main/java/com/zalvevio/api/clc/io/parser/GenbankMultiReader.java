package com.zalvevio.api.clc.io.parser;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryBuilder;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

/**
 * A GenbankReader that reads multiple Query results in the order they appear in a list of builders.
 * <p/>
 * If the stream is exhausted or started with "An error occurred" line, the stream will be closed.
 */
public class GenbankMultiReader extends AbstractGenbankReader {
    private final Iterator<NcbiQueryBuilder> builderIterator;

    /**
     * @param builders - list of builders, whose streams will be read in order they appear in the list.
     */
    public GenbankMultiReader(List<NcbiQueryBuilder> builders, ApplicationContext ctx) {
        super(ctx);
        builderIterator = builders.iterator();
        reader = null;
    }

    public void parse(SequenceConsumer consumer)
            throws IOException, ParseException, InterruptedException, NcbiQueryException {
        // An empty builder list makes next() throw NoSuchElementException before anything is read.
        reader = getReader(builderIterator.next());
        line = getNextLine();

        while(true) {
            checkStop();
            // A null line means the current stream is used up. Move on to the next builder's
            // stream, or close and return after the last one.
            if (line == null) {
                if (builderIterator.hasNext()) {
                    reader.close();
                    reader = getReader(builderIterator.next());
                    line = getNextLine();
                }
                else{
                    reader.close();
                    return;
                }
            }
            else if (line.startsWith("An error occurred")) {
                reader.close();
                throw new ParseException(line, -1);
            } else {
                parseSingleReader(consumer);
            }
        }
    }

    private LineNumberReader getReader(NcbiQueryBuilder next)
            throws IOException, NcbiQueryException{
        return new LineNumberReader(new InputStreamReader(next.finish()));
    }

}
