/*
 * Reads a serialized list of RotamerPotential from a classpath resource once, when the class is
 * initialized, and keeps it as a read-only list. getRotamerPotentials hands that same list to
 * every caller, such as the RotamerAtomDistances table.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;

/**
 * Handles loading of rotamer potentials from a resource.
 */
final class RotamerPotentialLoader {

    private static final List<RotamerPotential> rotamerPotentials = loadRotamerPotentials();
    
    
    static List<RotamerPotential> getRotamerPotentials() {
        return rotamerPotentials;
    }

    private RotamerPotentialLoader() {
    }

    private static List<RotamerPotential> loadRotamerPotentials() {
        // Deserializing each Rotamer runs its readObject, which rebuilds the atom index and colors
        // and checks the angles and backbone order.
        final InputStream s = RotamerPotentialLoader.class.getResourceAsStream("/Data/rotamerPotentials.ser");
        try {
            ObjectInputStream ois = new ObjectInputStream(s);

            @SuppressWarnings("unchecked")
            final List<RotamerPotential> l = (List<RotamerPotential>) ois.readObject();
            ois.close();
            // The wrapper blocks changes to the list, but its elements can still be changed.
            return Collections.unmodifiableList(l);

        } catch (ClassNotFoundException | IOException e) {
            // Thrown during static initialization, so any read failure makes the whole class
            // unusable.
            throw new IllegalStateException(e);
        }
    }


}
