/*
 * A process-wide list of headless plot export providers, kept in one static ArrayList. register
 * appends to it, unregister removes the first equal entry, and the getter hands out the live list
 * itself.
 */
package com.zalvevio.api.clc.exportplugins.pdf;

import java.util.ArrayList;
import java.util.Collection;

public class HeadlessPlotExportProviderRegistry {
    /**
     * Duplicates are allowed: registering the same provider twice adds it twice, and one
     * unregister call then removes only one of the copies.
     */
    private static final Collection<HeadlessPlotExportProvider> PLOT_EXPORT_PROVIDERS = new ArrayList<>();

    public static void register(HeadlessPlotExportProvider provider){
        PLOT_EXPORT_PROVIDERS.add(provider);
    }

    public static void unregister(HeadlessPlotExportProvider provider){
        PLOT_EXPORT_PROVIDERS.remove(provider);
    }

    /**
     * Returns the backing list, not a copy, so later register or unregister calls show up through
     * any reference already handed out.
     */
    public static Collection<HeadlessPlotExportProvider> getPlotExportProviders(){
        return PLOT_EXPORT_PROVIDERS;
    }
}
