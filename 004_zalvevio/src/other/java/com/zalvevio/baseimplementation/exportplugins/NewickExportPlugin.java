/*
 * Exports exactly one phylogenetic tree as Newick text. canExport and doExport both require a
 * single PhyloTree, and doExport writes the string from PhyloTools.getNewickString to the stream.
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
import com.zalvevio.baseimplementation.importplugins.NewickFileFilter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

public class NewickExportPlugin extends ExportPlugin {

    public boolean canExport(Class<?>[] types) {
        // Two trees, or any class that is not a PhyloTree, make this return false; a null array
        // returns false too.
        return (types != null) && (types.length == 1) && PhyloTree.class.isAssignableFrom(types[0]);
    }

    @Override
    public ChannelDescription<PhyloTree> canExport() {
        return new ChannelDescription<PhyloTree>("Phylogenetic Trees", "Phylogenetic Trees", PhyloTree.class, "input-elements");
    }

    public ClcFileFilter createFileFilter() {
        return new NewickFileFilter();
    }

    @Override
    public boolean doExport(ClcObject[] outputObjects, BufferedOutputStream bos, Map<String, Object> properties, Activity activity) throws IOException, PersistenceException {
        // Repeats the canExport conditions at run time and returns false without writing anything.
        if ((outputObjects == null) || (outputObjects.length != 1))
            return false;
        if (!(outputObjects[0] instanceof PhyloTree))
            return false;
        // OutputStreamWriter uses the platform default charset; closing it writes out the text and
        // also closes bos.
        Writer out = new OutputStreamWriter(bos);
        out.write(PhyloTools.getNewickString((PhyloTree) outputObjects[0]));
        out.close();
        return true;
    }

    public double getVersion() {
        return 1;
    }

    public String getName() {
        return "Newick";
    }

    public String getDescription() {
        return "Export phylogenetic trees in Newick format";
    }

    public String getClassKey() {
        return "newick";
    }
}
