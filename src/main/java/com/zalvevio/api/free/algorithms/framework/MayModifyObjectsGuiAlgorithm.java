package com.zalvevio.api.free.algorithms.framework;

/**
 * A {@link GuiAlgorithm} that may change its input objects in several ways; the user chooses in the
 * wizard which of the changes are made, one flag per change.
 */
public interface MayModifyObjectsGuiAlgorithm extends GuiAlgorithm, ModifyObjectsAlgorithm {

    /**
     * @return one text per change, shown beside its check box
     */
    String[] getModificationDescriptions();

    /**
     * @return one tool tip per change
     */
    String[] getModificationDescriptionsToolTipText();

    boolean[] getWillModifyObjects();

    void setWillModifyObjects(boolean[] willModifyObjects);

    void setWillModifyObjectsToDefault();

    /**
     * @return true if the input objects are changed whatever the flags say
     */
    boolean getWillModifyObjectsAnyway();
}
