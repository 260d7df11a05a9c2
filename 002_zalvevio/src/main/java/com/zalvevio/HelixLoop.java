/*
 * Models one secondary-structure element, either a helix or a loop, over a residue list shared by
 * all elements and indexed by position, and lays it out for drawing. Elements are linked through
 * neighbor lists filled by addNeighbor. resolveElements fills the elements list, which
 * getElements, getRadius, findBoundaryPair, alignBetween and loop painting all read, so it has to
 * run before them. A layout pass then sets center, angle and scale, with alignBetween turning a
 * shared boundary pair into an angle. paint places residues on a circle for loops or on two
 * parallel strands for helices, and returns the union of their label boxes.
 */
package com.zalvevio;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

class HelixLoop implements Comparable<HelixLoop> {

    /**
     * Adjacent elements in the order addNeighbor added them; contains checks here use equals,
     * which compares loopId only.
     */
    private final List<HelixLoop> neighbors = new ArrayList<HelixLoop>();

    private final int start;

    private final int end;

    // 1 = helix, 2 = loop
    private int type = 0;

    /**
     * For a helix, the number of pairs on each strand: collectResidues and paint walk size
     * residues forward from start and backward from end.
     */
    private int size;

    private final int loopId;

    /**
     * Residue list shared by every element; start and end are indexes into it, and each residue's
     * getPosition is compared against those indexes.
     */
    private final List<Nucleotide2> residues;

    /**
     * Null until resolveElements runs. For a loop it holds the residues in circle order; for a
     * helix, each strand residue is followed by its partner.
     */
    private List<Nucleotide2> elements;

    private double angle = 0;

    private double scale = 1.0;

    private Vector2 center = new Vector2(0, 0);

    /**
     * Corners of the helix rectangle, rewritten on every helix paint: slots 0 and 1 hold the upper
     * strand, slots 2 and 3 the lower, after rotation by angle.
     */
    private final double[] xs = new double[4], ys = new double[4];

    /**
     * Per-residue spacing on a loop circle: the radius is count * spacing * scale, so 10 residues
     * at scale 1 give radius 30.
     */
    private final double spacing = 3.0;

    private final PopupMenuStyler owner;

    HelixLoop(final int id, final int type, final int start, final int end, final int size, final PopupMenuStyler owner, final List<Nucleotide2> residues) {
        loopId = id;
        this.type = type;
        this.residues = residues;
        this.start = start;
        this.end = end;
        this.size = size;
        this.owner = owner;
    }

