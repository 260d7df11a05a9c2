/*
 * Holds 2D model coordinates for a list of atoms, bonds as pairs of atom indices, and ring
 * circles, and renders them onto a Graphics2D. Callers supply data through set, then setBonds and
 * setRings (which reads the coordinates), and then call draw. draw computes the model bounds on
 * first use and fits them to the target size. It then paints overlays, bonds, ring circles, atom
 * labels and any warning, in that order. The bounds array is shared with getNearest and the zoom
 * methods, so zooming changes what later draws show. An error message, if set, replaces all
 * drawing.
 */
package com.zalvevio.api.structure.base.depiction2d;

import com.zalvevio.api.clc.print.fo.TableCellSvgPrintable;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.math.Vector3;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

public class Depiction2D implements TableCellSvgPrintable {

    /**
     * Dash pattern of 2 on, 2 off, used for the stippled half of delocalized bonds.
     */
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2}, 0);
    /**
     * Longer 5-unit dash pattern, used for the stippled half of aromatic bonds when drawAromatic
     * is true.
     */
    private static final BasicStroke ALTERNATE_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{5}, 0);
    private static final boolean DRAW_AS_CIRCLES = false;
    /**
     * Smallest width and height, in model units, that getBounds returns, so aspect and scale
     * divisions never see zero.
     */
    private static final float MINIMUM_BOUND = 2f;
    private static final BasicStroke BASIC_STROKE = new BasicStroke(1);
    private static final Color PRIMARY_COLOR = new Color(0.1f, 0.1f, 0.1f);

    /**
     * ALL draws everything. NO_NONPOLAR_BONDS drops hydrogen–carbon bonds and those hydrogens'
     * labels. NO_NONPOLAR_LABELS keeps those bonds in grey but hides the labels. NO_HYDROGEN_BONDS
     * drops every bond and label involving hydrogen and adds implicit hydrogen counts to labels.
     */
    public enum BondDrawingMode {
        ALL, NO_NONPOLAR_BONDS, NO_NONPOLAR_LABELS, NO_HYDROGEN_BONDS
    }

    /**
     * Parallel to atoms: xs[i] and ys[i] are the model coordinates of atoms.get(i).
     */
    private float[] xs, ys;
    /**
     * Flat list of atom index pairs; pair k (entries 2k and 2k+1) belongs to originalBonds.get(k).
     */
    private int[] bonds;
    /**
     * Triples of centre x, centre y and radius in model units, filled by setRings.
     */
    private float[] rings;
    /**
     * Visible model rectangle as {x, y, width, height}; originalBounds is a copy taken on the
     * first draw and serves as the outer limit for zoomFromCenter.
     */
    private float[] bounds, originalBounds;
    /**
     * View rectangle in pixels that bounds is mapped onto; draw rewrites it on every call.
     */
    private float[] outputBounds;
    private List<Atom> atoms;
    private List<Bond> originalBonds;
    private Map<Atom, String> debugMap;
    private String depictionError, depictionWarning;
    private Map<Atom, Depiction2DOverlay> overlayMap;
    private boolean hasHydrogens, drawAromatic;

    private BondDrawingMode bondDrawingMode = BondDrawingMode.ALL;
    /**
     * Bit i is set when atom i is a hydrogen bonded to a carbon; it is built once, lazily, and is
     * not rebuilt if atoms or bonds are replaced later.
     */
    private BitSet nonPolarHydrogens;

    Depiction2D() {
        // Unit rectangle so the mapping methods have a non-zero view size before the first draw.
        outputBounds = new float[]{0, 0, 1, 1};
    }



    public void setBondDrawingMode(BondDrawingMode bondDrawingMode) {
        // The hydrogen cache needs both atoms and bonds, so the mode change is ignored until they
        // are set.
        if (atoms == null || bonds == null) {
            return;
        }
        ensureNonPolarHydrogensAreCached();
        this.bondDrawingMode = bondDrawingMode;
    }

    /**
     * Walks each bond pair and, for each hydrogen–carbon bond, marks the hydrogen end. For
     * example, bonds {0, 1} with atom 0 carbon and atom 1 hydrogen sets bit 1 only.
     */
    private void ensureNonPolarHydrogensAreCached() {
        if (nonPolarHydrogens == null) {
            nonPolarHydrogens = new BitSet(atoms.size());
            for (int i = 0; i < bonds.length; i += 2) {
                if (isNonPolarHydrogenBond(bonds[i], bonds[i + 1])) {
                    if (atoms.get(bonds[i]).isH()) {
                        nonPolarHydrogens.set(bonds[i]);
                    }
                    if (atoms.get(bonds[i + 1]).isH()) {
                        nonPolarHydrogens.set(bonds[i + 1]);
                    }
                }
            }
        }
    }

    /**
     * Specifies if aromatic bonds should be drawn as two lines, one solid
     * and one stippled.
     *
     * @param drawAromatic true to draw aromatic bonds as two lines
     */
    public void setDrawAromatic(boolean drawAromatic) {
        this.drawAromatic = drawAromatic;
    }

    /**
     * Create a Depiction2D that hold an error instead of a depiction
     *
     * @param errorMessage The error message that will be displayed
     * @return A Depiction2D object ready for display
     */
    public static Depiction2D createErrorDepiction(String errorMessage) {
        // No coordinates are needed, because draw returns right after painting the message.
        Depiction2D d2d = new Depiction2D();
        d2d.depictionError = errorMessage;
        return d2d;
    }
    /**
     * <p>
     * If depiction is a depiction of an error message this method will return
     * the error, else it will return null;
     * </p>
     * <p>
     * In the case that an error occurred while creating the depiction, the
     * depiction will display that error. This method allows other
     * classes to also query the Depiction2D object for errors.
     * </p>
     *
     * @return A depiction error message or null.
     */
    public String getDepictionError() {
        return depictionError;
    }
    /**
     * <p>
     * Sets the depiction error for the Depiction2D object. If this is set
     * display classes will show this instead of any other content in this
     * object.
     * </p>
     *
     * @param value A depiction error message
     */
    public void setDepictionError(String value) {
        this.depictionError = value;
    }

    /**
     * The warning is painted on a yellow band at the bottom after the content; null removes it.
     */
    public void setDepictionWarning(String value) {
        this.depictionWarning = value;
    }
    /**
     * If something out of the ordinary has occurred while preparing the depiction, a warning can be assigned to this object.
     * This will be displayed at the bottom of the drawing, but will not stop the content from being drawn.
     *
     * @return true if warnings have been appended to this object, else false
     */
    public boolean hasWarnings() {
        return depictionWarning != null;
    }
    /**
     * If the depiction is in error mode, this method will return true, else false.
     *
     * @return true if an error has been assigned to this depiction
     */
    public boolean hasErrors() {
        return depictionError != null;
    }
    /**
     * Returns the x coordinates for the depiction in model space.
     */
    public float[] getXValues() {
        return xs;
    }
    /**
     * Returns the y coordinates for the depiction in model space.
     */
    public float[] getYValues() {
        return ys;
    }
    /**
     * This method sets base data for the depiction, coordinates plus the atoms
     * these coordinates belong to.
     */
    public void set(float[] xs, float[] ys, List<Atom> atoms) {
        // These checks run only when assertions are enabled.
        assert atoms.size() == xs.length;
        assert ys.length == xs.length;
        this.xs = xs;
        this.ys = ys;
        this.atoms = atoms;
    }

    /**
     * bonds must hold two indices per entry of originalBonds, because draw reads the bond type as
     * originalBonds.get(i / 2).
     */
    public void setBonds(int[] bonds, List<Bond> originalBonds) {
        this.bonds = bonds;
        this.originalBonds = originalBonds;
    }

    /**
     * Each row lists the atom indices of one ring, so set must already have supplied xs and ys.
     * The centre is the mean of the ring's atom coordinates, and the radius is the distance to the
     * nearest ring atom. For example, a square ring (0,0), (2,0), (2,2), (0,2) gives centre (1,1)
     * and radius √2 ≈ 1.414.
     */
    public void setRings(int[][] ringArray) {
        rings = new float[ringArray.length * 3];
        for (int i = 0; i < ringArray.length; i++) {
            int[] r = ringArray[i];
            float cx = 0, cy = 0;
            for (int j = 0; j < r.length; j++) {
                cx += xs[r[j]];
                cy += ys[r[j]];
            }
            cx /= r.length;
            cy /= r.length;
            float lSqr = Float.MAX_VALUE;
            for (int j = 0; j < r.length; j++) {
                lSqr = Math.min(lSqr, (xs[r[j]] - cx) * (xs[r[j]] - cx) + (ys[r[j]] - cy) * (ys[r[j]] - cy));
            }
            rings[i * 3 + 0] = cx;
            rings[i * 3 + 1] = cy;
            rings[i * 3 + 2] = (float) Math.sqrt(lSqr);
        }
    }

    public float[] getRings() {
        return rings;
    }
    /**
     * Set the bounds for the depiction in model space
     */
    public void setBounds(float[] bounds) {
        // The array is kept as given, and zoom and zoomFromCenter modify it in place.
        this.bounds = bounds;
    }

    /**
     * Recomputed from all atoms on each call; callers store the result in bounds.
     */
    float[] getBounds() {
        return getBounds(xs, ys);
    }

    public List<Atom> getAtoms() {
        return atoms;
    }

    /**
     * Picks the coordinates of every entry of this.atoms that equals a requested atom, then
     * squares the box. The shorter side is grown to match the longer one and shifted back by half
     * the growth, so the box stays centred. For example, {0, 0, 2, 6} becomes {-2, 0, 6, 6}.
     */
    public float[] getBoundsForAtoms(List<Atom> atoms) {
        if (this.atoms == null) {
            return null;
        }
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < atoms.size(); i++) {
            for (int j = 0; j < this.atoms.size(); j++) {
                if (atoms.get(i).equals(this.atoms.get(j))) {
                    indices.add(j);
                }
            }
        }
        float[] xVals = new float[indices.size()];
        float[] yVals = new float[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            xVals[i] = xs[indices.get(i)];
            yVals[i] = ys[indices.get(i)];
        }
        float[] bb = getBounds(xVals, yVals);
        if (bb[2] < bb[3]) {
            float d = bb[3] - bb[2];
            bb[0] -= d / 2;
            bb[2] = bb[3];
        }
        if (bb[3] < bb[2]) {
            float d = bb[2] - bb[3];
            bb[1] -= d / 2;
            bb[3] = bb[2];
        }

        return bb;
    }

    /**
     * Get the bounds of the given x/y series as {x, y, width, height}
     */
    public static float[] getBounds(float[] xSeries, float[] ySeries) {
        if (xSeries == null) {
            return null;
        }
        float[] d = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float x : xSeries) {
            d[0] = Math.min(x, d[0]);
            d[2] = Math.max(x, d[2]);
        }
        for (float y : ySeries) {
            d[1] = Math.min(y, d[1]);
            d[3] = Math.max(y, d[3]);
        }
        d[2] -= d[0];
        d[3] -= d[1];
        // Force at least some area to make things work as expected:
        if (d[2] < MINIMUM_BOUND) {
            d[0] = d[0] + d[2] / 2f - MINIMUM_BOUND / 2f;
            d[2] = MINIMUM_BOUND;
        }
        if (d[3] < MINIMUM_BOUND) {
            d[1] = d[1] + d[3] / 2f - MINIMUM_BOUND / 2f;
            d[3] = MINIMUM_BOUND;
        }

        return d;
    }

    /**
     * Linear map from bounds to outputBounds; bounds must be set first. With bounds {0, 0, 10, 5}
     * and view {0, 0, 200, 100}, the point (5, 2.5) maps to (100, 50).
     */
    public float[] modelToView(float x, float y) {
        return new float[]{outputBounds[0] + outputBounds[2] * (x - bounds[0]) / (bounds[2]),
                    outputBounds[1] + outputBounds[3] * (y - bounds[1]) / (bounds[3])};
    }

    /**
     * Exact inverse of modelToView, using the same two rectangles.
     */
    public float[] viewToModel(float x, float y) {
        return new float[]{bounds[2] * (x - outputBounds[0]) / (outputBounds[2]) + bounds[0],
                    bounds[3] * (y - outputBounds[1]) / (outputBounds[3]) + bounds[1]};
    }
    /**
     * <p>
     * Draw the Depiction2D object onto the Graphics 2D object using the
     * specified width and height.
     * </p>
     * <p>
     * If there is a valid depictionError in the object, this method will write
     * that error to the Graphics2D object and abort the drawing otherwise.
     * </p>
     *
     * @param g the Graphics to draw onto
     * @param width the (zoomed) width of the drawing
     * @param height the (zoomed) height of the drawing
     */
    public void draw(Graphics2D g, int width, int height) {
        if (depictionError != null) {
            g.setColor(PRIMARY_COLOR);
            Rectangle2D stringBounds = g.getFontMetrics().getStringBounds(depictionError, g);
            // The text is centred; height is added because drawString positions text by its
            // baseline.
            g.drawString(depictionError, (width - (int) stringBounds.getWidth()) / 2, (height + (int) stringBounds.getHeight()) / 2);
            return;
        }

        ensureNonPolarHydrogensAreCached();
        // Bounds are computed only on the first draw and then kept, so zoom changes made between
        // draws persist.
        if (bounds == null) {
            bounds = getBounds();
        }
        if (originalBounds == null) {
            originalBounds = bounds.clone();
        }
        // Fits the model into the target while keeping its aspect. For example, bounds 10×5
        // (aspect 2) in a 300×300 target give a 300×150 view rectangle offset 75 pixels down.
        float modelAspect = bounds[2] / bounds[3];
        float screenAspect = (float) width / (float) height;
        if (modelAspect > screenAspect) {
            // Depiction is wider than screen:
            outputBounds[2] = width;
            outputBounds[3] = width / modelAspect;
            outputBounds[0] = 0;
            outputBounds[1] = (height - outputBounds[3]) / 2;
        } else {
            // Depiction is narrower than the screen:
            outputBounds[2] = height * modelAspect;
            outputBounds[3] = height;
            outputBounds[0] = (width - outputBounds[2]) / 2;
            outputBounds[1] = 0;

        }
        // Model units per pixel, taken before the 80% margin below; it scales text, overlays and
        // ring sizes.
        float factor = (float) bounds[2] / (float) outputBounds[2];

        // Shrinks the view rectangle to 80% about its centre, leaving a 10% margin on each side.
        zoom(outputBounds, 0.8f);

        g.setColor(PRIMARY_COLOR);
        // Overlays are painted first so bonds and labels appear on top of them.
        if (overlayMap != null) {
            for (int i = 0; i < xs.length; i++) {
                drawOverlay(g, factor, i);
            }
        }
        for (int i = 0; i < bonds.length; i = i + 2) {
            // A bond is nonpolar when either end is a cached hydrogen bonded to carbon.
            boolean nonPolarBond = nonPolarHydrogens.get(bonds[i]) || nonPolarHydrogens.get(bonds[i + 1]);
            if (bondDrawingMode == BondDrawingMode.NO_NONPOLAR_BONDS && nonPolarBond) {
                continue;
            }
            if ((bondDrawingMode == BondDrawingMode.NO_HYDROGEN_BONDS) && (atoms.get(bonds[i]).isH() || atoms.get(bonds[i + 1]).isH())) {
                continue;
            }
            if (nonPolarBond) {
                // Nonpolar bonds that survive the mode filters are drawn in light grey.
                g.setColor(new Color(0.7f, 0.7f, 0.7f));
            } else {
                g.setColor(PRIMARY_COLOR);
            }

            drawBond(g, xs[bonds[i]], ys[bonds[i]], xs[bonds[i + 1]], ys[bonds[i + 1]], originalBonds.get(i / 2).getBondType());
        }

        g.setColor(PRIMARY_COLOR);
        for (int i = 0; i < rings.length; i += 3) {
            // The stored radius is converted to pixels by dividing by factor, and drawRing uses
            // that value as the circle's diameter.
            drawRing(g, rings[i], rings[i + 1], rings[i + 2] / factor);
        }

        // Labels are drawn last, so their background boxes cover the bond ends beneath them.
        for (int i = 0; i < xs.length; i++) {
            if (bondDrawingMode == BondDrawingMode.ALL || !nonPolarHydrogens.get(i)) {
                if (!(bondDrawingMode == BondDrawingMode.NO_HYDROGEN_BONDS && atoms.get(i).isH())) {
                    drawAtom(g, factor, i);
                }
            }
        }

        if (depictionWarning != null) {
            g.setColor(PRIMARY_COLOR);
            Rectangle2D b = g.getFontMetrics().getStringBounds(depictionWarning, g);
            int x = (width - (int) b.getWidth()) / 2;
            // The text baseline sits 8 pixels above the bottom edge, and the band spans the full
            // width from the text top down, 6 pixels taller than the text.
            int y = height - 8;
            g.setColor(Color.yellow);
            b.setRect(0, y + b.getY(), width, b.getHeight() + 6);
            g.fill(b);
            g.setColor(Color.black);
            g.drawString(depictionWarning, x, y + 2);
        }

    }

    private boolean isNonPolarHydrogenBond(int i, int j) {
        Atom a1 = atoms.get(i);
        Atom a2 = atoms.get(j);
        // True only for a hydrogen–carbon pair in either order; hydrogen–nitrogen or
        // hydrogen–hydrogen pairs give false.
        return (a1.isH() && a2.isC()) || (a1.isC() && a2.isH());
    }

    /**
     * x and y are view coordinates, converted with the view rectangle from the last draw. A linear
     * scan keeps the lowest index on ties, and null is returned when there are no atoms.
     */
    public Atom getNearest(float x, float y) {
        if (xs == null || ys == null) {
            return null;
        }
        if (bounds == null) {
            bounds = getBounds();
        }
        float[] m = viewToModel(x, y);

        float closestDistanceSqr = Float.MAX_VALUE;
        int closest = -1;
        for (int i = 0; i < xs.length; i++) {
            float dx = xs[i] - m[0];
            float dy = ys[i] - m[1];
            float distSqr = dx * dx + dy * dy;
            if (distSqr < closestDistanceSqr) {
                closestDistanceSqr = distSqr;
                closest = i;
            }
        }
        if (closest == -1) {
            return null;
        }
        return atoms.get(closest);
    }

    private void drawOverlay(Graphics2D g, float factor, int i) {
        float[] center = modelToView(xs[i], ys[i]);
        Atom a = atoms.get(i);
        if (overlayMap.containsKey(a)) {
            Depiction2DOverlay o = overlayMap.get(a);
            // The overlay is centred one pixel to the right of the atom and receives factor so it
            // can size itself in model units.
            o.draw(g, center[0] + 1.0f, center[1], factor);
        }
    }

    private void drawAtom(Graphics2D g, float factor, int i) {
        float[] center = modelToView(xs[i], ys[i]);
        Atom a = atoms.get(i);
        boolean fillBackground = true;
        if (overlayMap != null) {
            if (overlayMap.containsKey(a)) {
                // Atoms with an overlay skip the label background so the overlay stays visible
                // behind the text.
                fillBackground = false;
            }
        }
        if (debugMap != null) {
            String s = debugMap.get(a);
            if (s != null) {
                // A debug string replaces the normal label entirely.
                printString(g, factor, center, s, PRIMARY_COLOR, fillBackground);
                return;
            }
        }
        // Carbons stay unlabelled unless the molecule has a single atom.
        if (a.isC() && xs.length != 1) {
            return;
        } else {

            int hs = a.getImplicitHydrogenCount();
            String hString = "";
            // Implicit hydrogens are written only when explicit hydrogens are absent or hidden.
            // For example, nitrogen with two gives "NH2", and with one gives "NH".
            if(!hasHydrogens || bondDrawingMode == BondDrawingMode.NO_HYDROGEN_BONDS) {
                if(hs == 1) {
                    hString = "H";
                } else if(hs > 1) {
                    hString = String.format("H%s", hs);
                }
            }
            String textString = a.getElement().getSymbol()+hString;
            printString(g, factor, center, textString, getSwingColorForAtom(a), fillBackground);
        }
    }

    private Color getSwingColorForAtom(Atom a) {
        Vector3 c = a.getElement().getRGBColor();
        // Darkens the element colour to 70%; the Color float constructor accepts only components
        // from 0 to 1.
        c = c.multiplyBy(0.7);
        Color cc = new Color((float) c.getX(), (float) c.getY(), (float) c.getZ());
        return cc;
    }

    /**
     * Renders the text as a glyph outline scaled by 0.05 / factor, clamped to between 0.6 and 1.1.
     * For example, a factor of 0.05 gives 1.0, and 0.01 would give 5 but is clamped to 1.1. The
     * text is centred on the point; y is the baseline, so half the height is added.
     */
    private void printString(Graphics2D g, float factor, float[] center, String textString, Color color, boolean clearBackground) {
        GlyphVector v = g.getFont().createGlyphVector(g.getFontRenderContext(), textString);
        Shape s = v.getOutline();

        Rectangle2D b = s.getBounds2D();

        double sFactor = 0.05 / factor;
        sFactor = Math.min(sFactor, 1.1);
        sFactor = Math.max(sFactor, 0.6);
        float x = center[0] - (float) (sFactor * b.getWidth()) / 2f;
        float y = center[1] + (float) (sFactor * b.getHeight()) / 2f;
        // The transform is saved and restored so the translate and scale do not affect later
        // drawing.
        AffineTransform transform = g.getTransform();
        g.translate(x, y);
        g.scale(sFactor, sFactor);
        g.setPaint(g.getBackground());
        float pad = 1f;
        // Pads the glyph box by one unit in glyph space before filling it with the background
        // colour.
        b.setRect(b.getX() - pad, b.getY() - pad, b.getWidth() + (2 * pad), b.getHeight() + (2 * pad));
        if (clearBackground) {
            g.fill(b);
        }
        g.setColor(color);
        g.setStroke(BASIC_STROKE);
        g.fill(s);
        g.setTransform(transform);
    }

    private void drawRing(Graphics2D g, float x, float y, float r) {
        float[] center = modelToView(x, y);
        // r is the diameter in pixels around the projected centre.
        Ellipse2D circle = new Ellipse2D.Double(center[0] - r / 2.0, center[1] - r / 2.0, r, r);
        g.draw(circle);
    }

    private void drawBond(Graphics2D g, float x1, float y1, float x2, float y2, Bond.BondType bondType) {
        // This perpendicular has the same length as the bond, so line offsets scale with bond
        // length. For example, a bond of length 1.5 gives a double-bond offset of 0.105 on each
        // side. Bond types not handled below draw nothing.
        float nx = -(y2 - y1);
        float ny = (x2 - x1);
        if (drawAromatic && bondType == Bond.BondType.AROMATIC) {
            float oX = nx * 0.04f;
            float oY = ny * 0.04f;
                drawLine(g, x1 + oX, y1 + oY, x2 + oX, y2 + oY);
                drawAlternateStippledLine(g, x1 - oX, y1 - oY, x2 - oX, y2 - oY);
        } else if (bondType == Bond.BondType.SINGLE || bondType == Bond.BondType.AROMATIC) { // Note: If drawAromatic is false, aromatic bonds are drawn as single bonds
            drawLine(g, x1, y1, x2, y2);
        } else if (bondType == Bond.BondType.DOUBLE) {
            float oX = nx * 0.07f;
            float oY = ny * 0.07f;
            drawLine(g, x1 + oX, y1 + oY, x2 + oX, y2 + oY);
            drawLine(g, x1 - oX, y1 - oY, x2 - oX, y2 - oY);
        } else if (bondType == Bond.BondType.DELOCALIZED) {
            float oX = nx * 0.07f;
            float oY = ny * 0.07f;
            drawLine(g, x1 + oX, y1 + oY, x2 + oX, y2 + oY);
            drawStippledLine(g, x1 - oX, y1 - oY, x2 - oX, y2 - oY);
        } else if (bondType == Bond.BondType.TRIPLE) {
            float oX = nx * 0.10f;
            float oY = ny * 0.10f;
            drawLine(g, x1 + oX, y1 + oY, x2 + oX, y2 + oY);
            drawLine(g, x1, y1, x2, y2);
            drawLine(g, x1 - oX, y1 - oY, x2 - oX, y2 - oY);
        }
    }

    private void drawLine(Graphics2D g, float x1, float y1, float x2, float y2) {
        float[] from = modelToView(x1, y1);
        float[] to = modelToView(x2, y2);
        g.draw(new Line2D.Double(from[0], from[1], to[0], to[1]));
    }

    private void drawStippledLine(Graphics2D g, float x1, float y1, float x2, float y2) {
        float[] from = modelToView(x1, y1);
        float[] to = modelToView(x2, y2);
        // Lines longer than 1000 pixels are drawn solid instead of dashed; the stroke is reset to
        // BASIC_STROKE afterwards either way.
        if (!toLongToStipple(from[0], from[1], to[0], to[1])) {
            g.setStroke(DASHED_STROKE);
        }
        g.draw(new Line2D.Double(from[0], from[1], to[0], to[1]));
        g.setStroke(BASIC_STROKE);
    }

    private void drawAlternateStippledLine(Graphics2D g, float x1, float y1, float x2, float y2) {
        float[] from = modelToView(x1, y1);
        float[] to = modelToView(x2, y2);
        if (!toLongToStipple(from[0], from[1], to[0], to[1])) {
            g.setStroke(ALTERNATE_STROKE);
        }
        g.draw(new Line2D.Double(from[0], from[1], to[0], to[1]));
        g.setStroke(BASIC_STROKE);
    }

    private boolean toLongToStipple(float x1, float y1, float x2, float y2) {
        double l = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        return l > 1000;
    }

    /**
     * Scales bounds about its centre; a factor below 1 shows a smaller model area, which enlarges
     * the drawing. Does nothing while bounds is null.
     */
    public void zoom(float zoomFactor) {
        zoom(bounds, zoomFactor);
    }

    /**
     * Needs originalBounds from a prior draw. The origin moves toward center only while the size
     * is below the original, keeping center at the same relative spot. The origin is then clamped
     * to the original origin, and the size is capped at the original size, with the origin moved
     * halfway back. For example, original {0, 0, 10, 10}, factor 0.5 and center (4, 4) give {2, 2,
     * 5, 5}.
     */
    public void zoomFromCenter(float[] center, float zoomFactor) {
        bounds[2] = bounds[2] * zoomFactor;
        bounds[3] = bounds[3] * zoomFactor;
        if (bounds[2] < originalBounds[2]) {
            bounds[0] += (center[0] - bounds[0]) * (1.0 - zoomFactor);
        }
        if (bounds[3] < originalBounds[3]) {
            bounds[1] += (center[1] - bounds[1]) * (1.0 - zoomFactor);
        }

        if (bounds[0] < originalBounds[0]) {
            bounds[0] = originalBounds[0];
        }
        if (bounds[1] < originalBounds[1]) {
            bounds[1] = originalBounds[1];
        }
        if (bounds[2] > originalBounds[2]) {
            bounds[2] = originalBounds[2];
            if (bounds[0] > originalBounds[0]) {
                bounds[0] = (originalBounds[0] + bounds[0]) / 2;
            }
        }
        if (bounds[3] > originalBounds[3]) {
            bounds[3] = originalBounds[3];
            if (bounds[1] > originalBounds[1]) {
                bounds[1] = (originalBounds[1] + bounds[1]) / 2;
            }
        }


    }

    /**
     * Resizes about the rectangle's centre; for example, {0, 0, 10, 10} with factor 0.8 becomes
     * {1, 1, 8, 8}.
     */
    private static void zoom(float[] bounds, float zoomFactor) {
        if (bounds == null) {
            return;
        }
        float nw = bounds[2] * zoomFactor;
        float nh = bounds[3] * zoomFactor;
        bounds[0] -= (nw - bounds[2]) / 2.0;
        bounds[1] -= (nh - bounds[3]) / 2.0;
        bounds[2] = nw;
        bounds[3] = nh;
    }

    public void setDebugMap(Map<Atom, String> map) {
        this.debugMap = map;
    }

    public void setOverlayMap(Map<Atom, Depiction2DOverlay> map) {
        this.overlayMap = map;
    }

    @Override
    public String toString() {
        return "2D Depiction";
    }

    public void setIncludesHydrogens(boolean hasHydrogens) {
        // When true, drawAtom adds implicit hydrogen counts only in NO_HYDROGEN_BONDS mode.
        this.hasHydrogens = hasHydrogens;
    }

    /**
     * Returns 1 when there are no coordinates. Otherwise it returns width over height, computing
     * bounds if needed, and that value is then kept for later draws.
     */
    public float getAspectRatio() {
        if (xs == null) {
            return 1.0f;
        }
        if (bounds == null) {
            bounds = getBounds();
        }
        return (float) bounds[2] / (float) bounds[3];
    }
}
