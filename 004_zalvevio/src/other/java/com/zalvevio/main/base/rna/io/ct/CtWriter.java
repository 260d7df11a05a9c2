/*
 * Writes nucleotide sequences as CT text. A sequence with stored RNA structures gets, for each
 * structure, a header with length, energy and name, followed by one numbered row per base. A
 * sequence without structures gets a plain header and a listing of symbols with their positions.
 * Each call wraps the shared stream in a fresh writer and flushes it without closing. This lets
 * several sequences go into one stream in turn, and the caller closes it.
 */
package com.zalvevio.main.base.rna.io.ct;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructures;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CtWriter
{
    private CtWriter()
    {
    }

    /**
     * Sequences are written in list order, each with its own looked-up structures; an empty list
     * writes nothing.
     */
    public static void writeAll( final List<Sequence> list, final BufferedOutputStream bufferedoutputstream ) throws IOException, PersistenceException
    {
        final Iterator<Sequence> iterator = list.iterator();
        while( iterator.hasNext() )
        {
            final Sequence sequence = iterator.next();
            write( sequence, RnaStructures.getStructures( sequence ), bufferedoutputstream );
        }
    }

    public static void write( final Sequence sequence, final RnaStructures rnastructures, final BufferedOutputStream bufferedoutputstream )
            throws IOException, PersistenceException
    {
        writeStructures( sequence, rnastructures, bufferedoutputstream, true );
    }

    private static void writeStructures( final Sequence sequence, final RnaStructures rnastructures, final OutputStream outputstream, final boolean flag )
            throws IOException, PersistenceException
    {
        // A new writer is made per call over the caller's stream and only flushed at the end,
        // because closing it would also close the underlying stream and cut off any later
        // sequences.
        final BufferedWriter bufferedwriter = new BufferedWriter( new OutputStreamWriter( outputstream ) );
        // The US locale fixes '.' as the decimal point whatever the default locale; with two
        // fraction digits an energy of -123 prints as -12.30.
        final NumberFormat numberformat = NumberFormat.getNumberInstance( Locale.US );
        try
        {
            numberformat.setMinimumFractionDigits( 2 );
            numberformat.setMaximumFractionDigits( 2 );
            // Null or zero structures fall back to the plain listing, so the sequence still
            // appears in the output.
            if( rnastructures != null && rnastructures.getStructureCount() != 0 )
            {
                for( int i = 0; i < rnastructures.getStructureCount(); i++ )
                {
                    final RnaStructure rnastructure = rnastructures.getStructure( i );
                    writeStructureHeader( sequence, rnastructure, bufferedwriter, numberformat );
                    bufferedwriter.write( Platform.getLineSeparator() );
                    writePairs( sequence, rnastructure, bufferedwriter );
                    // The rows already end in separators, so this extra separator leaves an empty
                    // line after each structure block.
                    bufferedwriter.write( Platform.getLineSeparator() );
                }
            }
            else
            {
                writePlainHeader( sequence, bufferedwriter );
                bufferedwriter.write( Platform.getLineSeparator() );
                writeSequence( sequence, bufferedwriter );
            }
        }
        catch( final IOException ioexception )
        {
            throw ioOf( ioexception );
        }
        // Without this flush, text still held in the writer's buffer would not reach the stream,
        // since the writer is never closed.
        bufferedwriter.flush();
    }

    private static void writeSequence( final Sequence sequence, final Writer writer ) throws PersistenceException, IOException
    {
        final Alphabet alphabet = sequence.getAlphabet();
        final MovableByteIterator movablebyteiterator = sequence.getSymbolIterator();
        // Each line is the symbol, six spaces and the 1-based position, e.g. "A      1" for the
        // first base; the iterator must yield getLength() symbols.
        for( int i = 0; i < sequence.getLength(); i++ )
        {
            try
            {
                writer.write( alphabet.getSymbol( movablebyteiterator.next() ).getCharName() );
                writer.write( "      " );
                writer.write( String.valueOf( i + 1 ) );
                writer.write( Platform.getLineSeparator() );
            }
            catch( final PersistenceException persistenceexception )
            {
                throw ioOf( persistenceexception );
            }
        }

    }

    private static void writePairs( final Sequence sequence, final RnaStructure rnastructure, final Writer writer ) throws PersistenceException, IOException
    {
        final Alphabet alphabet = sequence.getAlphabet();
        final MovableByteIterator movablebyteiterator = sequence.getSymbolIterator();
        // Rows stop at the shorter of the structure length and the symbols left in the sequence.
        for( int i = 0; i < rnastructure.getLength() && movablebyteiterator.hasNext(); i++ )
        {
            try
            {
                // Columns are the 1-based index, the symbol, the previous index i, the next index
                // i + 2, the 1-based partner and the index again. For a first base A with match
                // position 7 this gives "     1  A     0     2     8     1"; a match position of
                // -1 prints as partner 0.
                writeNumber( writer, i + 1 );
                writer.write( "  " );
                writer.write( alphabet.getSymbol( movablebyteiterator.next() ).getCharName() );
                writeNumber( writer, i );
                writeNumber( writer, i + 2 );
                writeNumber( writer, rnastructure.getMatchPosition( i ) + 1 );
                writeNumber( writer, i + 1 );
                writer.write( Platform.getLineSeparator() );
            }
            catch( final PersistenceException persistenceexception )
            {
                throw ioOf( persistenceexception );
            }
        }

    }

    /**
     * Right-aligns the value in a six-character field using five down to two spaces of padding,
     * e.g. 7 gives "     7", 42 gives "    42" and 1234 gives "  1234". Values of 10000 or more
     * match no range and write nothing. Negatives fall in the first range, so -1 becomes "
     * -1".
     */
    private static void writeNumber( final Writer writer, final int i ) throws IOException
    {
        try
        {
            if( i < 10 )
            {
                writer.write( "     " );
                writer.write( String.valueOf( i ) );
            }
        }
        catch( final IOException ioexception )
        {
            throw ioOf( ioexception );
        }
        try
        {
            if( i > 9 && i < 100 )
            {
                writer.write( "    " );
                writer.write( String.valueOf( i ) );
            }
        }
        catch( final IOException ioexception1 )
        {
            throw ioOf( ioexception1 );
        }
        try
        {
            if( i > 99 && i < 1000 )
            {
                writer.write( "   " );
                writer.write( String.valueOf( i ) );
            }
        }
        catch( final IOException ioexception2 )
        {
            throw ioOf( ioexception2 );
        }
        try
        {
            if( i > 999 && i < 10000 )
            {
                writer.write( "  " );
                writer.write( String.valueOf( i ) );
            }
        }
        catch( final IOException ioexception3 )
        {
            throw ioOf( ioexception3 );
        }
    }

    private static void writeStructureHeader( final Sequence sequence, final RnaStructure rnastructure, final Writer writer, final NumberFormat numberformat ) throws IOException
    {
        writer.write( "    " );
        writer.write( String.valueOf( sequence.getLength() ) );
        writer.write( " Energy = " );
        // The integer energy is divided by 10 before formatting, so 52 prints as 5.20.
        writer.write( numberformat.format( (double)rnastructure.getEnergy() / 10D ) );
        writer.write( "       " );
        writer.write( sequence.getName() );
    }

    private static void writePlainHeader( final Sequence sequence, final Writer writer ) throws IOException
    {
        // The plain header has no leading spaces and no energy: the length, five spaces, then the
        // name.
        writer.write( String.valueOf( sequence.getLength() ) );
        writer.write( "     " );
        writer.write( sequence.getName() );
    }

    /**
     * Returns its argument unchanged with its own type, so throw ioOf(e) rethrows the caught
     * exception as is.
     */
    private static <T extends Exception> T ioOf(T exception) {
        return exception;
    }
}
