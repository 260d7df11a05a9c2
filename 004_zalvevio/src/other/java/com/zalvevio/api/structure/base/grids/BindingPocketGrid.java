package com.zalvevio.api.structure.base.grids;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.math.Vector3i;
import com.zalvevio.api.structure.base.utils.RandomUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid for probing and representing binding pockets on solvent accessible surfaces.
 * We cache the initial probing, so that the same object can be used with multiple ligands.
 */
public class BindingPocketGrid extends AbstractLayeredGrid {

    /**
     * Should we output information for debugging?
     */
    private static final boolean DEBUG_GRID = false;

    //---------------- Fields ----------------------
    /**
     * Should we cut out a "spherical" grid, where there can't be any points outside of a radius of the grid
     * Only applicable for subgrids corresponding to the "padding" region, i.e., grids being used to find where a ligand can fit around
     * a receptor.
     */
    private boolean sphericalGrid;
    /**
     * When we do binding pocket probing, we can store the bounding pocket point indices.
     */
    private BindingPocket bindingPocket;
    /**
     * Flags for the grid cells that lie inside a binding pocket.
     */
    private boolean[] occluded;
    /**
     * Information which we can use for initial placement of ligand.
     */
    private List<Vector3> positions;
    /**
     * Activity object to use for setting progress etc.
     */
    private Activity activity;


    //---------------- Constructor ----------------------
    /**
     * Creates a new grid for binding pocket volume.
     * @param box The box to use, i.e., the position is where the box should start from
     * and the volume the length in all dimensions
     * @param resolution Spacial resolution of grid (resolution, in Angstroms).
     * @param spherical should grid be cut as sphere
     * @param activity track progress with this activity
     */
    public BindingPocketGrid(BoundingBox box, double resolution, List<Atom> atoms, double probeRadius, boolean spherical, Activity activity) {
        // The box is snapped to the resolution so cell boundaries line up with it; the grid has a
        // single layer.
        super(box.quantize(resolution), resolution, 1, probeRadius);
        this.activity = activity;
        sphericalGrid = spherical;
        initialize(atoms);
    }

    /**
     * Create a grid finding the region around the protein, as well as initialize the
     * probe grid of the protein surface. Uses the default resolution and probe radius.
     * @param box The box to use, i.e., the position is where the box should start from, and the volume the length in all dimensions.
     * @param spherical should grid be cut as sphere
     * @param atoms atoms
     */
    public BindingPocketGrid(BoundingBox box, List<Atom> atoms, boolean spherical, Activity activity) {
        // Defaults are 0.8 Å cells and a 1.2 Å probe.
        this(box, 0.8, atoms, 1.2, spherical, activity);
    }

    /**
     * Construct filled from existing binding pocket container. This is what you have to start with if you want
     * to use the grid for e.g., initial placement of ligand in active site.
     * @param existingPockets pockets, must be connected to a grid
     */
    public BindingPocketGrid(BindingPocketContainer existingPockets) {
        // This constructor does not call initialize, so only the occluded flags and positions come
        // from the container.
        super(existingPockets.getGrid().getBoundingBox(), existingPockets.getGrid().getCellSize(), 1);

        //Fill from binding pockets
        occluded = new boolean[getLayerSize()];
        positions = new ArrayList<>();
        for (BindingPocket pocket : existingPockets.getBindingPockets()) {
            // Disabled pockets add neither positions nor occluded flags.
            if (!pocket.isEnabled()) {
                continue;
            }
            for (Integer i : pocket.getIndices()) {
                Vector3 p = positionOfIndex(i);
                positions.add(p);
                occluded[i] = true;
            }
        }

    }
    //-------------------- Public methods ------------------------------

    /**
     * Utility method for finding binding pockets around a position
     * @param atoms atoms to probe around (e.g., of an entire protein)
     * @param pos position to probe around
     * @param diameter diameter of sphere to cut around
     * @param act activity to track progress
     * @param finishProgress true if the progress should be set to complete when done
     * @return container with binding pockets positioned relative to origin
     * @throws AlgoException if memory is not sufficient
     */
    public static BindingPocketContainer findBindingPockets(List<Atom> atoms, Vector3 pos, double diameter, Activity act, boolean finishProgress) throws AlgoException, InterruptedException {
        try {
            act.setProgress(0.01);
            BindingPocketGrid grid = new BindingPocketGrid(BoundingBox.create(pos, diameter), atoms, true, act);
            // Construction returns early when stopped, so stop here before probing a partial grid.
            act.checkStop();
            // find all cavities and add them to a binding pocket container
            BindingPocketContainer pockets = new BindingPocketContainer(grid.getBoundingBox(), grid.getCellSize(), grid.findBindingPockets(act));
            return pockets;
        } catch (OutOfMemoryError | NegativeArraySizeException error) {
            throw new AlgoException("Not enough memory to probe for binding pockets.", error);
        } finally {
            // Runs on failure as well, so progress can read complete after an exception.
            if (finishProgress) {
                act.setProgress(1.0);
            }
        }
    }

