/*
 * Feeds GenBank records from several NCBI queries, one after another, into a single
 * SequenceConsumer. Each NcbiQueryBuilder is finished into a stream and becomes the inherited
 * reader, and parse primes the inherited line from it. parse moves on to the next builder only
 * when line is null, so reader and line must always be switched together.
 */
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
 * A class for reading from multiple Genbank references at a time
 */
public class GenbankMultiReader extends AbstractGenbankReader
{
    /**
     * Builders are taken in list order, and each one is finished only when the reader before it
     * runs out of lines.
     */
    private final Iterator<NcbiQueryBuilder> builderIterator;

    public GenbankMultiReader(List<NcbiQueryBuilder> queryBuilders, ApplicationContext context)
    {
        super(context);
        builderIterator = queryBuilders.iterator();
        reader = null;
    }

    public void parse(SequenceConsumer sc) throws java.io.IOException, ParseException, InterruptedException, NcbiQueryException
    {
        // With an empty builder list, this next() call throws NoSuchElementException before
        // anything is read.
        reader = getReader(builderIterator.next());
        line = getNextLine();
        try
        {
            while (true)
            {
                // Checked on every pass, so a stop request is seen between parseSingleReader calls
                // and between queries.
                checkStop();
                if (line != null)
                {
                    parseSingleReader(sc);
                }
                else if (builderIterator.hasNext())
                {
                    // The old stream is closed before the next one is opened, so only one query
                    // stream is open at a time.
                    reader.close();
                    reader = getReader(builderIterator.next());
                    line = getNextLine();
                }
                else
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            throw returnIOException(e);
        }
        reader.close();
    }

    private LineNumberReader getReader(NcbiQueryBuilder nextBuilder) throws IOException, NcbiQueryException
    {
        InputStreamReader inputStreamReader = new InputStreamReader(nextBuilder.finish());
        return new LineNumberReader(inputStreamReader);
    }

    private static IOException returnIOException(IOException exp)
    {
        return exp;
    }
}
