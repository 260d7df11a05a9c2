package com.zalvevio.api.base.util;

/**
 * Class for static tools for working with Named object.
 */

public final class NamedTools {

    private NamedTools() {
        // don't invoke
    }

    /**
     * Static method to extract name from Named object. If the Object in missing name ("") is returned.
     *
     * @param named a Named for returning the name.
     *
     * @return name of Named or "" if missing.
     */

    public static String name (Named named) {

        // A null argument yields "" instead of throwing. Otherwise getName's result is returned as
        // is.
        return named == null ? "" : named.getName();
    }

    /**
     * Converts an Object to a Named.
     *
     * @param o An Object to be wrapped as Named. If the Object is nonnull, the toString function will be used for the
     *          name.
     *
     * @return Named Named with name of the object. If value is null, the name is "".
     */

    public static Named asNamed (Object o) {

        return new Named() {

            @Override
            public String getName () {

                // The object's toString is called on every getName call, so the name follows its
                // current state.
                return o == null ? "" : o.toString();
            }
        };
    }

}
