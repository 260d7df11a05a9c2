package com.zalvevio.api.clc.workflow.outputdirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A {@code Registry} used to assist in determining which {@code Key}s determine file paths passed to algorithms,
 * that should be placed together in an output directory, according to UI implementations.
 * <p>
 * Implementations of {@code AlgoWithOutputDirectoryRegistrant} must be registered here to take effect.
 */
public class AlgoWithOutputDirectoryRegistry {
    /**
     * A plain list with no synchronization: it keeps registration order and accepts the same
     * registrant twice.
     */
    private static final Collection<AlgoWithOutputDirectoryRegistrant> REGISTRANTS = new ArrayList<AlgoWithOutputDirectoryRegistrant>();

    /**
     * Registers the given {@code Registrant}.
     *
     * @param registrant the registrant to register
     */
    public static void register(AlgoWithOutputDirectoryRegistrant registrant) {
        REGISTRANTS.add(registrant);
    }

    /**
     * De-register a registrant.
     *
     * @param registrant the {@code Registrant} to de-register
     */
    public static void deregister(AlgoWithOutputDirectoryRegistrant registrant) {
        // remove drops only the first equal entry, so a registrant added twice stays registered
        // once.
        REGISTRANTS.remove(registrant);
    }

    /**
     * Retrieves a read-only collection of registered {@code Registrant}s.
     *
     * @return non-{@code null}
     */
    public static Collection<? extends AlgoWithOutputDirectoryRegistrant> getRegistrants() {
        // A read-only view, not a copy: later register or deregister calls show through it.
        return Collections.unmodifiableCollection(REGISTRANTS);
    }
}
