package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.gui.icon.ClcIcon;

/**
 * Restricts the types of containers/structures allowed in
 * certain dialogs or components. Different restrictors can be
 * passed to different components to tailor to a specific need,
 * or it can be used to filter out more general structures of interest.
 */
public interface TypeRestrictor {

    /**
     * Decides on a structure the user selected. When something prohibited is selected,
     * getRestrictionDescription supplies the message.
     */
    boolean persistenceStructureSelected(PersistenceStructure structure);
    
    /**
     * This is used as an error message if something prohibited is selected.
     * Note that this should indicate which types of objects are allowed, and not the opposite.
     * This description might be used as error messages such as <em>You can only select Sequence
     * Lists, you have selected a Sequence File</em>.
     * 
     * @return such as <em>the same type as already selected</em> or <em>only Sequence lists</em>
     */
    String getRestrictionDescription();

    ClcIcon getIcon();

    /**
     * Decides per container whether it is shown, separately from what may be selected.
     */
    boolean showContainer(PersistenceContainer container);

}