    //-------------------- Public methods ------------------------------
    @Override public String toString() {
        return "BindingPocketGrid: " + super.toString();
    }

    /**
     * Get a random binding pocket position
     * @param rand random
     * @return position in a randomly chosen binding pocket
     */
    public Vector3 getRandomBindingPocketPosition(final RandomUtils rand) {
        // Each stored position is one cell, so pockets with more cells are picked proportionally
        // more often.
        int index = rand.getRandomGenerator().nextInt(positions.size());
        return positions.get(index);
    }

    /**
     * Can we place an atom inside a binding pocket?
     * @param atom  the other atom
     * @return       true if atom would overlap with a binding pocket volume
     */
    public boolean isAtomInBindingPocket(Atom atom) {
        // Checked first so positions outside the box never index the flag array.
        if (!boundingBox.contains(atom.getPosition())) {
            return false;
        }
        return occluded[positionToCellIndex(atom.getPosition())];
    }

    /**
     * Initialize and transform grid.
     * @param atoms atoms to initialize the grid from
     */
    public void initialize(List<Atom> atoms) {
        // Create Grid
        values = new double[getLayerSize()];
        occluded = new boolean[getLayerSize()];

        //FILL GRID WITH LARGE RADII
        for (int xi = 0; xi < dimensions.getX(); xi++) {
            for (int yi = 0; yi < dimensions.getY(); yi++) {
                for (int zi = 0; zi < dimensions.getZ(); zi++) {
                    int index = cellToIndex(xi, yi, zi);
                    // This sentinel marks cells no atom reaches; checkPoint rejects any value
                    // above 100 in magnitude, so such cells never join a pocket.
                    values[index] = 10000;
                }
            }
        }

        // Counting each atom as half a unit makes this phase report 0 to 0.5; pocket finding
        // reports 0.5 to 1.0.
        double totalNbAtoms = 2.0 * atoms.size();
        double nbAtomsDone = 0;

        // Assign atom coordinates to grid
        for (Atom atom : atoms) {

            if (activity != null) {
                activity.setProgress((nbAtomsDone++) / totalNbAtoms);
                if (activity.shouldStop()) {
                    // Atoms after this point are left unassigned.
                    return;
                }
            }

            //TODO: Only consider atoms actually inside search sphere (bounding box may include gridpoints outside sphere)
            Vector3 position = atom.getPosition();

            // Atom radius plus probe plus a 0.2 Å margin, e.g. 1.7 + 1.2 + 0.2 = 3.1 Å.
            double surfaceRadius = getAtomicRadius(atom.getElement()) + probeRadius + 0.2;
            // Only cells in the cube of half-width surfaceRadius around the atom, clipped to the
            // grid, are scanned.
            Vector3i minCorner = positionToCellClamped(position.subtractBy(new Vector3(surfaceRadius, surfaceRadius, surfaceRadius)), false);
            Vector3i maxCorner = positionToCellClamped(position.addBy(new Vector3(surfaceRadius, surfaceRadius, surfaceRadius)), true);

            for (int xi = minCorner.getX(); xi <= maxCorner.getX(); ++xi) {
                for (int yi = minCorner.getY(); yi <= maxCorner.getY(); ++yi) {
                    for (int zi = minCorner.getZ(); zi <= maxCorner.getZ(); ++zi) {
                        Vector3 pos = getPositionOfIndex(xi, yi, zi);

                        int index = cellToIndex(xi, yi, zi);
                        double value = values[index];

                        // Signed distance to this atom's expanded sphere: negative inside,
                        // positive outside.
                        double distance = position.subtractBy(pos).length() - surfaceRadius;
                        // Keeping the minimum over all atoms leaves each cell holding its distance
                        // to the nearest expanded surface.
                        if (distance < value) {
                            values[index] = distance;
                        }
                    }
                }
            }
        }
    }

    //-------------------- Private methods ----------------------------

    /** Get Radius for given type of atom. Van der Waals radius for elements with atom number
     * below 20 and for Se, Br and I, covalent radius for all else */
    private double getAtomicRadius(Element element) {
        // Atomic numbers 34, 35 and 53 are Se, Br and I.
        if (element.getAtomNumber() < 20 || element.getAtomNumber() == 34 || element.getAtomNumber() == 35 || element.getAtomNumber() == 53) {
            return element.getVdwRadius();
        } else {
            return element.getCovalentRadius();
        }
    }


