/*
 * Contract for turning JavaHelp support on with a broker and help set name, or off.
 */
package com.zalvevio.api.free.wizard.dynamic;

import javax.help.HelpBroker;

public interface HelpUserActivatable {

    void enableHelp(HelpBroker broker, String helpSetName);
    
    void disableHelp();
}
