package com.zalvevio.api.free.framework.workspace;

import com.zalvevio.api.free.framework.navigation.Navigator;

/**
 * Told when another navigator of a {@link Workspace} becomes the current one.
 */
public interface WorkspaceListener {

    public void currentNavigatorChanged(Navigator newNavigator);
}
