/*
 * Imports one or more phylogenetic trees from Newick text: PhyloTreeFactory parses the character
 * stream into a list, each tree receives the import name, and the list is returned as an array in
 * parse order.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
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
import java.util.List;

/**
 * Imports trees in Newick format.
 */
public class NewickImportPlugin extends ImportPlugin {

  public ClcFileFilter createFileFilter() {
    return new NewickFileFilter();
  }

  public ClcObject[] doImport(BufferedInputStream inputStream, String name, Activity activity) throws IOException, ParseException, PersistenceException {
    InputStreamReader streamReader = new InputStreamReader(inputStream);
    PhyloTreeFactory treeFactory = new PhyloTreeFactory();
    List<PhyloTree> trees = treeFactory.getTreeFromNewick(streamReader);
    // All trees share the same name, so a file with several trees yields several objects with
    // identical names.
    for (PhyloTree tree : trees) {
      tree.setName(name);
    }
    // The zero-length array only fixes the element type, and toArray allocates the right size; an
    // empty parse result gives an empty array.
    ClcObject[] retArr = trees.toArray(new ClcObject[]{});
    return retArr;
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

  @Override
  public boolean isHidden() {
    return ProgramInfo.isCancerProduct();
  }
}
