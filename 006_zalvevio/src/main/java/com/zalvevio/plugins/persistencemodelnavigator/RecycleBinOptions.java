/*
 * Decides, per persistence model id, whether a RecycleBins folder is shown, combining a per-model
 * display choice with a cached admin-permission check. All state is static, so every caller shares
 * the two maps and the one permission flag. setShowRecycleBins records a choice and then notifies
 * the navigator, and clearCaches empties both maps.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.model.PersistenceModel;

import java.util.HashMap;
import java.util.Map;

public class RecycleBinOptions {
    /**
     * Display choices keyed by model id; an id with no entry counts as not shown.
     */
    private static Map<String, Boolean> pmId2showRecycleBins = new HashMap<String, Boolean>();
    /**
     * Cached outcome of the admin check per model id: true means it passed, false means it failed,
     * and no entry means it has not been run yet.
     */
    private static Map<String, Boolean> pmId2checkAdminPermission = new HashMap<String, Boolean>();
    /**
     * One flag shared by all models; when a model has no authenticator, showRecycleBins reads
     * whatever value an earlier call left here.
     */
    private static boolean hasAdminPermission;
    static {
        hasAdminPermission = false;
    }
    
    /**
     * Returns the flag whether the RecycleBins folder should be shown for the given {@link PersistenceModel}.
     * 
     * @param pm
     *            the {@link PersistenceModel}
     * @return the flag whether the RecycleBins folder should be shown for the given {@link PersistenceModel}
     */
    public static boolean showRecycleBins(PersistenceModel pm) {
        if (pm == null) {
            return false;
        }
        if (pm.getAuthenticator() != null) {
            Boolean checkAp = pmId2checkAdminPermission.get(pm.getId());
            if (checkAp != null && checkAp) {
                hasAdminPermission = true;
            }
            else if (checkAp != null && !checkAp) {
                // a failed permission check is cached, so it is not repeated
                return false;
            }
            else {
                // Any exception from the check counts as a refusal, and both outcomes are cached,
                // so the authenticator is asked at most once per id until the map is cleared or
                // replaced.
                try {
                    pm.getAuthenticator().checkAdminPermission();
                    hasAdminPermission = true;
                    pmId2checkAdminPermission.put(pm.getId(), Boolean.valueOf(hasAdminPermission));
                }
                catch (Exception e) {
                    hasAdminPermission = false;
                    pmId2checkAdminPermission.put(pm.getId(), Boolean.valueOf(hasAdminPermission));
                    return false;
                }
            }
        }

        // Both conditions are needed: for example, a passed check with no display entry for the id
        // still gives false.
        if (hasAdminPermission) {
            Boolean shouldShow = pmId2showRecycleBins.get(pm.getId());
            if (shouldShow != null && shouldShow) {
                return true;
            }
        }
        return false;
    }
    
    public static Map<String, Boolean> getPmId2checkAdminPermission() {
        return pmId2checkAdminPermission;
    }

    public static void setPmId2checkAdminPermission(Map<String, Boolean> pmId2checkAdminPermission) {
        // Replaces the shared map outright, so later checks read and write the given map.
        RecycleBinOptions.pmId2checkAdminPermission = pmId2checkAdminPermission;
    }

    public static void putIntoPmId2checkAdminPermission(String key, Boolean value) {
        pmId2checkAdminPermission.put(key, value);
    }

    public static void setShowRecycleBins(String pmId, boolean showRecycleBins, PersistenceModelNavigator navigator) {
        pmId2showRecycleBins.put(pmId, showRecycleBins);
        // The value is stored before the notification so that the navigator reads the new choice.
        navigator.showRecycleBinsChanged(pmId);
    }

    /**
     * Only the maps are emptied; the shared permission flag keeps its last value.
     */
    public static void clearCaches() {
        pmId2showRecycleBins.clear();
        pmId2checkAdminPermission.clear();
    }
}
