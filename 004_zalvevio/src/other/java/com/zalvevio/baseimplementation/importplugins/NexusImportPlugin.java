/*
 * Imports a Nexus file, which can hold trees, alignments and other objects together. NexusImporter
 * parses the stream once in its constructor. Its getters then supply trees, alignments, other
 * objects and warnings. doImport names the alignments and sequence lists after the file and merges
 * everything into one array. It stores the importer's warnings so getWarnings can report them
 * after the import finishes.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NexusImportPlugin extends ImportPlugin implements WarningAble{
    /**
     * Holds the warnings of the most recent successful doImport. It is null until one has
     * completed, and a failed import does not overwrite it.
     */
    private List<String> warnings;
    //~ Methods ----------------------------------------------------------------

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"nxs", "nexus"},"Nexus data (.nxs/.nexus)");
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Activity activity) throws IOException, ParseException, PersistenceException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

        NexusImporter importer = new NexusImporter(reader, getApplicationContext());
        List trees = importer.getTrees();
        // Only alignments and sequence lists are renamed; trees keep the names given by the
        // parser.
        for (Alignment element : importer.getAlignments()) {
            element.setName(name);
        }
        // The result order is fixed: trees first, then the other objects, then the alignments.
        List<ClcObject> res = new ArrayList<ClcObject>(trees);
        List<ClcObject> objects = importer.getClcObjects();
        for (ClcObject object: objects) {
            // Objects that are not sequence lists are added unchanged, with their parsed names.
            if (object instanceof SequenceList) {
                ((SequenceList)object).setName(name);
            }
        }
        res.addAll(objects);
        res.addAll(importer.getAlignments());

        // A file that parses but yields nothing is treated as a failure. The exception is thrown
        // before the warnings field is updated.
        if (res.isEmpty()) {
            throw new IllegalStateException("Could not import Nexus file");
        }

        // The field is assigned only on success, so getWarnings must be called after doImport
        // returns.
        warnings = importer.getWarnings();
        return res.toArray(new ClcObject[0]);
    }

    @Override
    public String getClassKey() {
        return "nexus";
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "Nexus Importer";
    }

    @Override
    public List<String> getWarnings() {
        return warnings;
    }
}
