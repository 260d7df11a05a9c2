package com.zalvevio.graphics.rna;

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

/**
 * RNA secondary structure drawing class.
 */
public class RnaDrawer {
    /**
     * The graphics used for the last drawing.
     */
    private Graphics2D gp;

    /**
     * The minimum x value of the drawing area.
     */
    private int minx;

    /**
     * The minimum of the y coordinate value.
     */
    private int miny;

    /**
     * The length of the x axis in the drawing area.
     */
    private int xlen;

    /**
     * The length of the y axis in the drawing area.
     */
    private int ylen;

    /**
     * The center x position of the drawing area.
     */
    private int centerx;

    /**
     * The center y position of the drawing area.
     */
    private int centery;

    /**
     * Placeholder character for artificial bases.
     */
    private final char newbase = '-';

    /**
     * The list of all bases that have been used to create the RNA
     * structure.
     */
    private final List<Base> bases = new ArrayList<Base>();

    /**
     * The list of real bases  (not corrections and not
     * entries in the bracket notation that are missing
     * bases.
     */
    private final List<Base> realBases = new ArrayList<Base>();
    
    /**
     * This list contains all substructures [loops and helixes.
     */
    private final List<SubStructure> organizer = new ArrayList<SubStructure>();

    /**
     * This list contains the logical drawing order of the
     * available substructures in the given inputs.
     */
    private final List<SubStructure> drawingList = new ArrayList<SubStructure>();

    /**
     * This list contains the loops in the structures which
     * have been identified.
     */
    private final List<SubStructure> loops = new ArrayList<SubStructure>();

    /**
     * This list contains the helixes in the structures which
     * have been identified.
     */
    private final List<SubStructure> helixes = new ArrayList<SubStructure>();

    /**
     * The scale factor for the structures [1 = default].
     * 0.5 = 1/2 default size.
     */
    private double scale = 1;
    
    /**
     * The sequence of the RNA.
     */
    private final String sequence;

    /**
     * The bracket notation of the RNA.
     */
    private String brackets;

    /**
     * When this flag is true, calculation has
     * been completed and the structure is drawable.
     * No modification of the parameters should occur
     * afterwards.
     */
    private boolean ready = false;

    /**
     * When this flag is true, an error
     * occurred during parsing of the bracket notation.
     */
    private boolean errors = false;

    /**
     * This is a visual rotation of the entire drawn structure
     * given in degrees relative to a horizontal line.
     */
    private double rotationAngle = 45;

    /**
     * This is a boolean that indicates whether
     * extra information should be displayed for the
     * RNA structure.
     */
    private boolean drawBaseInfo = true;

    /**
     * Color for paired bases.
     */
    Color pairedColor = ColorTools.GREEN;

    /**
     * Color for unpaired bases.
     */
    Color unpairedColor = ColorTools.RED;

    /**
     * Color for lines drawn when drawBaseInfo is true.
     */
    Color lineColor = ColorTools.GRAY;
    
