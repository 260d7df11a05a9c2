package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;

/**
 * A sequence cluster settings stateable interface
 *
 */
public interface ClusterSettingsStateable extends IntArrayListener, UserSettingsStateable {
}
