package com.zalvevio.api.structure.base.depiction2d;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.utils.KabschAlignment;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * The Depiction2DTools class contains various tools for modifying Depiction2D object, i.e. aligning them.
 */
public class Depiction2DTools
{
    /**
     * Utility class, private constructor
     */
    private Depiction2DTools()
    {
    }


    /**
     * Given oldDepiction, transform newDepiction,
     * so that it fits the oldDepiction as closely as possible.
     * Atoms are matched by their atom names; names that are not unique
     * in either depiction are ignored.
     *
     * @param oldDepiction the reference depiction
     * @param newDepiction the depiction whose coordinates and rings are transformed
     */
    public static void alignDepictions(final Depiction2D oldDepiction, final Depiction2D newDepiction)
    {
        if (oldDepiction == null || newDepiction == null)
            return;

        // Construct list of atom pairs i to include in alignment:

        List<Atom> oldAtoms = oldDepiction.getAtoms();

        float[] oldXs = oldDepiction.getXValues();
        float[] oldYs = oldDepiction.getYValues();

        // Each name maps to its (x, y) in the old depiction. A repeated name is mapped to null and
        // stays null on any later repeat, so a duplicate name drops out of the alignment. The
        // coordinate arrays must be indexed like the atom list.
        Map<String, float[]> oldMap = new HashMap<String, float[]>();
        for (int i = 0; i < oldAtoms.size(); i++)
        {
            Atom atom = oldAtoms.get(i);
            if (oldMap.containsKey(atom.getAtomName()))
                oldMap.put(atom.getAtomName(), null); // name is not unique, put null
            else
                oldMap.put(atom.getAtomName(), new float[]{oldXs[i], oldYs[i]});

        }


        List<Atom> newAtoms = newDepiction.getAtoms();
        float[] newXs = newDepiction.getXValues();
        float[] newYs = newDepiction.getYValues();
        Map<String, float[]> newMap = new HashMap<String, float[]>();
        for (int i = 0; i < newAtoms.size(); i++)
        {
            Atom atom = newAtoms.get(i);
            if (newMap.containsKey(atom.getAtomName()))
                newMap.put(atom.getAtomName(), null); // name is not unique, put null
            else
                newMap.put(atom.getAtomName(), new float[]{newXs[i], newYs[i]});
        }

        // Each entry is {oldX, oldY, newX, newY} for a name that occurs exactly once in both
        // depictions.
        List<float[]> entries = new ArrayList<float[]>();
        for (Iterator<Map.Entry<String, float[]>> it = newMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, float[]> e = it.next();
            String newKey = e.getKey();
            float[] newValues = e.getValue();

            if (oldMap.containsKey(newKey))
            {
                float[] oldValues = oldMap.get(newKey);

                if (oldValues != null && newValues != null)
                    entries.add(new float[]{oldValues[0], oldValues[1], newValues[0], newValues[1]});
            }
        }


        // At least 4 matched atoms are needed. With 3 or fewer, nothing is changed and only a
        // warning is logged.
        if (entries.size() > 3)
        {
            double[][] oldPositions = new double[entries.size()][2];
            double[][] newPositions = new double[entries.size()][2];

            // Use the centers as origin
            double[] means = new double[]{0, 0, 0, 0};
            for (int i = 0; i < entries.size(); i++)
            {
                oldPositions[i][0] = entries.get(i)[0];
                oldPositions[i][1] = entries.get(i)[1];
                newPositions[i][0] = entries.get(i)[2];
                newPositions[i][1] = entries.get(i)[3];

                means[0] += entries.get(i)[0];
                means[1] += entries.get(i)[1];
                means[2] += entries.get(i)[2];
                means[3] += entries.get(i)[3];
            }

            // means[0..1] is the old matched centroid and means[2..3] the new one. For example,
            // new x values 0, 2, 4, 6 give means[2] = 3.
            for (int i = 0; i < 4; i++)
                means[i] /= entries.size();

            for (int i = 0; i < entries.size(); i++)
            {
                oldPositions[i][0] -= means[0];
                oldPositions[i][1] -= means[1];
                newPositions[i][0] -= means[2];
                newPositions[i][1] -= means[3];
            }

            RealMatrix transform = KabschAlignment.alignPositions(oldPositions, newPositions);
            transform = transform.transpose();

            // Check that the transform is close to a pure rotation (|determinant| near 1)
            double determinant = transform.getEntry(0, 0) * transform.getEntry(1, 1) -
                                 transform.getEntry(0, 1) * transform.getEntry(1, 0);

            // Any |determinant| from 0.9 to 1.1 passes, so reflections near -1 are accepted too. A
            // value such as 0.8 leaves the new depiction untouched.
            if (Math.abs(Math.abs(determinant) - 1.0) > 0.1)
            {
                Logger.warn("Could not align depiction - determinant not close to 1.0");
                return;
            }

            float[] rings = newDepiction.getRings();
            // Rings are read as triples, and only the first two values of each triple are rotated;
            // the third is kept. The length is expected to be a multiple of 3.
            for (int i = 0; i < rings.length; i += 3)
            {
                double[] in = new double[]{rings[i] - means[2], rings[i + 1] - means[3]};
                double[] out = transform.operate(in);
                rings[i] = (float)(out[0] + means[2]);
                rings[i + 1] = (float)(out[1] + means[3]);
            }

            // Now transform all atoms
            for (int i = 0; i < newXs.length; i++)
            {
                // Every atom is moved, not only the matched ones. Each is rotated about the new
                // centroid and shifted back by that same centroid, so the new depiction keeps its
                // position and only its orientation follows the old one. Results overwrite newXs
                // and newYs in place.
                double[] in = new double[]{newXs[i] - means[2], newYs[i] - means[3]};
                double[] out = transform.operate(in);
                newXs[i] = (float)(out[0] + means[2]);
                newYs[i] = (float)(out[1] + means[3]);
            }
        }
        else
            Logger.warn("Could not align depiction - too few matched atoms.");
    }
}
