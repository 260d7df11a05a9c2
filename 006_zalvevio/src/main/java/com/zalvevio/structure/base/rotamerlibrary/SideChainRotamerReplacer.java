/*
 * Steps through the library rotamers of one residue type and turns the current one into a protein
 * modification through SideChainMutator. A cursor index and a hasBeenUsed flag track the position.
 * The first next() only marks the cursor as used and stays on index 0, so the first rotamer is
 * offered before advancing, while previous() always moves back. The index wraps around in both
 * directions.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import com.zalvevio.api.structure.base.PartialProteinModification;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;

import java.util.ArrayList;
import java.util.List;

public final class SideChainRotamerReplacer {

  private final ResidueType rt;
  private final List<RotamerPotential> rotamerPotentials;
  private final int numberOfRotamers;
  
  private int currentRotamerIndex;
  private boolean hasBeenUsed;

  public SideChainRotamerReplacer(ResidueType rt) {
    this.rt = rt;
    rotamerPotentials = setRotamerIterator();
    numberOfRotamers = rotamerPotentials.size();
  }
  
  /**
   * Keeps library order and holds only rotamers whose residue type is rt. With no match the list
   * is empty and numberOfRotamers is zero, so stepping divides by zero and getCurrentRotamer
   * throws.
   */
  private List<RotamerPotential> setRotamerIterator() {
    List<RotamerPotential> rotamers = new ArrayList<RotamerPotential>();
    for (RotamerPotential rp : RotamerLibrary.getRotamerPotentials()) {
      if (rp.getRotamer().getResidueType() == rt) {
        rotamers.add(rp);
      }
    }
    return rotamers;
  }
  
  public PartialProteinModification createSingleRotamerModification(Project project,
                                                             List<Chain> chainList,
                                                             Residue r,
                                                             List<MoleculeAtom> visibleButNotChain,
                                                             String protonationState) {
    return SideChainMutator.createSingleRotamerModification(project, chainList, r, getCurrentRotamer(), visibleButNotChain, protonationState);
  }
  
  private RotamerPotential getCurrentRotamer() {
    return rotamerPotentials.get(currentRotamerIndex);
  }

  public ResidueType getResidueType() {
    return rt;
  }

  public void next() {
    if (!hasBeenUsed) {
      hasBeenUsed = true;
    } else {
      updateCurrentRotamerIndex(1);
    }
  }

  /**
   * From the start, the first previous() goes from 0 to -1, which wraps to n-1, so it lands on the
   * last rotamer.
   */
  public void previous() {
    if (!hasBeenUsed) {
      hasBeenUsed = true;
    }
    updateCurrentRotamerIndex(-1);
  }

  private void updateCurrentRotamerIndex(int incrementSize) {
    // Java's % keeps the sign of the dividend, so a negative result is shifted up. With 5
    // rotamers: 4+1 gives 0, and 0-1 gives -1, then 4.
    currentRotamerIndex = (currentRotamerIndex + incrementSize) % numberOfRotamers;
    if (currentRotamerIndex < 0) {
      currentRotamerIndex += numberOfRotamers;
    }
  }
  
  /**
   * Stays empty until next() or previous() has been called. After that it reads, for example,
   * "Rotamer 3 of 12", with the count left-aligned in a 12-character field.
   */
  public String toDisplayString() {
    String displayString = "";
    if (hasBeenUsed) {
      displayString = String.format("Rotamer %-12s", String.format("%d of %d", currentRotamerIndex + 1, numberOfRotamers));
    }
    return displayString;
  }
  
  /**
   * Comes from RotamerUtils for rt alone and does not depend on whether any rotamers were found.
   */
  public boolean isEnabled() {
    return RotamerUtils.isRotameric(rt);
  }
  
}
