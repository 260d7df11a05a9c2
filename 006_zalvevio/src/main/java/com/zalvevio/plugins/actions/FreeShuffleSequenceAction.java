/*
 * Registers a menu action that runs the shuffle-sequence algorithm on sequences or sequence lists.
 * init adds the action to the sequence-analysis action group when that group exists.
 * createAlgorithm takes the algorithm from the shared algorithm factory. createRestrictor builds
 * the selection filter that checks each candidate object. The filter refuses a candidate that
 * would push the total sequence count over a fixed limit, and it only warns, without refusing,
 * when a single added sequence is longer than UPPER_LIMIT.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.RestrictorHelper;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.AlgorithmFactory;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;

import javax.swing.Action;

public class FreeShuffleSequenceAction extends AlgorithmAction {

  private static final long serialVersionUID = 3203511435930057755L;

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    // The group lookup can return null; the action is then initialized but not placed in any
    // group. The mnemonic is set in both cases.
    ActionGroup g = manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY);
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
    if (g != null) {
      g.addAction(this);
    }
  }

  @Override
  protected GuiAlgorithm createAlgorithm() {
    return AlgorithmFactory.getInstance().getFreeAlgorithmFactory().createShuffleSequenceAlgorithm(manager);
  }


  /**
   * Length above which one added sequence triggers a slow-operation warning; it never blocks the
   * selection.
   */
  private static final int UPPER_LIMIT = 1000000;

  @Override
  protected MultiSelectRestrictor createRestrictor(final AlgorithmState state) {
    // Only Sequence and SequenceList objects pass the class check, and allowAddWhen adds the
    // UNIQUE_TYPE constraint to match the same-type prompt.
    return new MultiSelectClassRestrictor(
        new Class[] { Sequence.class, SequenceList.class }, "Select one or more sequences of same type") {
      @Override
      public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // The base class check runs first, so the count and length checks only see accepted types.
        if (!super.canAddObject(currentSelectedObjects, candidateObject)) {
          return false;
        }
        // The total covers the existing selection plus the candidate, so adding 60,000 sequences
        // to a selection that already holds 50,000 gives 110,000 and is refused, although each
        // part alone is under the limit.
        long totalSequenceCount = RestrictorHelper.getTotalNumberOfSequences(currentSelectedObjects, candidateObject);
        // The comparison is strictly greater-than, so exactly 100,000 sequences is still accepted.
        if (totalSequenceCount > 100000l) {
          showAddingWarning(state, "Sequences are too large or too many to be shuffled.");
          return false;
        }

        // Only a lone Sequence candidate has its length checked. The method still returns true
        // after the warning, so a sequence of 2,000,000 is added.
        if (candidateObject instanceof Sequence) {
          Sequence seq = (Sequence) candidateObject;
          if (seq.getLength() > UPPER_LIMIT) { // Show warning
            showAddingWarning(state, "Shuffling the selected sequences may take a long time.");
          }
        }

        return true;
      }
    }.allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);
  }

  @Override
  protected String getHelpPropertyID() {
    return "ShuffleSequenceAction";
  }

  @Override
  protected void setupEditor(Editor editor) {}

  @Override
  protected String getNotModifiedMessage(ClcObject object) {
    return "Failed to shuffle sequence";
  }

  @Override
  public String getName() {
    return "Shuffle Sequence";
  }

  @Override
  public String[] getToolTipHtmlParagraphs() {
    return new String[] {"Randomize the characters of a sequence, to create a new sequence"};
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  /**
   * Returned by getClassKey as this action's key.
   */
  public static final String ID = "shuffle_sequence_algoAction";

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public int getPreferredMenuLocation() {
    return 10;
  }

  public static final String PLUGIN_GROUP = "free";

  @Override
  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/shuffle");
  }

}
