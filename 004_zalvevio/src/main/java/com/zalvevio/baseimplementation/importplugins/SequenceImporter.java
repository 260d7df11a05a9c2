/*
 * Picks one of three sequence parsers for a text stream by looking at its first line and hands the
 * whole stream to it. The read method builds an importer holding the reader, source name, consumer
 * and context and calls detectFormat. detectFormat reads the first line and rewinds to the mark,
 * so the chosen parser starts from the first line.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;
import java.io.LineNumberReader;
import java.text.ParseException;

// ---------------------------------------------------------------------------
public class SequenceImporter
{
// ---------------------------------------------------------------------------

    private final ApplicationContext context;
// ---------------------------------------------------------------------------

    private final LineNumberReader reader;
// ---------------------------------------------------------------------------

    private final SequenceConsumer consumer;
// ---------------------------------------------------------------------------

    private final String sourceName;
// ---------------------------------------------------------------------------

    private String firstLine;
// ---------------------------------------------------------------------------

    private SequenceImporter(LineNumberReader reader, String sourceName, SequenceConsumer consumer,

                             ApplicationContext context)
    {
        this.reader = reader;
        this.sourceName = sourceName;
        this.consumer = consumer;
        this.context = context;
    }
// ---------------------------------------------------------------------------

    public static void read(LineNumberReader reader, String sourceName, SequenceConsumer consumer,
                            ApplicationContext context)
    throws IOException, ParseException, PersistenceException
    {
        // The importer lives only for this one call, and all results go to the consumer.
        SequenceImporter smi = new SequenceImporter(reader, sourceName, consumer, context);
        smi.detectFormat();
    }
// ---------------------------------------------------------------------------

    protected void detectFormat()
    throws IOException, ParseException, PersistenceException
    {
        // Peek at the first line to pick the reader, then rewind
        reader.mark(1000);
        // Marking before reading lets reset return to the start. With the 1000-character limit,
        // reset works only if the first line and its line terminator fit within that read-ahead,
        // otherwise the reader throws IOException.
        firstLine = reader.readLine();
        // A first line starting with ID selects LaserGeneFormatImporter.
        if(firstLine.startsWith("ID"))
        {
            reader.reset();
            LaserGeneFormatImporter.parseStatic(reader, consumer, context);
        }
        else if(firstLine.startsWith("LOCUS") ||
                firstLine.startsWith("Translate") ||
                firstLine.startsWith("Created"))
        {
            // LOCUS, Translate or Created at the start of the first line selects LasergeneReader,
            // which also receives the source name.
            reader.reset();
            LasergeneReader.read(reader, sourceName, consumer, context);
        }
        else
        {
            // Any other first line goes to LasergeneReader2.
            reader.reset();
            LasergeneReader2.read(reader, sourceName, consumer, context);
        }
    }
}
