/*
 * Registers a menu action that joins two or more sequences into one new sequence through the join
 * algorithm. Its restrictor accepts Sequence and SequenceList objects of a single type. It refuses
 * a candidate that would raise the selection above 1000 sequences or the total length above
 * Integer.MAX_VALUE. It accepts a final selection only if it holds at least two sequences.
 * setUserState stores whatever Serializable it is given, and getUserState hands it back unchanged.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithms.framework.AlgorithmAction;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.AlgorithmFactory;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.NumberFormat;

import javax.swing.Action;
import javax.swing.JComponent;

public class JoinSequencesAction extends AlgorithmAction {

  private static final long serialVersionUID = -5961025376398067782L;

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    // Assigns the inherited manager field again after super.init; createAlgorithm reads this
    // field.
    this.manager = manager;
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_J);
    ActionGroup g = manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY);
    if (g != null) {
      g.addAction(this);
    }
  }

  @Override
  public boolean appliesTo(Class<?>[] typeList) {
    return true;
  }

  @Override
  public String getName() {
    return "Join Sequences";
  }

  @Override
  public String getToolTip() {
    return "Join multiple sequences into one new sequence";
  }

  @Override
  protected MultiSelectRestrictor createRestrictor(final AlgorithmState state) {
    MultiSelectClassRestrictor multiSelectClassRestrictor = new MultiSelectClassRestrictor(
        new Class[] { Sequence.class, SequenceList.class }, "Select sequences of same type") {
      @Override
      public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        // The base class and type check runs before the count and length limits.
        if (!super.canAddObject(currentSelectedObjects, candidateObject)) {
          return false;
        }
        // The candidate and the current selection are counted together in one array. With 999
        // sequences selected, adding a list of 5 gives 1004, which is refused.
        long sequenceCount =
            SequenceTools.getSequenceCount(SequenceType.ALL, new Object[] { candidateObject, currentSelectedObjects });
        final int maxSequenceCount = 1000;
        // The comparison is strict, so a total of exactly 1000 sequences is accepted.
        if (maxSequenceCount < sequenceCount) {
          showAddingWarning(state, "The total number of sequence is too large: " + sequenceCount);
          return false;
        }
        // The total is held in a long, so a sum past the int range can still be detected. For
        // example, two sequences of 1,500,000,000 each sum to 3,000,000,000, which exceeds
        // 2,147,483,647 and is refused.
        long totalLength =
            SequenceTools.getSequenceLength(SequenceType.ALL, new Object[] { candidateObject, currentSelectedObjects });
        final int maxSequenceLength = Integer.MAX_VALUE;
        if (maxSequenceLength < totalLength) {
          // The length is formatted with the default locale's digit grouping, so the warning shows
          // a readable number.
          showAddingWarning(state, "The total length of the sequences is too large: "
              + NumberFormat.getIntegerInstance().format(totalLength));
          return false;
        }
        return true;
      }

      @Override
      public boolean verifySelection(ClcObject[] objs) {
        return 2 <= SequenceTools.getSequenceCount(SequenceType.ALL, (Object[]) objs);
      }
    };
    return multiSelectClassRestrictor.allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public int getPreferredMenuLocation() {
    return 30;
  }

  public static final String ID = "free.JoinSequencesAction";

  public static final String PLUGIN_GROUP = "free";

  @Override
  public boolean isInToolBar() {
    return false;
  }

  @Override
  public boolean isInMenu() {
    return true;
  }

  @Override
  public JComponent getToolbarComponent() {
    return null;
  }

  @Override
  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/joinsequences");
  }

  /**
   * Held only for getUserState and setUserState; this class never reads its contents.
   */
  private Serializable wizardState;

  @Override
  public Serializable getUserState() {
    return wizardState;
  }

  @Override
  public void setUserState(Serializable state) {
    wizardState = state;
  }

  @Override
  protected GuiAlgorithm createAlgorithm() {
    return AlgorithmFactory.getInstance().getFreeAlgorithmFactory().createJoinSequencesAlgorithm(manager);
  }

  @Override
  protected String getHelpPropertyID() {
    return "JoinSequencesAction";
  }

  @Override
  protected void setupEditor(Editor editor) {}

  @Override
  protected String getNotModifiedMessage(ClcObject object) {
    return null;
  }

}
