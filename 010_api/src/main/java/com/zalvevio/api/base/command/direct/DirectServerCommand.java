/*
 * Marker type for plugins that expose direct server commands.
 */
package com.zalvevio.api.base.command.direct;

import com.zalvevio.api.base.framework.ClcPlugin;

public interface DirectServerCommand extends ClcPlugin {
}
