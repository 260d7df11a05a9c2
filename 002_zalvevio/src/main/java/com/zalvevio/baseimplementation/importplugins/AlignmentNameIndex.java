/*
 * Assembles an Alignment from pieces of data keyed by sequence name. Each distinct name gets an
 * index in the order it is first seen. The data goes to a builder under that index, and finish()
 * names the built sequences in the same order. The constructor prepares the builder for the given
 * alphabet, so addInfo calls come next and finish comes last.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AlignmentNameIndex
{
  private final AlignmentBuilder builder;
  private final Map<String, Integer> indices = new HashMap<String, Integer>();
  private final List<String> names = new ArrayList<String>();

  public AlignmentNameIndex(Alphabet alphabet)
  {
    builder = FactoryManager.getInstance().getAlignmentFactory().createBuilder();
    builder.init(alphabet);
  }

  public void addInfo(String name, String data, char letter)
  {
    int index = getOrAddIndex(name);
    // The first name seen (index 0) passes its data without the letter, and every later name
    // passes the letter along.
    if (index == 0)
      builder.addInfo(index, data);
    else
      builder.addInfo(index, data, letter);
  }

  public Alignment finish()
  {
    Alignment ali = builder.finish();
    // Sequence i is named after the i-th distinct name that was passed to addInfo.
    for (int i = 0; i < ali.getSequenceCount(); i++){
      ali.getSequence(i).setName(getName(i));
    }
    return ali;
  }

  private int getOrAddIndex(String name)
  {
    Integer index = indices.get(name);
    if (index == null)
    {
      // The new index equals the number of names already seen, so the first name gets 0 and the
      // second gets 1. A repeated name reuses its index and is not added to names again, which
      // keeps names.get(i) in step with index i.
      index = new Integer(indices.size());
      indices.put(name, index);
      names.add(name);
    }
    return index;
  }

  private String getName(int index)
  {
    return names.get(index);
  }
}
