/*
 * Writes the first selected alignment to a stream as aligned FASTA, with one record per alignment
 * row and gaps written as dashes. canExport admits exactly one Alignment type. createFileFilter
 * recognises files by extension or by sniffing their content. doExport formats through a
 * BufferedWriter around the caller's stream and closes it at the end.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

public class FastaAlignmentExportPlugin extends ExportPlugin
{
    public FastaAlignmentExportPlugin()
    {
        super();
    }

    public String getName()
    {
        return "Fasta alignment";
    }

    public String getDescription()
    {
        return "Export alignments in fasta format";
    }

    public double getVersion()
    {
        return 1.0D;
    }

    public String getClassKey()
    {
        return "fasta_alignment";
    }

    public boolean canExport(Class<?> objectTypes[])
    {
        if(objectTypes.length == 1 && Alignment.class.isAssignableFrom(objectTypes[0]))
            return true;
        else
            return false;
    }

    public ChannelDescription<Alignment> canExport()
    {
        return new ChannelDescription("Alignments", "Alignments", Alignment.class, "input-elements");
    }

    protected ClcFileFilter createFileFilter()
    {
        return new com.zalvevio.api.base.io.ClcFileFilter(new String[] {
            "fa", "fsa", "fasta"
        }, "FASTA Alignment (.fa/.fsa/.fasta)") {

            public boolean accept(File f)
            {
                // A file with another extension is still accepted when FileFormatSniffer guesses
                // that its content is FASTA.
                return super.accept(f) || FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.fasta;
            }

        }
;
    }

    public boolean doExport(ClcObject objects[], BufferedOutputStream stream, Map<String, Object> settings, Activity act)
        throws IOException, PersistenceException
    {
        java.io.BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(stream));
        // Only the first object is read, and it must be an Alignment or the cast fails.
        Alignment align = (Alignment)objects[0];
        for(int i = 0; i < align.getSequenceCount(); i++)
        {
            Sequence seq = align.getSequence(i);
            String desc = "";
            if(seq.getDescription() != null)
                desc = (new StringBuilder(String.valueOf(desc))).append(" ").append(seq.getDescription().replaceAll("\\r|\\n", "")).toString();
            // The header is '>' plus the name, with spaces turned into underscores and line breaks
            // stripped, followed by a space and the description when one exists, so each header
            // stays on one line.
            bw.write((new StringBuilder(">")).append(seq.getName().replace(" ", "_").replaceAll("\\r|\\n", "")).append(desc).append("\n").toString());
            com.zalvevio.api.base.util.iterator.MovableByteIterator residueIterator = align.getResidueIterator(i);
            // emit counts residues on the current line, and a newline is written before the 51st.
            // A row of 120 residues therefore comes out as lines of 50, 50 and 20, and a row of
            // exactly 50 gets no empty line.
            int emit = 0;
            for(; residueIterator.hasNext(); emit++)
            {
                byte next = residueIterator.next();
                if(emit == 50)
                {
                    bw.write("\n");
                    emit = 0;
                }
                // A byte of -1 from the residue iterator marks a gap and is written as '-'; any
                // other byte is converted through the sequence's own alphabet.
                if(next == -1)
                    bw.write("-");
                else
                    bw.write(AlphabetTools.convertToString(new byte[] {
                        next
                    }, seq.getAlphabet()));
            }

            bw.write("\n");
        }

        // Closing the writer flushes the buffered text and also closes the caller's stream.
        bw.close();
        return true;
    }

    public static final String PLUGIN_GROUP = "free";
}
