/*
 * Imports a Nexus file into a mix of objects: NexusImporter parses the buffered character stream,
 * and doImport then collects its trees, its other objects and its alignments into one array.
 * Alignments and sequence lists are renamed to the import name, while trees and other objects keep
 * their own names. An import that yields nothing at all fails rather than returning an empty
 * array.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class NexusImportPlugin extends ImportPlugin {

  @Override
  public ClcFileFilter createFileFilter() {
    return new ClcFileFilter(new String[]{"nxs", "nexus"}, "Nexus data (.nxs/.nexus)");
  }

  @Override
  public ClcObject[] doImport(BufferedInputStream inputStream, String name, Activity activity) throws IOException, ParseException, PersistenceException {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
    NexusImporter importer = new NexusImporter(bufferedReader, getApplicationContext());
    List<PhyloTree> trees;

    trees = importer.getTrees();
    for (Alignment alignment : importer.getAlignments()) {
      alignment.setName(name);
    }

    // The result order is trees first, then the importer's other objects, then the alignments.
    List<ClcObject> returnList = new ArrayList<ClcObject>(trees);

    List<ClcObject> objects = importer.getObjects();
    for (ClcObject object : objects) {
      // Only SequenceList instances are renamed; any other object type passes through unchanged.
      if (object instanceof SequenceList) {
        SequenceList sl = (SequenceList) object;
        sl.setName(name);
      }
    }
    returnList.addAll(objects);
    returnList.addAll(importer.getAlignments());

    // For example, a file with no trees, no objects and no alignments ends here with an
    // IllegalStateException rather than a ParseException.
    if (returnList.isEmpty()) {
      throw new IllegalStateException("Could not import Nexus file");
    }

    ClcObject[] retArr = returnList.toArray(new ClcObject[]{});
    return retArr;
  }

  public String getClassKey() {
    return "nexus";
  }

  public double getVersion() {
    return 1.0;
  }

  public String getName() {
    return "Nexus Importer";
  }


  @Override
  public boolean isHidden() {
    return ProgramInfo.isDrugDiscoveryProduct() || ProgramInfo.isCancerProduct();
  }

}
