/*
 * Lays out and paints an RNA secondary structure given as a sequence and a matching bracket
 * string. layout() must run before paint(). It pads the brackets with gaps so each run of opening
 * brackets faces a closing run of equal length, builds a Nucleotide2 per character with partners
 * linked, splits the structure into paired HelixLoop elements, and orders them for drawing.
 * paint() then calls drawStructure twice: a measuring pass without painting, then a painting pass
 * centred on the measured bounds. Both passes share the scale, centre and Graphics2D fields with
 * drawNumbering. Inconsistencies set failed, and paint draws nothing when failed is set or layout
 * has not run.
 */
package com.zalvevio;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class PopupMenuStyler {

    private final String sequence;
    /**
     * Replaced by the padded string in normalizeBrackets; the sequence field keeps its unpadded
     * form, so afterwards only the nucleotides carry aligned symbols.
     */
    private String brackets;
    private Graphics2D graphics;
    private int originX;
    private int originY;
    private int width;
    private int height;
    /**
     * Screen point where layout coordinate (0, 0) is drawn; paint first sets it to the middle of
     * the target area, then shifts it by the measured bounds centre.
     */
    private int centerX;
    private int centerY;
    /**
     * Filler inserted into both brackets and sequence; nucleotides built from it are marked
     * artificial.
     */
    private final char gapChar = '-';
    private final List<Nucleotide2> nucleotides = new ArrayList<Nucleotide2>(); //All nucleotides in one string. String is contained in
                                                                                //brackets string
    private final List<Nucleotide2> unpairedNucleotides = new ArrayList<Nucleotide2>();
    private final List<HelixLoop> elements = new ArrayList<HelixLoop>();
    /**
     * Drawing order built by orderLoops and walked by drawStructure; its first entry takes the
     * rotation angle.
     */
    private final List<HelixLoop> loopOrder = new ArrayList<HelixLoop>();
    /**
     * Holds the element created with kind 2 for each matched pair of runs; orderLoops sorts and
     * orders these.
     */
    private final List<HelixLoop> helices = new ArrayList<HelixLoop>();
    /**
     * Holds the element created with kind 1 for each matched pair of runs.
     */
    private final List<HelixLoop> stems = new ArrayList<HelixLoop>();
    /**
     * Set from paint's argument before drawing and passed to every element and to label offsets.
     */
    private double scale = 1;
    private boolean laidOut = false;
    private boolean failed = false;
    /**
     * Starting angle in degrees given to the first element of loopOrder.
     */
    private double rotation = 45.0;
    private boolean drawLabel = true;
    /**
     * Package-private so StructurePainter can read the colours when drawing letters.
     */
    Color pairedColor = ColorTools.GREEN;
    Color unpairedColor = ColorTools.RED;
    Color labelColor = ColorTools.GRAY;
    private final Component component;

    /**
     * A run of identical brackets: the index of its first character and its length.
     */
    private class Span {

        public int start;
        public int length;

        public Span(int start, int length) {
            this.start = start;
            this.length = length;
        }
    }

    /**
     * Rewrites brackets and a parallel copy of the sequence, then builds the nucleotide list from
     * them; every insertion goes into both buffers at the same index so they stay aligned
     * character for character.
     */
    private void normalizeBrackets() {
        StringBuffer brackets2 = new StringBuffer(brackets);
        StringBuffer sequence2 = new StringBuffer(sequence);

        // A gap goes between every ')(' so a closing run and the next opening run never touch,
        // e.g. '(.)(.)' becomes '(.)-(.)'; the length is re-read each pass because it grows.
        for (int i = 0; i < brackets2.length() - 1; i++) {
            if (brackets2.charAt(i) == ')' && brackets2.charAt(i + 1) == '(') {
                brackets2.insert(i + 1, gapChar);
                sequence2.insert(i + 1, gapChar);
            }
        }

        // Pad with gaps until every opening run has a closing run of the same length
        boolean todo = true;
        // Each pass pairs each closing run with the most recent unmatched opening run on the
        // stack; the first mismatch inserts one gap and stops the scan, so passes repeat until one
        // makes no insertion.
        while (todo) {
            char prev = ' ';
            int i = 0;
            Stack<Span> stack = new Stack<Span>();
            todo = false;
            for (int j = 0; j < brackets2.length() && !todo; j++) {

                char ch = brackets2.charAt(j);
                if (ch == '(' && prev != '(') {
                    i = j;
                }
                if (ch != '(' && prev == '(') {
                    stack.push(new Span(i, j - i));
                }
                if (ch == ')' && prev != ')') {
                    i = j;
                }
                // At the last character the run includes j itself, hence l++.
                if (ch != ')' && prev == ')' || j + 1 == brackets2.length()) {
                    if (!stack.empty()) {
                        int l = j - i;
                        if (j + 1 == brackets2.length()) {
                            l++;
                        }
                        Span span = stack.pop();
                        // Closing run too short: a gap splits the opening run at span.start +
                        // span.length - l so its last l brackets form their own run, e.g. span (0,
                        // 3) with l = 2 inserts at index 1.
                        if (l < span.length) {
                            brackets2.insert(span.start + span.length - l, gapChar);
                            sequence2.insert(span.start + span.length - l, gapChar);
                            todo = true;
                        } else if (l > span.length) {
                            brackets2.insert(i + span.length, gapChar);
                            sequence2.insert(i + span.length, gapChar);
                            todo = true;
                        }
                    }
                }
                prev = ch;
            }
        }

        // Counts leading and trailing ':' or '.' characters and pads the shorter end with gaps
        // until both counts match, e.g. 3 leading and 1 trailing append 2 gaps; when equal, one
        // gap goes on each side.
        int lhGaps = 0;
        for (int i = 0; i < brackets2.length() && (brackets2.charAt(i) == ':' || brackets2.charAt(i) == '.'); i++) {
            lhGaps++;
        }

        int rhGaps = 0;
        for (int i = brackets2.length() - 1; i >= 0 && (brackets2.charAt(i) == ':' || brackets2.charAt(i) == '.'); i--) {
            rhGaps++;
        }
        int difference = lhGaps - rhGaps;
        if (difference > 0) {
            for (int i = 0; i < lhGaps - rhGaps; i++) {
                brackets2.append(gapChar);
                sequence2.append(gapChar);
            }
        } else if (lhGaps < rhGaps) {
            int oright = rhGaps;
            int oleft = lhGaps;
            for (int i = 0; i < (oright - oleft); i++) {
                brackets2.insert(0, gapChar);
                sequence2.insert(0, gapChar);
            }
        } else {
            brackets2.insert(0, gapChar);
            sequence2.insert(0, gapChar);
            brackets2.append(gapChar);
            sequence2.append(gapChar);
        }
        // Two braces at each end wrap the whole string; below they are matched like brackets,
        // giving an enclosing pair of runs.
        brackets2.insert(0, '{');
        brackets2.insert(0, '{');
        brackets2.append('}');
        brackets2.append('}');
        sequence2.insert(0, '{');
        sequence2.insert(0, '{');
        sequence2.append('}');
        sequence2.append('}');

        // Builds one nucleotide per character, its position being the index in the padded string;
        // a stack matches each '(' or '{' with the next ')' or '}' and sets the partner on both
        // ends.
        Stack<Nucleotide2> pairs = new Stack<Nucleotide2>();
        int nucleotideIndex = 0;
        for (int i = 0; i < brackets2.length(); i++) {
            char ch = brackets2.charAt(i);
            Nucleotide2 nl = new Nucleotide2(sequence2.charAt(i), i);
            if (ch != '{' && ch != '}' && ch != '-') {
                nl.setIndex(nucleotideIndex);
                nucleotideIndex++;
            } else {
                nl.markArtificial();
                nl.setIndex(-1);
            }
            nucleotides.add(nl);
            if (ch == '{' || ch == '(') {
                pairs.push(nl);
            }
            if (ch == '}' || ch == ')') {
                Nucleotide2 pairedNucl = pairs.pop();
                nl.setPartner(pairedNucl);
                pairedNucl.setPartner(nl);
            }
        }
        this.brackets = brackets2.toString();
    }

    /**
     * Scans the padded brackets for runs of '(' or '{' and the closing runs facing them, treating
     * both kinds alike. Each matched pair of runs yields two elements: one created with kind 1
     * from the runs' outer ends, and one created with kind 2 from their inner ends. A closing run
     * whose length differs from its opening run, or opening runs left unmatched, set failed.
     */
    private void findHelices() {
        char prev = ' ';
        int i = 0;
        Stack<Span> stack = new Stack<Span>();
        StringBuffer brackets2 = new StringBuffer(brackets);
        List<HelixLoop> bottomsStack = new ArrayList<HelixLoop>();

        int count = 0;
        for (int j = 0; j < brackets2.length(); j++) {
            int k = j;
            char ch = brackets2.charAt(k);
            if ((ch == '(' && prev != '(') || (ch == '{' && prev != '{')) {
                i = k;
            }
            if ((ch != '(' && prev == '(') || (ch != '{' && prev == '{')) {
                stack.push(new Span(i, k - i));
            }
            if ((ch == ')' && prev != ')') || (ch == '}' && prev != '}')) {
                i = k;
            }
            // The final character also ends a closing run; k is then advanced by one so l counts
            // that character.
            if (((ch != ')' && prev == ')') || (ch != '}' && prev == '}')) || ((ch == '}' || ch == ')') && (k == brackets2.length() - 1))) {
                if (!stack.empty() && !failed) {
                    if (brackets2.length() - 1 == k) {
                        k++;
                    }
                    int l = k - i;
                    Span span = stack.pop();
                    if (l != span.length) {
                        failed = true;
                    }
                    if (!failed) {
                        // Kind 1 element spanning from the opening run's first index to the
                        // closing run's last, with the run length l.
                        HelixLoop currentBottom = new HelixLoop(count, 1, span.start, k - 1, l, this, nucleotides);
                        count++;
                        elements.add(currentBottom);
                        stems.add(currentBottom);
                        // E.g. '((..))' at indices 2 to 7: span (2, 2), i = 6, l = 2, so this
                        // element gets 3 and 6 and size (5 - 4) + 3 = 4, the inner pair plus the
                        // two positions between.
                        HelixLoop currentTop = new HelixLoop(count, 2, span.start + l - 1, i - 1 + 1, (i - 1 - (span.start + l)) + 3, this, nucleotides);
                        count++;

                        elements.add(currentTop);
                        helices.add(currentTop);

                        int cnt = 0;
                        currentTop.addNeighbor(currentBottom);
                        currentBottom.addNeighbor(currentTop);
                        // Earlier kind 1 elements that this element contains become its neighbours
                        // and leave bottomsStack, and each one's interior, getEnd() - getStart() -
                        // 1, is subtracted from its size; cnt counts removals so index l2 - cnt
                        // stays on the next unvisited entry.
                        for (int l2 = 0; l2 - cnt < bottomsStack.size(); l2++) {

                            int index = l2 - cnt;
                            HelixLoop peek = bottomsStack.get(index);

                            if (currentTop.contains(peek)) {
                                currentTop.addNeighbor(peek);
                                peek.addNeighbor(currentTop);
                                bottomsStack.remove(index);
                                int peekLength = peek.getEnd() - peek.getStart() - 1;
                                currentTop.setSize((currentTop.getSize() - peekLength));
                                cnt++;
                            }
                        }
                        // Kept so an enclosing element found later can claim it as a neighbour.
                        bottomsStack.add(currentBottom);
                    }
                }
            }
            prev = ch;
        }
        // Opening runs never matched by a closing run mark the layout as failed.
        if (!stack.empty()) {
            failed = true;
        }
    }

    /**
     * Starts from the last kind 2 element after sorting by HelixLoop's natural order. Each round
     * moves remaining elements that are external neighbours of ordered ones into active, appends
     * the largest active element, then appends each neighbour of it whose other neighbour is
     * already in loopOrder.
     */
    private void orderLoops() {
        Collections.<HelixLoop>sort(helices);
        HelixLoop lastElement = helices.get(helices.size() - 1);
        List<HelixLoop> activeNeighbors = new ArrayList<HelixLoop>();
        List<HelixLoop> active = new ArrayList<HelixLoop>();
        activeNeighbors.addAll(lastElement.getExternalNeighbors());

        List<HelixLoop> remaining = new ArrayList<HelixLoop>(helices);
        remaining.remove(lastElement);
        loopOrder.add(lastElement);

        // Runs until every element has left remaining and been picked from active.
        while (!remaining.isEmpty() || !active.isEmpty()) {
            int cnt = 0;
            for (int i = 0; i - cnt < remaining.size(); i++) {
                HelixLoop current = remaining.get(i - cnt);
                if (activeNeighbors.contains(current)) {
                    active.add(current);
                    remaining.remove(i - cnt);
                    cnt++;
                }
            }

            HelixLoop selected = pickLargest(active);
            loopOrder.add(selected);
            active.remove(selected);
            activeNeighbors.addAll(selected.getExternalNeighbors());
            for (HelixLoop n : selected.getNeighbors()) {
                if (loopOrder.contains(n.getOtherNeighbor(selected))) {
                    loopOrder.add(n);
                }
            }
        }
    }

    /**
     * Returns the first element of the largest size; ties keep the earlier one, e.g. sizes 4, 6, 6
     * pick the first 6, and sizes of 0 or less are never picked, giving null.
     */
    private HelixLoop pickLargest(List<HelixLoop> alternatives) {
        int max = 0;
        HelixLoop maxElement = null;
        for (HelixLoop element : alternatives) {
            if (element.getSize() > max) {
                maxElement = element;
                max = element.getSize();
            }
        }
        return maxElement;
    }

    /**
     * Collects the real (non-artificial) nucleotides and resolves the elements of each ordered loop
     */
    private void collectUnpaired() {
        // Every real nucleotide is added, paired or not; drawStructure anchors the start label on
        // the first one.
        for (Nucleotide2 nucl : nucleotides) {
            if (nucl.isReal()) {
                unpairedNucleotides.add(nucl);
            }
        }
        for (HelixLoop helixLoop : loopOrder) {
            helixLoop.resolveElements();
        }
    }

    boolean hasError() {
        return failed;
    }

    /**
     * Each step runs only if failed is still unset; laidOut is set even after a failure, and paint
     * checks both flags.
     */
    public void layout() {
        normalizeBrackets();
        if (!hasError()) {
            findHelices();
        }
        if (!hasError()) {
            orderLoops();
        }
        if (!hasError()) {
            collectUnpaired();
        }
        laidOut = true;
    }

    /**
     * Returns the angle halfway between two angles in degrees along the shorter arc; despite their
     * names aMax holds the smaller and aMin the larger, e.g. 350 and 10 give dist1 = 340, dist2 =
     * 20, so (350 + 10) % 360 = 0.
     */
    private double midAngle(double a1, double a2) {
        double aMax = Math.min(a1, a2);
        double aMin = Math.max(a1, a2);
        double dist1 = aMin - aMax;
        double dist2 = 360 - aMin + aMax;
        double result = 0;
        if (dist1 < dist2) {
            result = (dist1 / 2 + aMax) % 360;
        } else {
            result = aMin + (dist2 / 2);
            result = result % 360;
        }
        return result;
    }

    /**
     * Walks loopOrder, setting each element's angle, scale and centre, painting it when paint is
     * true, and returning the union of the bounds each paint call returns. The first element takes
     * rotation; the next is held as tail, and each following element for which isHelix() is true
     * is placed against its other neighbour relative to that tail. Last come the label for
     * position 1 and a background-coloured dot beside the first real nucleotide.
     */
    public Rect drawStructure(Graphics2D pGraphics, boolean paint) {
        HelixLoop current = null;
        HelixLoop tail = null;
        int i = 1;
        Rect seqBounds;
        // Bounds start as a 1 by 1 rectangle at the origin and grow by union.
        Rect elements = new Rect(0, 0, 1, 1);
        for (Iterator it = loopOrder.iterator(); it.hasNext();) {
            if (i == 1) {
                current = (HelixLoop) it.next();
                current.setAngle(rotation);
                current.setScale(scale);
                elements = elements.union(current.paint(pGraphics, paint));
                i = 0;
                if (it.hasNext()) {
                    tail = (HelixLoop) it.next();
                }

            } else {
                HelixLoop previous = tail;
                HelixLoop helix = (HelixLoop) it.next();
                boolean first = true;
                // Place each following helix next to its neighbouring loop
                while (helix != null && helix.isHelix()) {
                    HelixLoop neighbor = helix.getOtherNeighbor(previous);
                    if (neighbor.isHelix()) {
                        failed = true;
                    }
                    // The pair where the neighbour meets this helix; the angles of its two ends
                    // give the direction the helix leaves in.
                    BasePair2 bp = neighbor.findBoundaryPair(helix);
                    double a1 = bp.first.getAngle();
                    double a2 = bp.second.getAngle();
                    if (a1 < 0 || a2 < 0 || a1 > 360 || a2 > 360) {
                        failed = true;
                    }
                    double midAngle = midAngle(a1, a2);
                    double addition = 0;
                    // The helix is turned a half turn when neither end of the boundary pair is its
                    // start residue.
                    if (!(helix.getStartResidue().equals(bp.first) || helix.getStartResidue().equals(bp.second))) {
                        addition = 180;
                    }

                    helix.setAngle((midAngle + addition) % 360);
                    helix.setScale(scale);

                    Vector2 helixAligner = new Vector2(1, 0);
                    helixAligner.rotate(midAngle);
                    helixAligner.normalize();

                    // Grows by 15 units per two size steps, times scale, e.g. size 5 at scale 1
                    // gives 2 * 15 = 30.
                    double cornerHelixRadius = (helix.getSize() - 1) / 2.0 * (3 * 5) * scale;
                    Vector2 neighborCenter = neighbor.getCenter();
                    // The helix centre lies along the mid-angle direction, the neighbour's radius
                    // plus its own from the neighbour centre.
                    double cornerHelixDist = neighbor.getRadius() + cornerHelixRadius;
                    neighborCenter.add(helixAligner.copy().scale(cornerHelixDist));
                    helix.setCenter(neighborCenter);

                    Vector2 cornerHelixCenter = neighbor.getCenter();

                    // For the first helix of a run only, previous is aligned between its boundary
                    // pair and placed beyond the helix, both radii plus the helix diameter from
                    // the neighbour centre.
                    if (first) {
                        BasePair2 p = previous.findBoundaryPair(helix);
                        previous.alignBetween(p.first, p.second, midAngle);
                        previous.setScale(scale);
                        cornerHelixCenter.add(helixAligner.scale(neighbor.getRadius() + previous.getRadius() + 2 * cornerHelixRadius));
                        previous.setCenter(cornerHelixCenter);
                        Rect pos1 = previous.paint(pGraphics, paint);
                        elements = elements.union(pos1);
                        first = false;
                    }

                    Rect pos2 = helix.paint(pGraphics, paint);
                    elements = elements.union(pos2);

                    if (it.hasNext()) {
                        helix = (HelixLoop) it.next();
                    } else {
                        helix = null;
                    }
                }

                tail = helix;
            }

        }
        // drawNumbering uses this nucleotide's angle and coordinates, so they must be set by this
        // point.
        Nucleotide2 first = unpairedNucleotides.get(0);
        HelixLoop owner = first.getElement();
        if (drawLabel) {
            seqBounds = drawNumbering(first, "1", paint);
            elements = elements.union(seqBounds);
        }
        // Its angle plus half the angular share of one element of the owner, e.g. angle 90 with 12
        // elements gives 90 + 15 = 105.
        double startAngle = (first.getAngle() % 360) + (360.0 / owner.getElements().size() * 0.5);
        startAngle = startAngle % 360;
        Vector2 incr = new Vector2(1, 0);
        incr.rotate(startAngle % 360);
        double r = owner.getRadius();
        Vector2 center = owner.getCenter();
        center.add(incr.scale(r));

        pGraphics.setColor(getBackgroundColor());
        double diameter = 8 * scale;
        // The y term is flipped, centerY - y, so positive layout y is drawn upward on screen.
        if (paint) {
            pGraphics.fillOval((int)(center.x + centerX - diameter / 2 + 1), (int)(centerY - center.y - diameter / 2), (int)diameter, (int)diameter);
        }
        return elements;
    }

    /**
     * Draws the numbering of a position
     *
     * @param origin The nucleotide to number
     * @param num The number to draw
     * @param paint If true, paint the numbering
     * @return The bounds of the numbering label
     */
    private Rect drawNumbering(Nucleotide2 origin, String num, boolean paint) {
        Vector2 direction = new Vector2(1, 0);
        direction.rotate(origin.getAngle());
        direction.normalize();
        Vector2 lineStart = origin.getCoordinates().copy();
        Vector2 lineEnd = origin.getCoordinates().copy();
        Vector2 labelPos = origin.getCoordinates().copy();

        // The tick runs from 10 to 30 units out along the nucleotide's angle and the text sits at
        // 40, each times scale.
        lineStart.add(direction.copy().scale(scale * 10));
        lineEnd.add(direction.copy().scale(scale * 30));
        labelPos.add(direction.copy().scale(scale * 40));

        if (paint) {
            graphics.setColor(this.labelColor);
            graphics.drawLine((int)(lineStart.x + centerX), (int)(centerY - lineStart.y), (int)(lineEnd.x + centerX), (int)(centerY - lineEnd.y));
            graphics.setColor(ColorTools.BLACK);
            graphics.drawString(num, (int)(labelPos.x + centerX), (int)(centerY - labelPos.y));
        }
        // Returned even when nothing is painted, so the measuring pass counts the label; its y
        // stays in layout units, not flipped.
        return new Rect((int)labelPos.x - 5, (int)labelPos.y + 10, 15, 15);
    }

    /**
     * The first pass only measures; centerX and centerY are then moved so the measured bounds'
     * centre lands on the middle of the area, and the second pass paints there.
     */
    public void paint(Graphics g, int x, int y, int w, int h, double scale) {
        graphics = (Graphics2D)g;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (laidOut && !failed) {
            originX = x;
            originY = y;
            width = w;
            height = h;
            centerX = originX + width / 2;
            centerY = originY + height / 2;
            // StructurePainter holds the offset in static fields, so it is set again before each
            // pass.
            StructurePainter.setOffset(centerX, centerY);
            g.setColor(ColorTools.RED);
            g.setColor(ColorTools.BLACK);
            this.scale = scale;
            Rect bounds = drawStructure(graphics, false);
            int cBoundsX = bounds.getWidth() / 2 + bounds.getX();
            int cBoundsY = bounds.getHeight() / 2 - bounds.getY();
            // Reduces to centerX - cBoundsX and centerY - cBoundsY, e.g. area centre 200 with
            // bounds at x 10, width 100 gives cBoundsX 60 and centerX 140.
            centerX = centerX + (centerX - (centerX + cBoundsX));
            centerY = centerY - (centerY - (centerY - cBoundsY));
            StructurePainter.setOffset(centerX, centerY);
            drawStructure(graphics, true);
            g.setColor(ColorTools.GREEN);
        }
    }

    /**
     * Only stores the inputs; layout() must be called before paint draws anything.
     */
    public PopupMenuStyler(RnaSecondaryStructure rnass, Component component) {
        this.component = component;
        sequence = rnass.getSequence();
        brackets = rnass.getBrackets();
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public void setDrawLabel(boolean drawLabel) {
        this.drawLabel = drawLabel;
    }

    public Color getBackgroundColor() {
        return component.getBackground();
    }
}
