/*
 * Writes a single alignment as FASTA text. canExport admits exactly one class, and it must be an
 * Alignment. doExport takes the first object and writes one header line per aligned sequence,
 * followed by that sequence's residues wrapped at 50 per line, with gaps written as dashes. The
 * file filter accepts the usual FASTA extensions or any file the format sniffer recognizes as
 * FASTA. Only element 0 of the objects array is read, so doExport depends on canExport having
 * limited the input to one alignment.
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

public class FastaAlignmentExportPlugin extends ExportPlugin {
    /**
     * Name of plugin group.
     */
    public static final String PLUGIN_GROUP = "free";

    @Override
    public String getName() {
        return "Fasta alignment";
    }

    public String getDescription() {
        return "Export alignments in fasta format";
    }

    /**
     * Get the version number of this ExportPlugin.
     *
     * @return the version number
     */
    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "fasta_alignment";
    }

    @Override
    public boolean canExport(Class<?>[] classes) {
        // Anything other than exactly one alignment returns false, whether the array is empty or
        // holds two alignments.
        if (classes.length == 1 && Alignment.class.isAssignableFrom(classes[0])) {
            return true;
        }
        return false;
    }

    @Override
    public ChannelDescription<Alignment> canExport() {
        return new ChannelDescription("Alignments", "Alignments", Alignment.class, "input-elements");
    }

    @Override
    protected ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"fa", "fsa", "fasta"}, "FASTA Alignment (.fa/.fsa/.fasta)") {
            @Override
            public boolean accept(File f) {
                // The extension match is tried first, and the file's contents are sniffed only if
                // it fails, so a FASTA file with an unusual extension is still accepted.
                return super.accept(f) || FileFormatSniffer.guessFileFormat(f) == ImportExportFileFormat.fasta;
            }
        };
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream os, Map<String, Object> props, Activity activity) throws IOException, PersistenceException {
        // Closing this writer at the end also closes the stream that was passed in.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
        Alignment alignment = (Alignment) objects[0];
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            Sequence seq = alignment.getSequence(i);

            String desc = "";
            // A null description gives no trailing text on the header, and a non-null one is
            // joined to the name by a single space.
            if (seq.getDescription() != null) {
                desc = desc + " " + seq.getDescription().replaceAll("\\r|\\n", "");
            }
            // Spaces in the name become underscores, and line breaks are removed from both name
            // and description so the header stays on one line; for example, name "my seq" with
            // description "x" gives ">my_seq x".
            writer.write(">" + seq.getName().replace(" ", "_").replaceAll("\\r|\\n", "") + desc + "\n");
            int count = 0;
            MovableByteIterator iterator = alignment.getResidueIterator(i);
            while (iterator.hasNext()) {
                byte next = iterator.next();

                // The break is written before the 51st residue rather than after the 50th, so a
                // row of exactly 50 or 100 residues ends with just the newline written after the
                // loop, never with a blank line.
                if (count == 50) {
                    writer.write("\n");
                    count = 0;
                }
                try {
                    // A residue byte of -1 is written as a gap dash; any other byte is converted
                    // through the sequence's alphabet.
                    if (next == -1) {
                        writer.write("-");
                    } else {
                        writer.write(AlphabetTools.convertToString(new byte[]{next}, seq.getAlphabet()));
                    }
                } catch (IOException e) {
                    // passThroughException returns the same object, so the original IOException
                    // propagates unchanged.
                    throw passThroughException(e);
                }
                count++;
            }
            writer.write("\n");
        }

        writer.close();


        return true;
    }

    /**
     * Returns the given exception unchanged so it can be rethrown.
     */
    private static IOException passThroughException(IOException e) {
        return e;
    }
}
