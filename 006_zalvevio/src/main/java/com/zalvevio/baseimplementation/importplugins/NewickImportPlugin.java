/*
 * Reads phylogenetic trees in Newick notation. PhyloTreeFactory turns the decoded stream into a
 * list of trees, and every tree is given the requested name. The list is then returned as the
 * import result, so its length follows the number of trees the factory produced.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.baseimplementation.importplugins.filters.NewickFilter;
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

public class NewickImportPlugin extends ImportPlugin {

    public ClcFileFilter createFileFilter() {
        return new NewickFilter();
    }

    public ClcObject[] doImport(BufferedInputStream in, String name, Activity measure) throws IOException, ParseException, PersistenceException {
        Reader reader = new InputStreamReader(in);
        PhyloTreeFactory fac = new PhyloTreeFactory();
        List<PhyloTree> treeList = fac.getTreeFromNewick(reader);
        Iterator<PhyloTree> iter = treeList.iterator();
        // Each tree gets the same name, so a file holding several trees yields objects with
        // identical names.
        while (iter.hasNext()) {
            PhyloTree tree = iter.next();
            tree.setName(name);
        }
        // If the factory returns an empty list, this returns an empty array rather than throwing.
        return treeList.toArray(new ClcObject[0]);
    }

    public String getClassKey() {
        return "newick";
    }

    public double getVersion() {
        return 1.0;
    }


    public String getName() {
        return "Newick Importer";
    }
}
