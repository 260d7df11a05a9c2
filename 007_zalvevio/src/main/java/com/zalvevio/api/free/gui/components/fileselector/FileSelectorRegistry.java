package com.zalvevio.api.free.gui.components.fileselector;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Exposes the explicit providers of {@link SingleSourceFileSelector}s
 * to the implementing classes of this package.
 *
 */
public final class FileSelectorRegistry {

    /** The implementation class, loaded by name */
    private static final String REGISTRY_IMPL = "com.zalvevio.framework.components.fileselector.FileSelectorRegistryImpl";

    private FileSelectorRegistry() {
    }


    /**
     * Registers a provider of {@link SingleSourceFileSelector}s.
     * The {@link FileSelectorProvider} should be specific and give
     * an appropriate implementation given a specific {@link BrowserFilter}.
     */
    public static void registerProvider(FileSelectorProvider provider) {
        try {
            // The one-argument forName loads through this class's own loader, not the plugin class
            // loader used by FileSelectorFactory.
            Class<?> registryImpl = Class.forName(REGISTRY_IMPL);
            Method m = registryImpl.getDeclaredMethod("registerProvider", FileSelectorProvider.class);
            // The receiver is null, so the target must be a static method taking a
            // FileSelectorProvider.
            m.invoke(null, provider);
        } catch (ReflectiveOperationException ex) {
            // Exceptions thrown inside registerProvider also arrive here, wrapped as
            // InvocationTargetException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Can be given as a lambda from filter to a list of selectors.
     */
    @FunctionalInterface
    public interface FileSelectorProvider {
        /**
         *
         * @return A list of implementing instances of {@link SingleSourceFileSelector}
         */
        List<? extends SingleSourceFileSelector> getFileSelectors(BrowserFilter filter);
    }


}
