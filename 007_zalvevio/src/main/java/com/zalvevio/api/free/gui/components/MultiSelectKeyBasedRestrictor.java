/*
 * Builds a class restrictor from a ClcObjectKey. The key supplies the allowed types, the default
 * description and its own add and done constraints. Constraints derived from its multiplicity are
 * added as well, and the key decides whether an empty selection is refused.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.selection.MaxElementCountAddConstraint;
import com.zalvevio.api.base.algorithm.selection.MinElementCountDoneConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.DoubleInt;

/**
 * Relies on a ClcObjectKey
 */
public class MultiSelectKeyBasedRestrictor extends MultiSelectClassRestrictor
{
  final private ClcObjectKey key;
  
  public MultiSelectKeyBasedRestrictor(final ClcObjectKey key)
  {
    this(key, key.getUrlValueDefinition());
    
  }
  
  public MultiSelectKeyBasedRestrictor(final ClcObjectKey key, final String description)
  {
    super(key.getTypeConstraints(), description);
    this.key = key;
    addConstraints.addAll(key.getSelectionAddConstraints());
    doneConstraints.addAll(key.getSelectionDoneConstraints());
    DoubleInt multi = key.getMultiplicity();
    // Example: (1, 1) adds SINGLE_ELEMENT and a min-count done constraint of 1; (0, 5) adds only a
    // max-count add constraint of 5; (2, Integer.MAX_VALUE) adds only a min-count done constraint
    // of 2.
    if(multi.n1 == 1 && multi.n2 == 1)
    {
      addConstraints.add(SelectionAddConstraint.SINGLE_ELEMENT);
    }
    else if(multi.n2 != Integer.MAX_VALUE)
    {
      addConstraints.add(new MaxElementCountAddConstraint(multi.n2));
    }
    if(multi.n1 > 0)
    {
      doneConstraints.add(new MinElementCountDoneConstraint(multi.n1));
    }
  }
  
  @Override
  protected boolean isMandatory()
  {
    // Replaces the parent's fixed true, so verifySelection lets an empty array reach the done
    // constraints only when the key is not mandatory.
    return key.isMandatory();
  }  
}
