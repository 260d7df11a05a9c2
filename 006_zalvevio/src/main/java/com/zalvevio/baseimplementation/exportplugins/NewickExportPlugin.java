/*
 * Writes a single phylogenetic tree as Newick text. canExport accepts only a one-element type
 * array whose type is a PhyloTree. doExport repeats that check on the actual objects, gets the
 * Newick string for the tree from PhyloTools, writes it, and closes the output.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.importplugins.filters.NewickFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * The export plug-in for Newick phylogenetic trees.
 * 
 */
public class NewickExportPlugin extends ExportPlugin {

    @Override
    public boolean canExport(Class<?>[] objectTypes) {
        // Any other array length, including an empty array, is rejected, so several trees are
        // never exported together.
        return objectTypes != null && objectTypes.length == 1 && PhyloTree.class.isAssignableFrom(objectTypes[0]);
    }

    @Override
    public ChannelDescription<PhyloTree> canExport() {
        return new ChannelDescription<>("Phylogenetic Trees", "Phylogenetic Trees", PhyloTree.class, "input-elements");
    }

    public ClcFileFilter createFileFilter() {
        return new NewickFilter();
    }

    @Override
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity act)
            throws IOException, PersistenceException {

        // A mismatch returns false without writing anything or closing the stream.
        if (objects == null || objects.length != 1 || !(objects[0] instanceof PhyloTree)) {
            return false;
        }
        // OutputStreamWriter uses the platform default charset; closing it flushes the text and
        // also closes the wrapped stream, so nothing more can be written to the stream afterwards.
        Writer writer = new OutputStreamWriter(stream);
        String rep = PhyloTools.getNewickString((PhyloTree) objects[0]);
        writer.write(rep);
        writer.close();
        return true;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Newick";
    }

    public String getDescription() {
        return "Export phylogenetic trees in Newick format";
    }

    @Override
    public String getClassKey() {
        return "newick";
    }

}
