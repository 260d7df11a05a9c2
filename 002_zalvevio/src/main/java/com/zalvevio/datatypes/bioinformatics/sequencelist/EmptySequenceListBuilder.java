package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

final class EmptySequenceListBuilder  implements SequenceListBuilder
{
  private ReadGroup readGroup;
  private boolean nucleotideOnly = true;

  public void addSequence(final BasicSequence sequence)
  {
    if (sequence.getAlphabet() == AlphabetTools.getProteinAlphabet()) {
      nucleotideOnly = false;
    }
    if (sequence instanceof ClcObject) {
      ((ClcObject)sequence).increaseUsage();
      ((ClcObject)sequence).decreaseUsage();
    }
  }

  /**
   * Set the ReadGroup for the SequenceList being built.
   */
  public void setReadGroup(final ReadGroup readGroup)
  {
    this.readGroup = readGroup;
  }

  public int getSequenceCount()
  {
    return 0;
  }

  /** {@inheritDoc} */
  public void flush()
  {
  }

  public void cleanup()
  {
  }


  /**
   * Complete the build process and
   * return an empty SequenceList of the detected type.
   *
   * @return an empty nucleotide list, or an empty protein list if a protein sequence was added.
   */
  public SequenceList finish()
  {
    final SequenceListFactory factory = FactoryManager.getInstance().getSequenceListFactory();

    return nucleotideOnly ?
        factory.createEmptyNucleotideSequenceList(readGroup) :
        factory.createEmptyProteinSequenceList(readGroup);
  }
}
