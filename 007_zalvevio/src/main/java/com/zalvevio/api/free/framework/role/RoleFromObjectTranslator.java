package com.zalvevio.api.free.framework.role;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * RoleFromObjectTranslator finds the role name for an object
 */
public interface RoleFromObjectTranslator {

    /**
     * Maps an object to the name of the role it plays.
     */
    String getRole(ClcObject object);
}
