/*
 * Exports one nucleotide sequence, together with at most its first stored RNA structure, as an
 * RNAML XML document through RnamlWriter. Both canExport(Class[]) and doExport accept exactly one
 * object. doExport turns any I/O, persistence or XML failure into a logged error and a false
 * result. The stream is closed only after a successful write.
 */
package com.zalvevio.main.base.rna.io.rnaml;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.baseimplementation.importplugins.rna.RnamlFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;

public class RnamlExportPlugin extends ExportPlugin {

    public static final String PLUGIN_GROUP = "rna";

    /**
     * Logger under the core category, used only for export failures.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "RnamlExportPlugin");

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        // Selections of zero or several objects are refused, even when they are all sequences.
        if (objectTypes != null && objectTypes.length == 1) {
            return NucleotideSequence.class.isAssignableFrom(objectTypes[0]);
        } else {
            return false;
        }
    }

    @Override
    public ChannelDescription<NucleotideSequence> canExport() {
        return new ChannelDescription("Nucleotide Sequences", "NucleotideSequences", NucleotideSequence.class, "input-elements");
    }

    public ClcFileFilter createFileFilter() {
        return new RnamlFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream out, Map<String, Object> extra, Activity act) throws IOException, PersistenceException {
        // Applies the same single-object rule as canExport(Class[]). A null array or any other
        // count returns false without touching the stream.
        if (objects != null && objects.length == 1) {
            try {
                return exportObj(objects[0], out);
            } catch (IOException | PersistenceException | TransformerException | ParserConfigurationException e) {
                // Logged with an empty message; the exception itself carries the detail.
                LOGGER.error("", e);
                return false;
            }
        } else {
            return false;
        }
    }

    private boolean exportObj(Object obj, BufferedOutputStream out) throws IOException, PersistenceException, TransformerConfigurationException, TransformerException, ParserConfigurationException {
        if (obj instanceof NucleotideSequence) {
            Sequence seq = (Sequence) obj;
            // The alphabet type string becomes the TYPE attribute written by RnamlWriter.
            RnamlWriter.writeRNAML(seq, out, getAlphabetType(seq));
            // Reached only on success; when an exception propagates to doExport, the stream is
            // left open.
            out.close();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "RNAML";
    }

    @Override
    public String getDescription() {
        return "Export RNA secondary structure information in RNAML format";
    }

    @Override
    public String getClassKey() {
        return "rnaml";
    }

    /**
     * Maps the alphabet's type key to the lower-case name written into the XML. Any other key
     * yields null.
     */
    private static String getAlphabetType(Sequence seq) {
        String tmp = null;
        if (seq.getAlphabet().getType().equals("RNATYPE")) {
            tmp = "rna";
        } else if (seq.getAlphabet().getType().equals("DNATYPE")) {
            tmp = "dna";
        } else if (seq.getAlphabet().getType().equals("PROTEINTYPE")) {
            tmp = "protein";
        }
        return tmp;
    }
}
