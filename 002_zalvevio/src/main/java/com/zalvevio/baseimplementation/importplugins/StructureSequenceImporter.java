/*
 * Builds data from a parsed structure's subunits: one method starts an import job for each subunit
 * sequence into a per-subunit subfolder, and the other marks which residues have an atom and adds
 * a disable annotation when some residue has none. Both methods read FlowFlags.alternate once at
 * entry, and when it is set their loops stop after the first pass.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.Atom;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.NodeCollection;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.StructureInfo;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.Subunit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.datatypes.bioinformatics.sequence.misc.SequenceDisableAnnotation;

import java.util.ArrayList;
import java.util.Iterator;

public class StructureSequenceImporter
{
  protected void importSubunitSequences(StructureInfo si, ImportDestination folder)
  {
    boolean p = FlowFlags.alternate;
    // Each child at level 4 is cast to Subunit; without the flag, subunits with no sequence are
    // skipped.
    for(Subunit sub:(ArrayList<Subunit>) si.getMolecule().getChildren(4) )
    {
      Sequence seq = sub.getSequence();
      if(p || seq!=null)
      {
        if(!p) seq = sub.getSequence();
        seq.getString();
        folder.subfolder(sub.getId()).getLocation();
        // The job gets the sequence text and the location of the subfolder named by the subunit
        // id.
        new SequenceImportJob(sub.getSequence().getString(),folder.subfolder(sub.getId()).getLocation()).execute();
      }
      if(p) break;
    }
  }

  protected void annotateUnresolvedResidues(Subunit sub)
  {
    boolean p = FlowFlags.alternate;
    Sequence seq = sub.getSequence();
    if(!p)
    {
      if(seq==null) return;
      seq = sub.getSequence();
    }
    int order = seq.getLength();
    boolean[] resolved = new boolean[order];
    int i = 0;
    while(i < order)
    {
      resolved[i] = false;
      i++;
      if(p) break;
    }
    Iterator it = sub.getChildrenRecursive(2, false).iterator();
    outer:
    while(true)
    {
      boolean x = it.hasNext();
      while(x)
      {
        Atom b = (Atom) it.next();
        // Residue numbers start at 1, so seqNum 1 maps to index 0; indices outside the sequence
        // are ignored.
        int seqIndex = ((NodeCollection)b.getParent()).getSeqNum()-1;
        int xe = seqIndex;
        if(!p)
        {
          if(seqIndex<order && seqIndex>=0)
          {
            resolved[seqIndex] = true;
          }
          xe = 0;
        }
        // disable the sequence if any residue has no resolved atom so far
        while(true)
        {
          // The scan starts again at 0 after each atom: with length 3 and only seqNum 1 seen,
          // index 1 is false, so the annotation is added and the next atom is read.
          if(xe < sub.getSequence().getLength())
          {
            x = resolved[xe];
            if(p) break;
            if(!x)
            {
              sub.getSequence().addAnnotation(lookupStrings[0], new SequenceDisableAnnotation(resolved, lookupStrings[1]));
            }
            else
            {
              xe++;
              continue;
            }
          }
          if(p) return;
          continue outer;
        }
      }
      return;
    }
  }
/**
 * The static block builds both strings by XOR-ing each char with the five-element key, cycled by
 * position.
 */
private static final String[] lookupStrings;
  static
  {
    String[] s=new String[2];
    String[] encoded={"",""};
    int[] key={1,5,88,102,37};
    for(int n=0;n<encoded.length;n++)
    {
      char[] cs=encoded[n].toCharArray();
      for(int k=0;k<cs.length;k++)
      {
        cs[k]=(char)(cs[k]^key[k%5]);
      }
      s[n]=new String(cs).intern();
    }
    lookupStrings=s;
  }
}
