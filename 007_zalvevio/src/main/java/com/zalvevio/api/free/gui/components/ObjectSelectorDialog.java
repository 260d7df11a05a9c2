package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Window;
import java.util.Set;

/**
 * A dialog in which ClcObjects can be selected.
 */
public class ObjectSelectorDialog extends ClcDialog
{
	private static final long serialVersionUID = 6507501953066082027L;
	private MultiSelectPanel chooser;

    /**
     * Constructor.
     *
     * @param owner               Owner window.
     * @param confirmButtonTitle  Confirm button title.
     * @param cancelButtonTitle   Cancel button title.
     * @param manager             WorkbenchManager.
     * @param msr                 Selection restrictor.
     */
    public ObjectSelectorDialog ( final Window owner, final String confirmButtonTitle, final String cancelButtonTitle, final WorkbenchManager manager, final MultiSelectRestrictor msr )
    {
        this ( owner, confirmButtonTitle, cancelButtonTitle, manager, msr, NavigatorUsageContexts.DEFAULT );
    }

    /**
     * Constructor.
     *
     * @param owner               Owner window.
     * @param confirmButtonTitle  Confirm button title.
     * @param cancelButtonTitle   Cancel button title.
     * @param manager             WorkbenchManager.
     * @param msr                 Selection restrictor.
     * @param navigatorUsageContext Navigator usage context.
     */
    public ObjectSelectorDialog ( final Window owner, final String confirmButtonTitle,
                                  final String cancelButtonTitle, final WorkbenchManager manager,
                                  final MultiSelectRestrictor msr,
                                  final NavigatorUsageContext navigatorUsageContext )
    {
        // The last argument is null, and the content component is set later in initDialog.
        super ( owner, confirmButtonTitle, cancelButtonTitle, null );

        initDialog ( manager, msr, navigatorUsageContext );
    }

    /**
     * Initiates the dialog.
     * @param manager Workbench manager,
     * @param msr Selection restrictor.
     * @param navigatorUsageContext Navigator usage context.
     */
    private void initDialog( final WorkbenchManager manager, final MultiSelectRestrictor msr,
                             final NavigatorUsageContext navigatorUsageContext )
    {
        // Navigator states are stored on confirm, and the chooser does not start from the
        // currently open objects.
        MultiSelectSettings settings = MultiSelectSettings.begin( msr, "select" ).navigatorUsageContext( navigatorUsageContext ).storeNavigatorUserStates( true ).loadCurrentObjects( false ).done();
		chooser = new MultiSelectPanel( manager, settings )
        {
			private static final long serialVersionUID = 7745182907792662951L;

			// Lets a dialog subclass supply the role selector through this dialog's
			// createRoleSelector.
			@Override
            protected MultiSelectPanel.RoleSelector createRoleSelector( final MultiSelectPanel.RoleSelectorListener listener )
            {
                return ObjectSelectorDialog.this.createRoleSelector( listener );
            }

            // Every selection change re-checks the selection and enables or disables the confirm
            // button.
            @Override
            protected void selectionChanged()
            {
                super.selectionChanged();
                ObjectSelectorDialog.this.updateDialog( verifySelection() );
            }

            @Override
            protected void roleChanged()
            {
                super.selectionChanged();
                ObjectSelectorDialog.this.updateDialog( verifySelection() );
            }
        };

		// Registered here and deregistered in dispose, so each dialog needs exactly one dispose to
		// balance it.
		chooser.register();
		setComponent(chooser);
        // Sets the confirm button's starting state before the user changes anything.
        updateDialog( chooser.verifySelection() );
    }

    /**
     * Shows a warning with the supplied textual content.
     * @param warning Warning text.
     */
    public final void showWarning( final String warning )
    {
        chooser.showWarning( warning );
    }

    /**
     * Hook for subclasses; returning null here leaves the chooser without a role selector.
     */
    protected MultiSelectPanel.RoleSelector createRoleSelector( final MultiSelectPanel.RoleSelectorListener listener )
    {
        return null;
    }

    /**
     * Updates the dialog.
     * @param confirmEnabled True if the confirm button should be enabled.
     */
    private void updateDialog( final boolean confirmEnabled )
    {
        getConfirmButton().setEnabled( confirmEnabled );
    }

    /**
     * Gets the selected structures in the user interface.
     *
     * @return Array of structures.
     */
    public final PersistenceStructure[] getSelectedStructures()
    {
        return chooser.getSelectedStructures();
    }

    /**
     * Gets the selected objects in the user interface.
     *
     * @return Array of objects.
     */
    public final ClcObject[] getSelectedObjects()
    {
        return chooser.getSelectedObjects();
    }

    /**
     * @return the role (if any) selected by the user
     */
    public final String getSelectedRole()
    {
        return chooser.getSelectedRole();
    }

    /**
     * @return the roles relevant for the selected structures,
     *         or, if no structures have been selected, the roles relevant for all current structures.
     */
    public Set<String> getRolesBasedOnSelection()
    {
        return chooser.getRolesBasedOnSelection();
    }

    /**
     * Method for letting the chooser have an (immediate) initial selection of role.
     */
    public final void setSelectedRole( final String role )
    {
        chooser.setSelectedRole( role );
    }

	/**
	 * Method for letting the chooser have an initial (unless overridden by a selection) selection of roles
	 */
	public final void setSelectedRoleInitially(final String role)
	{
		chooser.setSelectedRoleInitially(role);
	}

    /**
     * Select the objects with the given ids.
     *
     * @param clcObjectIds objects to select
     */
    public final void setSelectedObjects( final String[] clcObjectIds )
    {
        if ( chooser != null ) chooser.setSelectedObjects ( clcObjectIds );
    }

    /**
     * Method which disposes resources occupied by the dialog.
     */
    public void dispose()
    {
        // The chooser is cleaned up and deregistered only after the window itself is disposed.
        super.dispose();

        if ( chooser != null )
        {
            chooser.cleanup();
			chooser.deRegister();
        }
    }

    /**
     * Navigator states are stored only when the user confirms, before the dialog's own confirm
     * handling runs.
     */
    @Override
    protected void confirmPressed() {
        if (chooser != null) {
            chooser.storeNavigatorStates();
        }
        super.confirmPressed();
    }
}
