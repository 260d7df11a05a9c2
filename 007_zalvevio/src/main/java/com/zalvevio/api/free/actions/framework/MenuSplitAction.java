/*
 * An action with fixed name and class key whose execute does nothing, so only the location given
 * at construction sets where it sorts among other actions.
 */
package com.zalvevio.api.free.actions.framework;

import java.awt.event.ActionEvent;

public final class MenuSplitAction extends DefaultClcAction {

    private static final long serialVersionUID = 5666737021236994200L;

    private int preferredLocation;
    
    public MenuSplitAction(int preferredLocation) {
        super();
        this.preferredLocation = preferredLocation;
    }
    
    @Override
    public String getName() {
        return "menusplit";
    }
    
    @Override
    public double getVersion() {
        return 1;
    }
    
    @Override
    public String getClassKey() {
        return "void";
    }
    
    @Override
    public int getPreferredMenuLocation() {
        // This overrides the inherited menuLoc, so setPreferredMenuLocation and setMenuLoc do not
        // move this action.
        return preferredLocation;
    }
    
    @Override
    protected void execute(ActionEvent e) throws Exception{}
}