    /**
     * Regularize structure - pads the bracket notation with
     * artificial bases so opening and closing runs match,
     * balances the unpaired ends, wraps everything in an
     * artificial outer pair and creates the bases.
     */
    private void regularizeStructure() {
        // Every insertion goes into brackets and sequence at the same index, so position b in one
        // still matches position b in the other.
        final StringBuffer sb = new StringBuffer(brackets);
        final StringBuffer seq = new StringBuffer(sequence);
        // A ')' directly followed by '(' gets an artificial base between them. Because of that
        // base, the same spot is not matched again.
        for (int i = 0; i < sb.length() - 1; i++) {
            if (sb.charAt(i) == ')' && sb.charAt(i + 1) == '(') {
                sb.insert(i + 1, newbase);
                seq.insert(i + 1, newbase);
            }
        }
        // Repeats until a full scan inserts nothing. Each scan stops at its first insertion,
        // because inserting shifts every later index.
        boolean change = true;
        while (change) {
            char last = ' ';
            int start = 0;
            final Stack<Interval> st = new Stack<Interval>();
            change = false;
            for (int k = 0; k < sb.length() && !change; k++) {
                final int index = k;
                final char cur = sb.charAt(index);
                if (cur == '(' && last != '(') {
                    start = index;
                }
                if (cur != '(' && last == '(') {
                    // An opening run has ended; its start and length wait on the stack for the
                    // matching closing run.
                    st.push(new Interval(start, index - start));
                }
                if (cur == ')' && last != ')') {
                    start = index;
                }
                // A closing run has ended, or the text ends. At the last character the run is
                // counted inclusively, hence the extra one.
                if ((cur != ')' && last == ')' || index + 1 == sb.length()) && !st.empty()) {
                    int len = index - start;
                    if (index + 1 == sb.length()) {
                        len++;
                    }
                    final Interval val = st.pop();
                    // The shorter run is padded by one artificial base. Example: an opening run at
                    // 0 of length 3 and a closing run of length 2 insert at 0 + 3 - 2 = 1.
                    if (len < val.len) {
                        sb.insert(val.start + val.len - len, newbase);
                        seq.insert(val.start + val.len - len, newbase);
                        change = true;
                    } else if (len > val.len) {
                        sb.insert(start + val.len, newbase);
                        seq.insert(start + val.len, newbase);
                        change = true;
                    } 
                }
                last = cur;
            }
        }
        // Counts unpaired ':' or '.' at each end and pads the shorter end with artificial bases,
        // e.g. two leading and none trailing appends two. Equal ends get one on each side.
        int count1 = 0;
        int count2 = 0;
        int i = 0;
        while (i < sb.length() && (sb.charAt(i) == ':' || sb.charAt(i) == '.')) {
            i++;
            count1++;
        }
        i = sb.length() - 1;
        while (i >= 0 && (sb.charAt(i) == ':' || sb.charAt(i) == '.')) {
            i--;
            count2++;
        }
        if (count1 > count2) {
            final int dif = count1 - count2;
            for (int j = 0; j < dif; j++) {
                sb.append(newbase);
                seq.append(newbase);
            }
        } else if (count1 < count2) {
            final int dif = count2 - count1;
            for (int j = 0; j < dif; j++) {
                sb.insert(0, newbase);
                seq.insert(0, newbase);
            }
        }
        else { // insert on both sides if equal
        	sb.insert(0, newbase);
        	seq.insert(0, newbase);
        	sb.append(newbase);
        	seq.append(newbase);
        }
        // Both strings are wrapped in two artificial openers and closers, so the whole molecule
        // sits inside an outer pair.
        sb.insert(0, '{');
        sb.insert(0, '{');
        sb.append('}');
        sb.append('}');
        seq.insert(0, '{');
        seq.insert(0, '{');
        seq.append('}');
        seq.append('}');
        final Stack<Base> st = new Stack<Base>();
        int realPos = 0;
        // pos is the index in the padded text; realPos counts only characters that are neither
        // braces nor placeholders.
        for (int b = 0; b < sb.length(); b++) {
            final char ch = sb.charAt(b);
            final Base base = new Base(seq.charAt(b), b);
            if (ch == '{' || ch == '}' || ch == newbase) {
            	base.setArtificial();            	
            	base.setRealPos(-1);
            } else {
            	base.setRealPos(realPos);
            	realPos++;            	
            }
            bases.add(base);
            // Braces and parentheses share one stack, so each closer pairs with the latest
            // unmatched opener of either kind. A closer with nothing open makes pop throw
            // EmptyStackException.
            if (ch == '{' || ch == '(') {
                st.push(base);
            }
            if (ch == '}' || ch == ')') {
                final Base opener = st.pop();
                base.setPairing(opener);
                opener.setPairing(base);
            }
        }
        // Later steps read this padded notation, whose indices match the bases list.
        brackets = sb.toString();
    }

