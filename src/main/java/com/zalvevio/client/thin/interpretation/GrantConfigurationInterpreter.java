package com.zalvevio.client.thin.interpretation;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.GrantedGroups;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.KeyType;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.ServerApiPermissionConfiguration;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the permission configuration of the server API. A command is keyed by its id; a module's
 * sub-configuration by the module's name and the sub-configuration's id, joined by '/' (see
 * {@link #getModuleKey}).
 */
public class GrantConfigurationInterpreter {

    private GrantConfigurationInterpreter() {
    }

    /**
     * The groups granted the command, or null when the command is not protected.
     */
    public static GrantedGroups getGrantedGroupsFor(ServerApiPermissionConfiguration conf, ServerCommandIdentifier forCommand) {
        return find(conf, KeyType.COMMAND, forCommand == null ? null : forCommand.id);
    }

    /**
     * The groups granted the sub-configuration of the module, or null when it is not protected.
     */
    public static GrantedGroups getGrantedGroupsFor(ServerApiPermissionConfiguration conf, ServerConfigurationModule forModule,
            String subConfigurationName) {
        return find(conf, KeyType.MODULE, getModuleKey(forModule, subConfigurationName));
    }

    public static String getModuleKey(ServerConfigurationModule module, String subConfigurationName) {
        return module.name() + "/" + subConfigurationName;
    }

    /**
     * The names of the groups that have access: null when nothing is granted (the resource is not
     * protected), else the names that every entry of the configuration for the same resource
     * grants, so that a second entry for a resource can only narrow the access. An empty set
     * grants access to no group.
     */
    public static Set<String> getGrantedGroupNamesIntersectionFor(ServerApiPermissionConfiguration conf, GrantedGroups granted) {
        if (granted == null) {
            return null;
        }
        Set<String> names = new HashSet<String>();
        if (granted.getGroupNames() != null) {
            names.addAll(granted.getGroupNames());
        }
        if (conf != null && conf.getGrantedGroups() != null) {
            for (GrantedGroups entry : conf.getGrantedGroups()) {
                if (entry != granted && sameResource(entry, granted)) {
                    if (entry.getGroupNames() == null) {
                        names.clear();
                    } else {
                        names.retainAll(entry.getGroupNames());
                    }
                }
            }
        }
        return names;
    }

    private static boolean sameResource(GrantedGroups a, GrantedGroups b) {
        return a.getKeyType() == b.getKeyType() && a.getKey() != null && a.getKey().equals(b.getKey());
    }

    private static GrantedGroups find(ServerApiPermissionConfiguration conf, KeyType keyType, String key) {
        if (conf == null || conf.getGrantedGroups() == null || key == null) {
            return null;
        }
        for (GrantedGroups entry : conf.getGrantedGroups()) {
            if (entry.getKeyType() == keyType && key.equals(entry.getKey())) {
                return entry;
            }
        }
        return null;
    }
}