    /**
     * For a loop, walks from start to end adding real residues; when a residue after start is
     * paired with a later position, the walk jumps to that partner, skipping the interior of that
     * helix. Example: start 0, residue 3 paired with 10 gives 0..3, then the walk continues at 10.
     * For a helix, takes size residues from start, each real one followed by its partner; the
     * partner is added unconditionally, and resolveElements skips null entries.
     */
    List<Nucleotide2> collectResidues() {
        final List<Nucleotide2> ret = new ArrayList<Nucleotide2>();
        int i = this.start;
        if (this.type == 2) {
            while (i <= this.end) {
                final Nucleotide2 nt = this.residues.get(i);
                if (nt.isReal()) {
                    ret.add(nt);
                }
                final Nucleotide2 partner = nt.getPartnerNucleotide();
                // The start residue is excluded so the loop's own closing pair does not send the
                // walk straight to its far end.
                if ((partner != null) && (i != this.start)) {
                    // Only forward jumps are taken; a partner behind i would send the walk
                    // backward, so it steps on instead.
                    if (i < partner.getPosition()) {
                        i = partner.getPosition();
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        } else { // HELIX
            for (; i < this.start + this.size; i++) {
                final Nucleotide2 nt = this.residues.get(i);
                if (nt.isReal()) {
                    ret.add(nt);
                }
                final Nucleotide2 nt2 = nt.getPartnerNucleotide();
                ret.add(nt2);
            }

        }
        return ret;
    }

    boolean isLoop() {
        return this.type == 2;
    }

    void setScale(final double scale) {
        this.scale = scale;
    }

    double getScale() {
        return this.scale;
    }

    /**
     * Stores a copy, so later changes to the caller's vector do not move this element.
     */
    void setCenter(final Vector2 center) {
        this.center = center.copy();
    }

    void setAngle(final double angle) {
        this.angle = angle;
    }

    private boolean isNeighbor(final HelixLoop other) {
        return this.neighbors.contains(other);
    }

    List<Nucleotide2> getElements() {
        return this.elements;
    }

    /**
     * Returns the residues where this element meets a neighbor, or null when other is not a
     * neighbor. The four candidate positions are the ends of the helix's two strands, taken from
     * whichever of the two is the helix, and they are looked up in the loop's elements. The first
     * match becomes first and each later match overwrites last. With fewer than two matches, the
     * pair holds null. Example: helix start 5, size 3, end 20 gives candidates 5, 7, 20 and 18.
     */
    BasePair2 findBoundaryPair(final HelixLoop other) {
        if (!isNeighbor(other)) {
            return null;
        }

        final int[] indices = new int[4];
        final List<Nucleotide2> list = new ArrayList<Nucleotide2>();

        List<Nucleotide2> tempList;
        if (isHelix()) { // Only to consider when this is a helix
            indices[0] = this.start;
            indices[1] = this.start + this.size - 1;
            indices[2] = this.end;
            indices[3] = this.end - this.size + 1;
            tempList = other.getElements();
        } else { // Use the lengths of external/this if this is a loop
            indices[0] = other.getStart();
            indices[1] = other.getStart() + other.getSize() - 1;
            indices[2] = other.getEnd();
            indices[3] = other.getEnd() - other.getSize() + 1;
            tempList = this.elements;
        }

        Nucleotide2 first = null;
        Nucleotide2 last = null;
        for (int i = 0; i < tempList.size(); i++) {
            final Nucleotide2 n = tempList.get(i);
            for (int j = 0; j < 4; j++) {
                if (n.getPosition() == indices[j]) {
                    if (first == null) {
                        first = n;
                    } else {
                        last = n;
                    }
                }
            }
        }

        return new BasePair2(first, last);
    }

    /**
     * Reads elements, so resolveElements must have run; this is the same radius the loop branch of
     * paint uses.
     */
    double getRadius() {
        return elements.size() * spacing * scale;
    }

    Vector2 getCenter() {
        return center.copy();
    }

    /**
     * Rotates this loop so the gap between first and last faces angle + 180. It orders their
     * indexes into a and b, takes slot a + 0.5 (or b + 0.5 when a is 0), computes the angle paint
     * gives that slot with no rotation, and sets angle to the difference. Example: 8 elements,
     * indexes 2 and 3, angle 90 gives gapAngle 270, aOffset 2.5, aAngle 360 - 45 * 2.5 = 247.5,
     * and angle 22.5; paint then places slot 2.5 at 360 - 112.5 + 22.5 = 270.
     */
    void alignBetween(final Nucleotide2 first, final Nucleotide2 last, final double angle) {
        final int indA = elements.indexOf(first);
        final int indB = elements.indexOf(last);
        int a, b;
        if (indA > indB) {
            a = indB;
            b = indA;
        } else {
            a = indA;
            b = indB;
        }
        final double gapAngle = (angle + 180) % 360;
        final double aOffset = a == 0 ? b + .5 : a + .5;
        final double aAngle = 360 - (360.0 / elements.size()) * aOffset;
        setAngle(gapAngle - aAngle);
    }

    /**
     * Positions residues in local coordinates around the origin and draws them only when drawIt is
     * true, so a false call just lays out and measures. The result starts as a 1x1 box at the
     * origin and grows by a 15x15 box per residue, shifted by center and by offset (font height /
     * 2.4) to cover the label.
     */
    Rect paint(final Graphics2D g, final boolean drawIt) {
        Rect result = new Rect(0, 0, 1, 1);
        g.setColor(Color.black);
        final Font labelFont = new Font("Dialog", Font.BOLD, 12);
        final FontMetrics fm = g.getFontMetrics(labelFont);
        final double offset = fm.getHeight() / 2.4;

        if (isLoop()) {
            final List<Nucleotide2> nts = this.elements;
            final double radius = nts.size() * spacing * this.scale;
            g.setColor(this.owner.labelColor);
            if (drawIt) {
                StructurePainter.drawCircle(g, 0.0, 0.0, radius, this);
            }

            final double angleStep = 360.0 / nts.size();
            double tempAngle = 0.0;
            for (int i = 0; i < nts.size(); i++) {
                final Nucleotide2 nt = nts.get(i);
                // Residue i sits at 360 - i * step + angle, so angles decrease with i: 4 residues
                // at angle 0 land at 0, 270, 180 and 90. Each residue keeps its angle through
                // setAngle.
                tempAngle = (360 - angleStep * i + this.angle) % 360.0;
                nt.setAngle(tempAngle);
                final Vector2 v = Vector2.rotatedVector(radius, 0.0, tempAngle);
                final double x = v.x;
                final double y = v.y;
                StructurePainter.drawNucleotide(g, nt, x, y, drawIt, this);
                final Rect drawRect = new Rect((int) (x + center.x - 5.0), (int) (y + center.y + offset), 15, 15);
                result = result.union(drawRect);
            }
        }

        if (isHelix()) {
            // Half the strand length: size pairs 15 units apart span (size - 1) * 15, so size 3 at
            // scale 1 gives strands from -15 to 15, which sit 15 units apart at y = ±7.5.
            final double r = ((this.size - 1) / 2.0) * 15.0 * this.scale;
            this.xs[0] = -r;
            this.xs[1] = r;
            this.xs[2] = -r;
            this.xs[3] = r;
            this.ys[0] = 7.5 * this.scale;
            this.ys[1] = 7.5 * this.scale;
            this.ys[2] = -7.5 * this.scale;
            this.ys[3] = -7.5 * this.scale;
            for (int i = 0; i < 4; i++) {
                final Vector2 rotPoint = Vector2.rotatedVector(this.xs[i], this.ys[i], this.angle);
                this.xs[i] = rotPoint.x;
                this.ys[i] = rotPoint.y;
            }
            if (drawIt) {
                g.setColor(this.owner.labelColor);
                StructurePainter.drawBond(g, this.xs[0], this.ys[0], this.xs[1], this.ys[1], this);
                StructurePainter.drawBond(g, this.xs[2], this.ys[2], this.xs[3], this.ys[3], this);
            }
            final double dx = (this.xs[1] - this.xs[0]) / (this.size - 1);
            final double dy = (this.ys[1] - this.ys[0]) / (this.size - 1);
            double x = this.xs[0];
            double y = this.ys[0];
            int startInd = this.start;
            int endInd = this.end;
            if ((this.size == 1) && (this.residues.get(startInd).getIndex() == 0)) {
                // Single base pair stem at index 0:
                // draw the 3'-end above the 5'-end
                final int temp = startInd;
                startInd = endInd;
                endInd = temp;

            }
            // Upper strand: positions from startInd onward, stepping from corner 0 toward corner
            // 1.
            for (int i = startInd; i < startInd + this.size; i++) {
                StructurePainter.drawNucleotide(g, this.residues.get(i), x, y, drawIt, this);
                final Rect drawRect = new Rect((int) (x + center.x - 5.0), (int) (y + center.y + offset), 15, 15);
                result = result.union(drawRect);
                x += dx;
                y += dy;
            }
            x = this.xs[2];
            y = this.ys[2];
            // Lower strand: positions from endInd downward, starting at corner 2 with the same
            // step, so residue start + k sits opposite end - k.
            for (int i = endInd; i > endInd - this.size; i--) {
                StructurePainter.drawNucleotide(g, this.residues.get(i), x, y, drawIt, this);
                final Rect drawRect = new Rect((int) (x + center.x - 5.0), (int) (y + center.y + offset), 15, 15);
                result = result.union(drawRect);
                x += dx;
                y += dy;
            }

        }
        return result;
    }

    boolean isHelix() {
        return this.type == 1;
    }

    @Override
    public String toString() {
        String ret = "";
        if (this.type == 1) {
            ret += "Type:Helix" + "\n";
        } else {
            ret += "Type:Loop" + "\n";
        }
        ret += "id = " + this.loopId + ", size = " + this.size + ", start = " + this.start + ", end  = " + this.end + "\n";
        ret += "connected to: " + this.neighbors.size() + "\n";
        if (this.elements != null) {
            ret += "real size: " + this.elements.size() + "\n";
        }
        return ret;
    }

    /**
     * Fills elements and passes this element to the setElement of each non-null residue.
     */
    void resolveElements() {
        this.elements = collectResidues();
        for (final Nucleotide2 n : this.elements) {
            if (n == null) {
                continue;
            }
            n.setElement(this);
        }
    }

    /**
     * For a loop, collects the elements two steps away through its neighbors, excluding itself; an
     * element reached through two neighbors is added twice. Returns empty for a helix, and also
     * empty as soon as any element two steps away is a helix.
     */
    List<HelixLoop> getExternalNeighbors() {
        final List<HelixLoop> result = new ArrayList<HelixLoop>();
        if (isHelix()) {
            return result;
        }
        for (final HelixLoop neighbor : this.neighbors) {
            final List<HelixLoop> externals = neighbor.getNeighbors();
            for (final HelixLoop hl : externals) {
                if (hl.isHelix()) {
                    return new ArrayList<HelixLoop>();
                }
                if (hl.getId() != this.loopId) {
                    result.add(hl);
                }
            }
        }
        return result;
    }

    int getId() {
        return this.loopId;
    }

    /**
     * Returns the live list, so changes made by callers alter this element's neighbors.
     */
    List<HelixLoop> getNeighbors() {
        return this.neighbors;
    }

    /**
     * For a helix, returns the first neighbor not equal to not (compared by id); returns null for
     * a loop or when every neighbor equals not.
     */
    HelixLoop getOtherNeighbor(final HelixLoop not) {
        if (isLoop()) {
            return null;
        }

        for (final HelixLoop h : this.neighbors) {
            if (!h.equals(not)) {
                return h;
            }
        }
        return null;
    }

    /**
     * @return the start
     */
    int getStart() {
        return this.start;
    }

    Nucleotide2 getStartResidue() {
        return this.residues.get(this.start);
    }

    /**
     * @return the end
     */
    int getEnd() {
        return this.end;
    }

    /**
     * @return the size
     */
    int getSize() {
        return this.size;
    }

    void setSize(final int size) {
        this.size = size;
    }

    void addNeighbor(final HelixLoop hl) {
        this.neighbors.add(hl);
    }

    /**
     * Strict nesting: 0..20 contains 5..15 but not 0..15 or 5..20, since a shared end fails the
     * test.
     */
    boolean contains(final HelixLoop other) {
        if ((this.start < other.getStart()) && (other.getEnd() < this.end)) {
            return true;
        }
        return false;
    }

    /**
     * Identity rests on loopId alone, matching equals, so two instances with the same id are equal
     * whatever their ranges.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.loopId;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HelixLoop other = (HelixLoop) obj;
        if (this.loopId != other.loopId) {
            return false;
        }
        return true;
    }

    /**
     * Orders by size only, so distinct elements of equal size compare as 0 while equals still
     * tells them apart.
     */
    @Override
    public int compareTo(final HelixLoop other) {
        if (other.getSize() == getSize()) {
            return 0;
        } else if (getSize() < other.getSize()) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * @return the owner
     */
    PopupMenuStyler getOwner() {
        return this.owner;
    }

}