    /**
     * Determines all substructures of the RNA. Each substructure is either a helix or a loop.
     */
    private void determineSubStructures() {
        char last = ' ';
        int start = 0;
        final Stack<Interval> st = new Stack<Interval>();
        final StringBuffer sb = new StringBuffer(brackets);
        final List<SubStructure> attachlist = new ArrayList<SubStructure>();
        int id = 0;
        // This is the same run scan as in the padding step, with '{' and '}' runs treated like
        // parentheses.
        for (int k = 0; k < sb.length(); k++) {
            int index = k;
            final char cur = sb.charAt(index);
            if (cur == '(' && last != '(' || cur == '{' && last != '{') {
                start = index;
            }
            if (cur != '(' && last == '(' || cur != '{' && last == '{') {
                st.push(new Interval(start, index - start));
            }
            if (cur == ')' && last != ')' || cur == '}' && last != '}') {
                start = index;
            }
            if ((cur != ')' && last == ')' || cur != '}' && last == '}' ||
                    ((cur == '}' || cur == ')') && index == sb.length() - 1))) {
                if (!st.empty() && !errors) {
                    if (sb.length() - 1 == index) {
                        index++;
                    }
                    // At the last character, index is moved one past the end, so len is the
                    // closing run length in every case.
                    final int len = index - start;
                    final Interval val = st.pop();
                    // Runs that still differ in length mark the structure as erroneous; nothing
                    // further is built after that.
                    if (len != val.len) {
                        errors = true;
                    }
                    if (!errors) {
                        // Helices and loops get consecutive ids, helix first, so helices get even
                        // ids and loops odd ones. The helix spans from the opening run start to
                        // the closing run end.
                        final SubStructure helix = new SubStructure(id, 1, val.start, index - 1, len, this, bases);
                        id++;
                        organizer.add(helix);
                        helixes.add(helix);
                        // The loop runs from the innermost opener to the innermost closer.
                        // Example: openers at 2 to 4 and closers from 9 give start 4, end 9, size
                        // 9 - 1 - 5 + 3 = 6, that is positions 4 to 9.
                        final SubStructure loop = new SubStructure(id, 2, val.start + len - 1,
                                start - 1 + 1, start - 1 - (val.start + len) + 3, this, bases);
                        id++;
                        organizer.add(loop);
                        loops.add(loop);
                        loop.attach(helix);
                        helix.attach(loop);
                        int sub = 0;
                        // attachlist holds helices not yet claimed by an enclosing loop. Closing
                        // runs are met innermost first, so inner helices are waiting when their
                        // loop appears. sub corrects the index for removed entries.
                        for (int i = 0; i - sub < attachlist.size(); i++) {
                            final int index2 = i - sub;
                            final SubStructure helixX = attachlist.get(index2);
                            if (loop.contains(helixX)) {
                                loop.attach(helixX);
                                helixX.attach(loop);
                                attachlist.remove(index2);
                                // Bases strictly inside the attached helix no longer count toward
                                // this loop's size.
                                final int dif = helixX.getEnd() - helixX.getStart() - 1;
                                loop.setSize(loop.size() - dif);
                                sub++;
                            }
                        }
                        attachlist.add(helix);
                    }
                }
            }
            last = cur;
        }
        // Opening runs left without a closing run mark the structure as erroneous.
        if (!st.empty()) {
            errors = true;
        }
    }
    
    /**
     * Determines the order of the drawing and the position of all the
     * elements to draw.
     */
    private void determineDrawingList() {
        // The order comes from SubStructure's own comparison; the last loop after sorting is drawn
        // first.
        Collections.sort(loops);
        final SubStructure big = loops.get(loops.size() - 1);
        final List<SubStructure> adjacent = new ArrayList<SubStructure>();
        final List<SubStructure> wait = new ArrayList<SubStructure>();
        adjacent.addAll(big.adjacentLoops());
        final List<SubStructure> left = new ArrayList<SubStructure>(loops);
        left.remove(big);
        drawingList.add(big);
        // Each round moves every loop in left that is adjacent to a listed loop into wait. It then
        // lists the largest waiting loop, followed by its helices whose other end is already
        // listed. The list thus reads: a loop, then the helices tying it to placed loops.
        // drawStructures depends on that order.
        while (!left.isEmpty() || !wait.isEmpty()) {
            int sub = 0;
            for (int i = 0; i - sub < left.size(); i++) {
                final SubStructure s = left.get(i - sub);
                if (adjacent.contains(s)) {
                    wait.add(s);
                    left.remove(i - sub);
                    sub++;
                }
            }
            final SubStructure large = findLargest(wait);
            drawingList.add(large);
            wait.remove(large);
            adjacent.addAll(large.adjacentLoops());
            final List<SubStructure> helixCon = large.connectedTo();
            final Iterator<SubStructure> iter = helixCon.iterator();
            while (iter.hasNext()) {
                final SubStructure h = iter.next();
                if (drawingList.contains(h.otherEnd(large))) {
                   drawingList.add(h);
                }
            }
        }
    }
    
