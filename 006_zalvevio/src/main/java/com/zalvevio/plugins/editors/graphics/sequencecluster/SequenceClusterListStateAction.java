/*
 * A list action whose state can also be stored in the user settings.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

public interface SequenceClusterListStateAction extends SequenceClusterListAction, UserSettingsStateable {
}
