package com.zalvevio.api.free.algorithms.framework;

/**
 * A {@link GuiAlgorithm} that may create several kinds of objects; the user chooses in the wizard
 * which of them are created, one flag per kind.
 */
public interface MayCreateObjectsGuiAlgorithm extends GuiAlgorithm, CreateObjectsAlgorithm {

    /**
     * @return one text per kind of object, shown beside its check box
     */
    String[] getCreationDescriptions();

    /**
     * @return one tool tip per kind of object
     */
    String[] getCreationDescriptionsToolTipText();

    boolean[] getWillCreateObjects();

    void setWillCreateObjects(boolean[] willCreateObjects);

    void setWillCreateObjectsToDefault();
}