    /**
     * Finds the largest substructure in the list.
     * @param list - List of SubStructures
     * @return - The largest in the list.
     */
    private SubStructure findLargest(List<SubStructure> list) {
        // Returns null for an empty list or when no size exceeds zero; on ties the first one wins.
        SubStructure large = null;
        int max = 0;
        final Iterator<SubStructure> iter = list.iterator();
        while (iter.hasNext()) {
            final SubStructure s = iter.next();
            if (s.size() > max) {
                large = s;
                max = s.size();
            }
        }
        return large;
    }
    
    /**
     * Initializes all structures. Called automatically
     * from calculate.
     */
    private void initStructures() {
        
        Iterator<Base> iter = bases.iterator();
        while (iter.hasNext()) {
            final Base b = iter.next();
            if (b.isReal()) {
                realBases.add(b);
            }
        }
        
        final Iterator<SubStructure> iter1 = drawingList.iterator();
        while (iter1.hasNext()) {
            final SubStructure s = iter1.next();
            s.init();
        }        
    }
    

    /**
     * Returns true when errors are present.
     * @return - errors flag.
     */
    boolean errors() {
        return errors;
    }

    /**
     * Calculate drawing positions, but draw nothing.
     */
    public void calculate() {
        // Each step runs only if the earlier ones raised no error. ready is set even after an
        // error, so draw checks both flags.
        regularizeStructure();
        if (!errors()) {
            determineSubStructures();
        }
        if (!errors()) {
            determineDrawingList();
        }
        if (!errors()) {
            initStructures();
        }
        ready = true;
    }

    /**
     * Returns true when the calculation has been performed.
     * @return - ready flag.
     */
    boolean ready() {
        return ready;
    }

    /**
     * Calculates the mid angle of two other
     * angles.
     * @param a1 - angle 1 (0-360)
     * @param a2 - angle 2( 0-360)
     * @return mid angle (0-360)
     */
    private double midAngle(double a1, double a2) {
        // Midpoint of the shorter arc between the two angles. Examples: 30 and 90 give 60; 350 and
        // 10 give 0. Opposite angles such as 0 and 180 give 270.
        final double min = Math.min(a1,a2);
        final double max = Math.max(a1,a2);
        final double dif1 = max-min;
        final double dif2 = 360-max+min;
        if(dif1 < dif2) {
            return (dif1/2 + min) % 360;
        }
        return (max + dif2/2) % 360;
    }
    
