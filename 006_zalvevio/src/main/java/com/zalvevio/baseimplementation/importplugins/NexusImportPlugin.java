/*
 * Imports a Nexus file in one parse through NexusParser. Its trees, sequences and alignments are
 * collected into one result array, ordered trees, then sequences, then alignments. Alignments and
 * sequence lists are given the requested name, while trees keep the names the parser gave them.
 * The parser's warnings are stored for getWarnings only when the import yields at least one
 * object.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.importplugins.parsers.nexus.NexusParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Nexus plugin
 * <p>
 * Imports: Alignment
 * Sequence list
 * phylogeny
 */
public class NexusImportPlugin extends ImportPlugin implements WarningAble {

    /**
     * Parser warnings from the latest import that produced objects. Until then it is null, and a
     * failed or empty import leaves the previous value unchanged.
     */
    private List<String> warnings;

    /**
     * {@inheritDoc}
     */
    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"nxs", "nexus"}, "Nexus data (.nxs/.nexus)");
    }

    /**
     * {@inheritDoc}
     */
    public ClcObject[] doImport(BufferedInputStream in, String name, Activity measure) throws IOException, ParseException, PersistenceException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        NexusParser parser = new NexusParser(reader, getApplicationContext());

        List<PhyloTree> treeList = parser.getTrees();

        List<Alignment> alignList = parser.getAlignments();
        // The renaming reaches the alignments returned by this first getAlignments call. The
        // alignments added to the result later come from a second call, so they carry the name
        // only if the parser returns the same objects both times.
        Iterator<Alignment> iter = alignList.iterator();
        while (iter.hasNext()) {
            Alignment align = iter.next();
            align.setName(name);
        }
        List<ClcObject> totalList = new ArrayList<>(treeList);
        List<ClcObject> sequences = parser.getSequences();
        for (ClcObject obj : sequences) {
            // Only SequenceList entries are renamed; other sequence objects in this list keep
            // their parsed names.
            if (obj instanceof SequenceList) {
                ((SequenceList) obj).setName(name);
            }
        }
        totalList.addAll(sequences);
        totalList.addAll(parser.getAlignments());
        if (totalList.isEmpty()) {
            // An empty result throws the unchecked IllegalStateException, not the declared
            // ParseException, so callers catching only checked exceptions will not see it.
            throw new IllegalStateException("Could not import Nexus file");
        }
        // Because this line comes after the empty check, an import that finds nothing leaves the
        // old warnings in place.
        warnings = parser.getWarnings();
        return totalList.toArray(new ClcObject[0]);
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        return "nexus";
    }

    /**
     * {@inheritDoc}
     */
    public double getVersion() {
        return 1.0;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "Nexus Importer";
    }

    public List<String> getWarnings() {
        return warnings;
    }


}