    /**
     * Find binding pockets on grid surface
     * @return list of pockets found
     */
    public List<BindingPocket> findBindingPockets(Activity activity) throws InterruptedException {
        // Defaults: volume above 10 Å³, no upper limit, more than 12 of the 16 directions
        // enclosed.
        return findBindingPockets(10, Integer.MAX_VALUE, 12, activity);
    }

    /**
     * Find binding pockets on grid surface
     * @param minVolume volume of smallest pocket to accept
     * @param maxVolume volume of largest pocket to accept
     * @param minOpenDirections minimum number of free directions for a grid point to be considered free
     * @return list of pockets found
     */
    public List<BindingPocket> findBindingPockets(int minVolume, int maxVolume, int minOpenDirections, Activity activity) throws InterruptedException {
        List<BindingPocket> result = new ArrayList<>();
        // The directions list must hold at least this many entries.
        int points = 16;

        // First loop over all space to see which points are occluded
        // performance could perhaps be improved if we use the non-quantized position to find points inside grid
        int nbOfGridpoints = this.dimensions.getX() * this.dimensions.getY() * this.dimensions.getZ();
        int nbGP = 0;
        // report progress roughly every percent, at least every grid point for small grids
        int sParts = Math.max(1, (int) (this.dimensions.getX() * this.dimensions.getY() * this.dimensions.getZ() / 100.0));
        List<Vector3> directions = GeometryUtils.getUniformDirections(4);
        for (int x = 0; x < dimensions.getX(); ++x) {
            for (int y = 0; y < dimensions.getY(); ++y) {
                for (int z = 0; z < dimensions.getZ(); ++z) {
                    int nbOpen = 0;
                    int index = cellToIndex(x, y, z);
                    nbGP++;
                    if (activity != null && nbGP % sParts == 0 && z > 0) {
                        activity.checkStop();
                        // With 1000 cells, cell 500 reports 0.5 + 500/2000 = 0.75.
                        activity.setProgress((double) 0.5 + ((double) nbGP / (2 * (double) nbOfGridpoints)));
                    }
                    // Cells at or below zero lie inside some atom's expanded sphere and are never
                    // marked.
                    if (values[index] > 0) {
                        // stop early once the remaining directions can no longer reach the threshold
                        for (int dir = 0; dir < points && points - dir + nbOpen >= minOpenDirections; ++dir) {
                            // nbOpen counts directions in which both rays hit a cell with a
                            // negative value.
                            if (checkGridPoint(x, y, z, directions.get(dir))) {
                                nbOpen++;
                            }
                        }
                        //make sure that we are actually inside a pocket.
                        if (nbOpen > minOpenDirections) {
                            occluded[index] = true;
                        }
                    } else {
                        occluded[index] = false;
                    }
                }
            }
        }

        //Then probe for binding pockets
        for (int x = 0; x < dimensions.getX(); ++x) {
            for (int y = 0; y < dimensions.getY(); ++y) {
                for (int z = 0; z < dimensions.getZ(); ++z) {
                    // Tracing marks every cell it visits, so each cell ends up in at most one
                    // pocket; seeds on visited cells give empty pockets.
                    bindingPocket = new BindingPocket();
                    traceBoundingPocket(x, y, z);
                    //we don't want any pockets with one point, firstly because they're not of much use
                    //secondly because pocket finding might go awry
                    if (bindingPocket.getIndicesCount() > 1) {
                        // With 0.8 Å cells each cell is 0.512 Å³, so a volume above 10 needs at
                        // least 20 cells.
                        double volume = cellSize * cellSize * cellSize * bindingPocket.getIndicesCount();
                        if (volume > minVolume && volume < maxVolume) {
                            bindingPocket.setVolume(volume);
                            bindingPocket.setSurface(0);
                            // The center was accumulated as a sum of cell positions during
                            // tracing; dividing gives the mean.
                            bindingPocket.setCenter(bindingPocket.getCenter().divideBy(bindingPocket.getIndicesCount()));
                            bindingPocket.setName("Binding pocket (" + String.format("%.2f", volume) + " \u212b\u00b3)");
                            result.add(bindingPocket);
                        }
                    }
                }
            }
        }
        // Ordered by BindingPocket's natural ordering.
        Collections.sort(result);
        return result;
    }