    /**
     * Draw all structures correctly.
     * @param gp - graphics
     * @param drawit - draw the stuff.
     * @return VecRectangle with dimensions
     */
    public VecRectangle drawStructures(Graphics2D gp, boolean drawit) {
        boolean doFirst = true;
        SubStructure last = null;
        // Starts as a 1 by 1 box at the origin, so the origin is always inside the result.
        VecRectangle box = new VecRectangle(0,0,1,1);
        Iterator<SubStructure> iter = drawingList.iterator();
        while (iter.hasNext()) {
            // The first entry is the starting loop and is placed only by the global rotation and
            // scale. The entry after it, if any, is a loop and is held in last.
            if (doFirst) {
                SubStructure s = iter.next();
                s.rotate(rotationAngle);
                s.scale(scale);
                box = box.createUnion(s.draw(gp, drawit));
                doFirst = false;
                if (iter.hasNext()) {
                    last = iter.next();
                }
            } else {
                SubStructure loop = last;
                SubStructure helix = iter.next();
                boolean drawLoop = true;
                // Consumes the helices after the current loop. seed is the already placed loop at
                // the helix's other end. The new loop is placed from the first helix only.
                while (helix != null && helix.isHelix()) {
                    SubStructure seed = helix.otherEnd(loop);
                    if (seed.isHelix()) {
                        errors = true;
                    }
                    BasePair p = seed.connectedBy(helix);
                    double angle1 = p.b1.getAngle();
                    double angle2 = p.b2.getAngle();
                    if (angle1 < 0 || angle2 < 0 || angle1 > 360 || angle2 > 360) {
                        errors = true;
                    }
                    // The helix points along the midpoint of the angles of the two seed bases that
                    // bind it.
                    double rotangle = midAngle(angle1, angle2);
                    double distortion = 0;
                    // When the helix does not start at a base of that pair, it is attached at its
                    // far end and is turned round by 180 degrees.
                    if (!helix.getStartBase().equals(p.b1) && !helix.getStartBase().equals(p.b2)) {
                        distortion = 180;
                    }
                    helix.rotate((rotangle + distortion) % 360);
                    helix.scale(scale);
                    final Vec unit = new Vec(1,0);
                    unit.rotate(rotangle);
                    unit.normalize();
                    double len = helix.size() - 1;
                    // Half the helix length at 15 units per step, e.g. size 5 at scale 1 gives 4 /
                    // 2 * 15 = 30.
                    double d = len/2*15*scale;
                    Vec transvec = seed.getPosition();
                    // From the seed's position, the helix moves the seed radius plus half its
                    // length along that direction. The new loop moves the seed radius plus its own
                    // radius plus the full helix length.
                    final double ext = seed.radius() + d;
                    transvec.add(unit.copy().mul(ext));
                    helix.translate(transvec);
                    Vec transLoop = seed.getPosition();
                    if (drawLoop) {
                        p = loop.connectedBy(helix);
                        loop.calcRotation(p.b1, p.b2, rotangle);
                        loop.scale(scale);
                        final double ext2 = seed.radius() + loop.radius() + 2*d;
                        transLoop.add(unit.mul(ext2));
                        loop.translate(transLoop);                        
                        box = box.createUnion(loop.draw(gp, drawit));
                        drawLoop = false;
                    }
                    box = box.createUnion(helix.draw(gp, drawit));
                    if (iter.hasNext()) {
                        helix = iter.next();
                    } else {
                        helix = null;
                    }
                }
                // The first entry that is not a helix is the next loop to place.
                last = helix;
            }
        }
        // Needs at least one real base; an empty list makes get throw.
        final Base b1 = realBases.get(0);
        final SubStructure l1 = b1.getLoop();
        if (drawBaseInfo) {
            box = box.createUnion(addInfo(b1, "1", drawit));
        } 
        double angle1 = b1.getAngle() % 360;
        // Half the angle between neighbouring bases of the first base's loop, e.g. 10 real bases
        // give 18 degrees. The background disc is put on the loop outline that far past the first
        // base.
        double angBase = (360/(double) l1.getRealBases().size()) * 0.5;
        double rotangle = (angle1 + angBase) % 360;
        final Vec unit = new Vec(1,0);
        unit.rotate(rotangle % 360);
        final double ext2 = l1.radius();
        Vec trans = l1.getPosition();
        trans.add(unit.mul(ext2));
        gp.setColor(this.getBackColor());
        double size = 8 * scale;
        if (drawit) {
            gp.fillOval((int) (trans.x+centerx-size/2+1), (int) (centery - trans.y-size/2), (int) size, (int) size);
        }
        return box;
    }
    
