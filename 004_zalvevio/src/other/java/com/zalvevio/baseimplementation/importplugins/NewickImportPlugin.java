/*
 * Imports phylogenetic trees written in Newick notation. PhyloTreeFactory parses the decoded
 * stream into a list of trees. Each tree is then named after the file, and the list is returned as
 * an array. A file holding several trees yields several objects, all with the same name.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.datatypes.bioinformatics.tree.PhyloTreeFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

public class NewickImportPlugin extends ImportPlugin{
    //~ Methods ----------------------------------------------------------------

    public ClcFileFilter createFileFilter() {
        return new NewickFileFilter();
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Activity activity) throws IOException, ParseException, PersistenceException {


        // The factory returns a raw List, and every element is cast to PhyloTree and later to
        // ClcObject. An element of any other type would raise a ClassCastException.
        List treeList = new PhyloTreeFactory().getTreeFromNewick(new InputStreamReader(stream)) ;

        // All trees get the identical name. For example, "genes.nwk" with three trees gives three
        // trees, each named "genes.nwk".
        for (Iterator iter = treeList.iterator(); iter.hasNext();) {
            PhyloTree element = (PhyloTree) iter.next();
            element.setName(name);
        }


        // An empty list gives an empty array, not an error.
        return (ClcObject[])treeList.toArray(new ClcObject[0]) ;

    }
    @Override
    public String getClassKey() {
        return "newick";
    }
    public double getVersion() {
        return 1;
    }
    public String getName() {
        return "Newick Importer";
    }
}
