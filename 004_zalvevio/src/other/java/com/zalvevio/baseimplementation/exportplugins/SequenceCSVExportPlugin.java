/*
 * Writes sequences as comma-separated rows of name, description and residues, one row per
 * sequence. doExport walks the selected elements and expands sequence lists and other sequence
 * containers into their sequences. It passes each sequence to writeSequence or writeBasicSequence,
 * both of which write to one buffered writer wrapped around the output stream. A selection can be
 * exported when every element gives basic sequence access.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * SequenceCSVExportPlugin
 * Export plugin writing sequences as comma separated values.
 */

public class SequenceCSVExportPlugin extends ExportPlugin
{
    @Override
    public String getName()
    {
        return "Sequence CSV";
    }

    public String getDescription()
    {
        return "Export sequences or sequence lists as Comma Separated Values";
    }

    @Override
    public double getVersion()
    {
        return 1.0;
    }

    @Override
    public String getClassKey()
    {
        return "sequence_csv";
    }
    
    
    //--------------------------------------------
    //
    // ExportPlugin implementation
    //
    //--------------------------------------------

    @Override
    public boolean canExport(Class<?>[] theDescriptors)
    {
        // An empty selection is rejected here, because the loop below would otherwise accept it.
        if(theDescriptors.length == 0)
            return false;
        
        // Every descriptor must give basic sequence access; a single failing one rejects the whole
        // selection.
        for (Class<?> theDescriptor : theDescriptors) {
            if (!BasicSequenceAccessible.class.isAssignableFrom(theDescriptor)) {
                return false;
            }
        }
        return true;
    }
    @Override
    public ChannelDescription<BasicSequenceAccessible> canExport()
    {
        return new ChannelDescription<BasicSequenceAccessible>("Sequences", "Sequences", BasicSequenceAccessible.class, "input-elements");
    }

    @Override
    public ExportAlgoParameters getParameters(AlgoParameters theParent)
    {
        return new ExportAlgoParameters(theParent, true);
    }


    protected ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter(new String[] {"csv"}, "Sequence Comma separated values (.csv)");
    }

    public void writeSequence(Sequence baseSequence, BufferedWriter theOutput) throws IOException {
        // Commas in the name and description become periods so each row keeps exactly three
        // fields. For example, "gene, partial" becomes "gene. partial". The residue string is not
        // altered.
        String name = baseSequence.getName().replace(",", ".");
        String description = "";
        // A null description leaves the middle field empty instead of failing.
        if(baseSequence.getDescription() != null) {
            description = baseSequence.getDescription().replace(",", ".");
        }
        // The symbols are converted to text using the sequence's own alphabet.
        String sequence = AlphabetTools.convertToString(baseSequence.getSymbols(), baseSequence.getAlphabet());
        theOutput.write(name + "," + description + "," +
                    sequence +
                    Platform.getLineSeparator());
    }

    public void writeBasicSequence(BasicSequence baseSequence, BufferedWriter theOutput) throws IOException {
        String name = baseSequence.getName().replace(",", ".");
        // Rows of this kind always have an empty description field, which still keeps three
        // columns.
        String description = "";
        String sequence = AlphabetTools.convertToString(baseSequence.getSymbols(), baseSequence.getAlphabet());
        theOutput.write(name + "," + description + "," +
                    sequence +
                    Platform.getLineSeparator());
    }

    @Override
    public boolean doExport(ClcObject[] theObjects, BufferedOutputStream theOutput, Map<String, Object> theOptions, Activity theParentProc) throws IOException, PersistenceException {
        // An OutputStreamWriter created without a charset uses the platform default encoding.
        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(theOutput));
        // Write out sequences:
        for (ClcObject object : theObjects) {
            // The order of the instanceof checks matters. An element that is a Sequence is written
            // once here even if it also matches a later type, and lists are expanded before the
            // generic accessor branch.
            if (object instanceof Sequence) {
                writeSequence((Sequence) object, output);
            } else if (object instanceof SequenceList) {
                SequenceList list = (SequenceList) object;
                for (int i = 0; i < list.size(); i++) {
                    Sequence s = list.getSequence(i);
                    writeSequence(s, output);
                }
            } else if (object instanceof BasicSequenceAccessible) {
                // Other containers are iterated through their basic sequence accessor with
                // SequenceType.ALL. Elements that match none of the branches are skipped.
                Iterator<?> it = ((BasicSequenceAccessible) object).getBasicSequenceAccessor()
                        .getBasicSequenceIterator(SequenceType.ALL);
                while (it.hasNext()) {
                    writeBasicSequence((BasicSequence) it.next(), output);
                }
            }
        }
        // Closing the writer flushes the buffered rows and also closes the underlying stream.
        output.close();
        // Success is always reported once the loop finishes; write failures surface as IOException
        // instead.
        return true;
    }

}
