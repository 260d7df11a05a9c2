/*
 * One wizard step, which carries a title, Swing detail and advanced-detail components,
 * serializable parameter values, and enter and exit hooks, and also inherits user-settings state
 * handling.
 */
package com.zalvevio.api.free.wizard.stat;

import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

import java.io.Serializable;

import javax.swing.JComponent;

public interface WizardStep
    extends UserSettingsStateable
{

    /**
     * Returns the same Serializable type that setParameterValues accepts.
     */
    Serializable getParameterValues();
    
    void setParameterValues(Serializable xml_parameters);

    JComponent getDetailsComponent();
    
    JComponent getAdvancedDetailsComponent();
    
    String getTitle();
    
    void stepExit();
    void stepEntered();
    
}