    /**
     * Add information about the RNA structure to the graphics
     * and calculate bounding box.
     * @param base - the base to add extra information to
     * @param info - extra information
     * @param drawit - actually draw the information
     * @return bounding box for the information
     */
    private VecRectangle addInfo(Base base, String info, boolean drawit) {
        // Draws with the gp field set by draw, not with the Graphics passed to drawStructures. The
        // tick runs from 10 to 30 units out along the base's angle and the label sits at 40, all
        // scaled. The returned box is a fixed 15 by 15.
        final Vec unit = new Vec(1,0);
        unit.rotate(base.getAngle());
        unit.normalize();
        final Vec start = base.getVec().copy();
        final Vec end = base.getVec().copy();
        final Vec label = base.getVec().copy();
        start.add(unit.copy().mul(10 * scale));
        end.add(unit.copy().mul(30 * scale));
        label.add(unit.copy().mul(40 * scale));
        if (drawit) {
            gp.setColor(lineColor);
            gp.drawLine((int) (start.x + centerx), 
                       (int) (centery - start.y), 
                       (int) (end.x + centerx), 
                       (int) (centery - end.y));
            gp.setColor(ColorTools.BLACK);
            gp.drawString(info, (int) (label.x + centerx), 
                    (int) (centery - label.y));
        }
        return new VecRectangle((int) label.x - 5, (int) label.y + 10, 15, 15);
    }
    /**
     * Draw the RNA structure with the given
     * xpos, ypos, xlen and ylen parameters.
     * @param gp - graphics
     * @param xstart - top left point x
     * @param ystart - top left point y
     * @param xsize - horizontal size of available area
     * @param ysize - vertical size of available area
     * @param scale - scale of the drawing - the larger the scale is, the larger is the RNA drawn
     */
    public void draw(Graphics gp, int xstart, int ystart, int xsize, int ysize, double scale) {

    	this.gp = (Graphics2D) gp;
    	this.gp.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	this.gp.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Rendering hints are set on the given Graphics even when nothing is drawn.
        if (!ready || errors) {
            return; // if errors are present, do not draw something.
        }
        minx = xstart;
        miny = ystart;
        xlen = xsize;
        ylen = ysize;
        centerx = minx + xlen/2;
        centery = miny + ylen/2;
        DrawingTools.init(centerx, centery);
        this.gp.setColor(ColorTools.RED);
        this.gp.setColor(ColorTools.BLACK);
        this.scale = scale;
        
        // The dry run stores all base positions and yields the bounding box used to recenter.
        final VecRectangle box = drawStructures(this.gp, false); // draw dry run.
        final int newcenterx = box.getWidth()/2 + box.getX();
        final int newcentery = box.getHeight()/2 - box.getY();
        // These reduce to centerx - newcenterx and centery - newcentery. DrawingTools keeps its
        // own copy, so it is initialised again before the real pass.
        centerx = centerx - (centerx + newcenterx - centerx);
        centery = centery - (centery - (centery - newcentery));
        DrawingTools.init(centerx, centery);
        drawStructures(this.gp, true); // draw with new correct values.
        this.gp.setColor(ColorTools.GREEN);
    }

    /**
     * Constructor for the rna drawer.
     * @param structure - The RNA secondary structure that is to be drawn.
     * @param component - component where the structure is drawn
     */
    public RnaDrawer(RnaSecondaryStructure structure, Component component) {
    	// The component supplies the background color used to cover lines under letters and at the
    	// first base.
    	this.component = component;
        sequence = structure.getSequence();
        brackets = structure.getBrackets();
    }

    /**
     * Sets the crucial drawing options - which rotation to start out with and which
     * colors to use for which elements.
     * @param rotAngle - RNA rotation angle from horisontal line (0-360)
     * @param paired - Color for paired bases
     * @param unpaired - Color for unpaired bases
     * @param baseInfo - Whether to draw base pair numbers or not.
     */
    void setDrawingOptions(double rotAngle, Color paired, Color unpaired, boolean baseInfo) {
        unpairedColor = unpaired;
        pairedColor = paired;
        drawBaseInfo = baseInfo;
        rotationAngle = rotAngle;
    }

    /**
     * Sets the rotation angle of the entire RNA structure
     * when drawn in degrees. 0 is horisontal, 90 direction is up, etc.
     * @param angle - the angle of the rotation.
     */
    public void setRotationAngle(double angle) {
        rotationAngle = angle;
    }

    /**
     * Sets the flag for whether additional info
     * about a base should be drawn or not.
     * @param baseinfo - should information be drawn?
     */
    public void setDrawBaseInfo(boolean baseinfo) {
        drawBaseInfo = baseinfo;
    }

    /**
     * This private class is for simpler
     * calculation with intervals. It is used only
     * to construct the logical structure of the RNA
     * by storing intervals, then combining the
     * structure to the actual elements  (substructures) in the
     * structure.
     */
    private class Interval {
        /**
         * Start index and length of a run of equal brackets.
         */
        public int start;
        public int len;
        public Interval(int s, int l) {
            start = s;
            len = l;
        }
    }
    
    public Color getBackColor() {
    	return component.getBackground();
    }
    private final Component component;
}
