/*
 * Loads the full list of rotamer potentials once, when the class is initialised, by
 * Java-deserializing a classpath resource. It then exposes the same read-only list to every
 * caller, such as MutationUtils when it picks the most probable rotamer. A ClassNotFoundException
 * or IOException while reading is rethrown as IllegalStateException, so the failure surfaces
 * during class initialisation.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

/**
 * Internal class containing a database of rotamers.
 *
 */
final class RotamerLibrary {
    private static final List<RotamerPotential> ROTAMER_POTENTIALS = createRotamerPotentials();

    static List<RotamerPotential> getRotamerPotentials() {
        return ROTAMER_POTENTIALS;
    }

    private RotamerLibrary() {
        //hide constructor.
    }

    @SuppressWarnings("unchecked")
    private static List<RotamerPotential> createRotamerPotentials() {
        final InputStream resourceStream = RotamerLibrary.class.getResourceAsStream("/Data/rotamerPotentials.ser");
        try {
            final ObjectInputStream ois;
            ois = new ObjectInputStream(resourceStream);
            final List<RotamerPotential> potentials = (List<RotamerPotential>) ois.readObject();
            ois.close();
            // Wrapping in an unmodifiable view stops callers from adding or removing potentials
            // from the shared list.
            return Collections.unmodifiableList(potentials);
        } catch (ClassNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