    // Collect indices in bounding pocket
    private void traceBoundingPocket(int x, int y, int z) {
        Vector3i position = new Vector3i(x, y, z);
        List<Vector3i> currentPositionList = new ArrayList<>();
        currentPositionList.add(position);
        while (currentPositionList.size() > 0) {
            List<Vector3i> candidatePositionList = new ArrayList<>();
            for (int idx = 0; idx < currentPositionList.size(); ++idx) {
                Vector3i currentPosition = currentPositionList.get(idx);
                boolean isPointOKAndAdded = checkPoint(currentPosition);
                // if PointOK is true, the point was added and we should check its neighbours
                if (isPointOKAndAdded) {
                    candidatePositionList.add(new Vector3i(currentPosition.getX() - 1, currentPosition.getY(), currentPosition.getZ()));
                    candidatePositionList.add(new Vector3i(currentPosition.getX() + 1, currentPosition.getY(), currentPosition.getZ()));
                    candidatePositionList.add(new Vector3i(currentPosition.getX(), currentPosition.getY() - 1, currentPosition.getZ()));
                    candidatePositionList.add(new Vector3i(currentPosition.getX(), currentPosition.getY() + 1, currentPosition.getZ()));
                    candidatePositionList.add(new Vector3i(currentPosition.getX(), currentPosition.getY(), currentPosition.getZ() + 1));
                    candidatePositionList.add(new Vector3i(currentPosition.getX(), currentPosition.getY(), currentPosition.getZ() - 1));
                }
            }
            currentPositionList = candidatePositionList;
        }
    }


    /**
     * bool PointCheck checks if a point is inside the grid and if a point can be added to the bounding pocket
     * adding is included in the function, as then it can be recursive
     * add a Point and return true, if the point is occluded
     * do nothing and return false, if the point is either outside the grid or already visited, i.e. its value has a large magnitude
     * also return false and set the value to a high value in case the point would be outside the enclosing sphere
     */
    private boolean checkPoint(Vector3i position) {
        // Indices are 0..dimension-1; neighbours step by one, so equality is the only upper
        // overflow.
        if (position.getX() < 0 || position.getY() < 0 || position.getZ() < 0 || position.getX() == dimensions.getX() || position.getY() == dimensions.getY() || position.getZ() == dimensions.getZ()) {
            return false;
        }

        int index = cellToIndex(position);

        // if point is at maximum depth, return that it shouldn't be added and make option for checking again

        if (Math.abs(values[index]) > 100) {
            return false;
        }

        // if point is outside of spherical volume we don't wont to check it in the futur
        if (sphericalGrid && !boundingBox.insideEllipsoid(getPositionOfIndex(position.getX(), position.getY(), position.getZ()))) {
            // Marked so later seeds and neighbours skip it at once.
            values[index] = 1000;
            return false;
        }

        if (occluded[index]) {
            // Tracing overwrites the distance values. On any later probing pass, pocket cells read
            // as negative, i.e. inside.
            values[index] = -1000;
            Vector3 position3 = getPositionOfIndex(position.getX(), position.getY(), position.getZ());
            bindingPocket.addIndex(index);
            bindingPocket.setCenter(bindingPocket.getCenter().addBy(position3));
            return true;
        } else {
            values[index] = 1000;
            return false;
        }
    }

    /**
     * Cast a ray in both directions from a grid point; true if both rays hit a point inside the protein.
     */
    private boolean checkGridPoint(int xi, int yi, int zi, Vector3 direction) {
        // if no point is insde a protein then it should not be part of a grid
        boolean inside = false;
        int x = xi;
        int y = yi;
        int z = zi;

        // The ray advances in cell units from the cell's integer coordinates.
        MutableVector3 cur = new MutableVector3(xi, yi, zi);

        // The ray ends at the first negative cell or the grid edge; reaching the edge counts as
        // not enclosed.
        while (x < this.dimensions.getX() && y < this.dimensions.getY() && z < this.dimensions.getZ() && !inside && x >= 0 && y >= 0 && z >= 0) {
            cur.add(direction);
            // This indexes the cell rounded on the previous step, so the first iteration tests the
            // start cell itself.
            int curIndex = cellToIndex(x, y, z);
            if (values[curIndex] < 0) {
                inside = true;
            }
            // Casting truncates toward zero, so a coordinate of -1.2 still maps to cell 0; the ray
            // leaves the low side only below -1.5.
            x = (int) (cur.getX() + 0.5);
            y = (int) (cur.getY() + 0.5);
            z = (int) (cur.getZ() + 0.5);
        }
        // A miss on the first ray skips the second.
        if (!inside) {
            return false;
        }

        inside = false;
        x = xi;
        y = yi;
        z = zi;

        cur = new MutableVector3(xi, yi, zi);
        while (x < this.dimensions.getX() && y < this.dimensions.getY() && z < this.dimensions.getZ() && !inside && x >= 0 && y >= 0 && z >= 0) {
            // Same walk in the opposite direction.
            cur.subtract(direction);
            int curIndex = cellToIndex(x, y, z);
            if (values[curIndex] < 0) {
                inside = true;
            }
            x = (int) (cur.getX() + 0.5);
            y = (int) (cur.getY() + 0.5);
            z = (int) (cur.getZ() + 0.5);
        }
        if (!inside) {
            return false;
        }

        return true;
    }
}
