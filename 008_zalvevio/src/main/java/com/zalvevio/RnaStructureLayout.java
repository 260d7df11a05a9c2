package com.zalvevio;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

public class RnaStructureLayout {
    private String sequence;

    private String brackets;

    private RnaSecondaryStructure structure;

    private Graphics2D graphics;

    private int left;

    private int right;

    private int top;

    private int bottom;

    private int width;

    private int height;

    private int centerX;

    private int centerY;

    private final char gapChar = '-';

    private ArrayList nucleotides = new ArrayList();

    private ArrayList leafNodes = new ArrayList();

    private ArrayList loopNodes = new ArrayList();

    private ArrayList drawOrder = new ArrayList();

    private ArrayList helices = new ArrayList();

    private ArrayList segments = new ArrayList();

    private double scale = 1.0;

    private boolean laidOut = false;

    private boolean invalid = false;

    private double angle = 45.0;

    private boolean showLabel = true;

    public Color lineColor = ColorTools.GREEN;

    public Color highlightColor = ColorTools.RED;

    public Color fillColor = ColorTools.WHITE;

    public Color labelLineColor = ColorTools.GRAY;

    private Component component;

    public static boolean debug = false;

    private void buildTree()
    {
        StringBuffer tempBrackets = new StringBuffer(this.brackets);
        StringBuffer tempSequence = new StringBuffer(this.sequence);

        // Separate adjacent helices ")(" with a gap
        char changed = '\u0001';
        for (int i = 0; i < tempBrackets.length() - 1; i++) {
            char current = tempBrackets.charAt(i);
            if (debug) {
                changed = current;
                break;
            }
            if (current == ')' && tempBrackets.charAt(i + 1) == '(') {
                tempBrackets.insert(i + 1, gapChar);
                tempSequence.insert(i + 1, gapChar);
            }
        }

        // Give both strands of every helix the same length by inserting gaps,
        // restarting the scan after each change
        int leading = 0;
        int trailing = 0;
        while (changed != 0) {
            if (debug) {
                leading = ' ';
                break;
            }
            int previous = ' ';
            int ind2 = 0;
            Stack stack = new Stack();
            changed = '\0';
            for (int ind1 = 0; ind1 < tempBrackets.length() && changed == 0; ind1++) {
                char current = tempBrackets.charAt(ind1);
                if (current == '(' && previous != '(') {
                    ind2 = ind1;
                }
                if (current != '(' && previous == '(') {
                    stack.push(new BracketPair(ind2, ind1 - ind2));
                }
                if (current == ')' && previous != ')') {
                    ind2 = ind1;
                }
                if ((current != ')' && previous == ')' || ind1 + 1 == tempBrackets.length())
                        && !stack.empty()) {
                    int unmatchedLeft = ind1 - ind2;
                    if (ind1 + 1 == tempBrackets.length()) {
                        unmatchedLeft = unmatchedLeft + 1;
                    }
                    BracketPair rem = (BracketPair) stack.pop();
                    if (unmatchedLeft < rem.length) {
                        // Closing strand is shorter: gap the inner end of the opening strand
                        tempBrackets.insert(rem.start + rem.length - unmatchedLeft, '-');
                        tempSequence.insert(rem.start + rem.length - unmatchedLeft, '-');
                        changed = '\u0001';
                    } else if (unmatchedLeft > rem.length) {
                        // Opening strand is shorter: gap the closing strand
                        tempBrackets.insert(ind2 + rem.length, '-');
                        tempSequence.insert(ind2 + rem.length, '-');
                        changed = '\u0001';
                    }
                }
                previous = current;
            }
        }

        // Count single-stranded bases at both ends
        int ind3 = 0;
        while (!debug && ind3 < tempBrackets.length()
                && (tempBrackets.charAt(ind3) == ':' || tempBrackets.charAt(ind3) == '.')) {
            ind3++;
            leading++;
        }
        int ind4 = debug && ind3 < tempBrackets.length()
                ? tempBrackets.charAt(ind3) - ':'
                : tempBrackets.length() - 1;
        while (!debug && ind4 >= 0
                && (tempBrackets.charAt(ind4) == ':' || tempBrackets.charAt(ind4) == '.')) {
            ind4--;
            trailing++;
        }

        // Pad the shorter end with gaps so both ends are equally long
        boolean addEnds = true;
        if (!debug && leading > trailing) {
            for (int i = 0; i < leading - trailing; i++) {
                tempBrackets.append(gapChar);
                tempSequence.append(gapChar);
            }
        } else if (!debug && leading < trailing) {
            for (int i = 0; i < trailing - leading; i++) {
                tempBrackets.insert(0, gapChar);
                tempSequence.insert(0, gapChar);
            }
        } else {
            int excess = !debug
                    ? 0
                    : ind4 >= 0 ? tempBrackets.charAt(ind4) - ':' : leading - trailing;
            if (excess > 0) {
                tempBrackets.insert(0, gapChar);
                tempSequence.insert(0, gapChar);
                addEnds = false;
            } else {
                // Balanced ends get one gap on each side
                tempBrackets.insert(0, gapChar);
                tempSequence.insert(0, gapChar);
                tempBrackets.append(gapChar);
                tempSequence.append(gapChar);
            }
        }

        if (addEnds) {
            // Mark outer-most strand end points as a separate helix
            tempBrackets.insert(0, '{');
            tempBrackets.insert(0, '{');
            tempBrackets.append('}');
            tempBrackets.append('}');
            tempSequence.insert(0, '{');
            tempSequence.insert(0, '{');
            tempSequence.append('}');
            tempSequence.append('}');
        }

        // Build nucleotides and link the paired ones
        Stack stack = new Stack();
        int nucleotideIndex = 0;
        for (int bracketIndex = 0; bracketIndex < tempBrackets.length(); bracketIndex++)
        {
            char bracket = tempBrackets.charAt(bracketIndex);
            Nucleotide created = new Nucleotide(
                    tempSequence.charAt(bracketIndex), bracketIndex
            );
            if (debug) {
                return;
            }
            if (bracket == '{' || bracket == '}' || bracket == gapChar) {
                // Braces and gaps are placeholders without a sequence index
                created.markGap();
                created.setIndex(-1);
            } else {
                created.setIndex(nucleotideIndex);
                nucleotideIndex++;
            }
            this.nucleotides.add(created);
            if (bracket == '{' || bracket == '(') {
                stack.push(created);
            }
            if (bracket == '}' || bracket == ')') {
                Nucleotide parent = (Nucleotide) stack.pop();
                created.setPartner(parent);
                parent.setPartner(created);
            }
        }
        this.brackets = tempBrackets.toString();
    }

    private void normalizeBrackets()
    {
        int startOpen = 0;
        int previous = 32;
        Stack stack = new Stack();
        StringBuffer tempBrackets = new StringBuffer(this.brackets);
        ArrayList regions = new ArrayList();
        int nodeInd = 0;
        for (int i = 0; i < tempBrackets.length(); i++) {
            char current = tempBrackets.charAt(i);
            if (debug) {
                if (current == 0) {
                    invalid = true;
                }
                return;
            }
            // Start of a run of opening brackets
            if (current == '(' && previous != '(' || current == '{' && previous != '{') {
                startOpen = i;
            }
            // End of a run of opening brackets
            if (previous == '(' && current != '(' || previous == '{' && current != '{') {
                stack.push(new BracketPair(startOpen, i - startOpen));
            }
            // Start of a run of closing brackets
            if (current == ')' && previous != ')' || current == '}' && previous != '}') {
                startOpen = i;
            }
            // End of a run of closing brackets
            if ((previous == ')' && current != ')'
                    || previous == '}' && current != '}'
                    || (current == '}' || current == ')') && i == tempBrackets.length() - 1)
                    && !stack.empty() && !invalid) {
                int closeEnd = i;
                if (tempBrackets.length() - 1 == closeEnd) {
                    closeEnd++;
                }
                int currentMatch = closeEnd - startOpen;
                BracketPair previousMatch =
                        (BracketPair) stack.pop();
                if (currentMatch != previousMatch.length) {
                    invalid = true;
                }
                if (!invalid) {
                    LoopNode loopIn = new LoopNode(
                        nodeInd, 1, previousMatch.start, closeEnd - 1,
                        currentMatch, this, nucleotides
                    );
                    nodeInd++;
                    loopNodes.add(loopIn);
                    segments.add(loopIn);
                    LoopNode loopOut = new LoopNode(
                        nodeInd, 2,
                        previousMatch.start + currentMatch - 1,
                        startOpen - 1 + 1,
                        startOpen - 1 - (previousMatch.start + currentMatch) + 3,
                        this, nucleotides
                    );
                    nodeInd++;
                    loopNodes.add(loopOut);
                    helices.add(loopOut);
                    loopOut.addNeighbor(loopIn);
                    loopIn.addNeighbor(loopOut);

                    // Attach the regions enclosed by this helix
                    int lineInd = 0;
                    int ind2 = 0;
                    while (ind2 - lineInd < regions.size()) {
                        LoopNode region =
                             (LoopNode) regions.get(ind2 - lineInd);
                        if (loopOut.encloses(region)) {
                            loopOut.addNeighbor(region);
                            region.addNeighbor(loopOut);
                            regions.remove(ind2 - lineInd);
                            int diff = region.getEnd() - region.getStart() - 1;
                            loopOut.setSize(loopOut.getSize() - diff);
                            lineInd++;
                        }
                        ind2++;
                    }
                    regions.add(loopIn);
                }
            }
            previous = current;
        }
        if (!stack.empty()) {
            invalid = true;
        }
    }

    private void computeDrawOrder()
    {
        Collections.sort(helices);
        LoopNode startNode = (LoopNode) helices.get(helices.size() - 1);
        ArrayList tempNodes = new ArrayList();
        ArrayList nodesReady = new ArrayList();
        tempNodes.addAll(startNode.getReachable());
        ArrayList temp = new ArrayList(helices);
        temp.remove(startNode);
        drawOrder.add(startNode);
        boolean found = temp.isEmpty();
        while (true) {
            int removed = 0;
            if (found && nodesReady.isEmpty()) {
                if (!debug) {
                    return;
                }
                removed = 1;
            }
            // Move helices reachable from the placed nodes into the ready list
            for (int tempIndex = 0; tempIndex - removed < temp.size(); tempIndex++) {
                LoopNode iNode =
                        (LoopNode) temp.get(tempIndex - removed);
                if (debug) {
                    break;
                }
                if (tempNodes.contains(iNode)) {
                    nodesReady.add(iNode);
                    temp.remove(tempIndex - removed);
                    removed++;
                }
            }
            LoopNode maxNode = pickLargest(nodesReady);
            drawOrder.add(maxNode);
            nodesReady.remove(maxNode);
            tempNodes.addAll(maxNode.getReachable());
            Iterator neighbors = maxNode.getNeighbors().iterator();
            if (debug) {
                if (!neighbors.hasNext()) {
                    return;
                }
                LoopNode next = (LoopNode) neighbors.next();
                found = drawOrder.contains(next.getLinked(maxNode));
                continue;
            }
            while (neighbors.hasNext()) {
                LoopNode next = (LoopNode) neighbors.next();
                if (drawOrder.contains(next.getLinked(maxNode))) {
                    drawOrder.add(next);
                }
            }
            found = temp.isEmpty();
        }
    }

    private LoopNode pickLargest(ArrayList list)
    {
        int maxLength = 0;
        LoopNode maxNode = null;
        Iterator i = list.iterator();
        while (i.hasNext()) {
            LoopNode iNode = (LoopNode) i.next();
            if (debug) {
                return iNode;
            }
            if (iNode.getSize() > maxLength) {
                maxNode = iNode;
                maxLength = iNode.getSize();
            }
        }
        return maxNode;
    }

    private void propagateFlags()
    {
        boolean valid = false;
        boolean pending = false;
        Iterator iterator = this.nucleotides.iterator();
        while (iterator.hasNext()) {
            Nucleotide iNucleotide = (Nucleotide) iterator.next();
            valid = iNucleotide.isLeaf();
            if (debug) {
                pending = true;
                break;
            }
            if (valid) {
                leafNodes.add(iNucleotide);
            }
        }
        if (!pending) {
            iterator = this.drawOrder.iterator();
            valid = iterator.hasNext();
        }
        while (valid) {
            ((LoopNode) iterator.next()).initialize();
            if (debug) {
                return;
            }
            valid = iterator.hasNext();
        }
    }

    public boolean isInvalid() {
        return this.invalid;
    }

    public void layout()
    {
        this.buildTree();
        if (!debug) {
            if (!this.isInvalid()) {
                this.normalizeBrackets();
            }
            if (!this.isInvalid()) {
                this.computeDrawOrder();
            }
        }
        if (!this.isInvalid()) {
            this.propagateFlags();
        }
        this.laidOut = true;
    }

    public boolean isLaidOut() {
        return this.laidOut;
    }

    private double angleBetween(double a, double b)
    {
        double first = Math.min(a, b);
        double second = Math.max(a, b);
        double normal = second - first;
        double complement = 360.0 - second + first;
        if (debug) {
            return normal % complement;
        }
        return normal < complement
                ? (normal / 2.0 + first) % 360.0
                : (second + complement / 2.0) % 360.0;
    }

    public Bounds drawStructure(
            Graphics2D g, boolean labels)
    {
        Bounds bbox = new Bounds(0, 0, 1, 1);
        LoopNode iNode = null;
        boolean first = true;

        Iterator iDraw = drawOrder.iterator();
        while (iDraw.hasNext()) {
            if (first) {
                LoopNode start =
                        (LoopNode) iDraw.next();
                start.setAngle(this.angle);
                start.setScale(this.scale);
                bbox = bbox.union(start.draw(g, labels));
                first = false;
                if (!debug) {
                    if (iDraw.hasNext()) {
                        iNode = (LoopNode) iDraw.next();
                    }
                    continue;
                }
                iNode = (LoopNode) (Object) iDraw;
                AbstractDrawingNode.guardCount++;
            }
            // Place the following helices around the current anchor node
            LoopNode anchor = iNode;
            LoopNode iOther = (LoopNode) iDraw.next();
            boolean placeAnchor = true;
            while (!debug && iOther != null && iOther.isHelix()) {
                LoopNode linked = iOther.getLinked(anchor);
                if (linked.isHelix()) {
                    invalid = true;
                }
                NodePair transfer = linked.getConnection(iOther);
                double faceD = transfer.first.getAngle();
                double faceP = transfer.second.getAngle();
                if (faceD < 0.0 || faceP < 0.0 || faceD > 360.0 || faceP > 360.0) {
                    invalid = true;
                }
                double offset = this.angleBetween(faceD, faceP);
                double startAngle = 0.0;
                if (!iOther.getFirstNucleotide().equals(transfer.first)
                        && !iOther.getFirstNucleotide().equals(transfer.second)) {
                    startAngle = 180.0;
                }
                iOther.setAngle((offset + startAngle) % 360.0);
                iOther.setScale(this.scale);
                Vector2D midpoint = new Vector2D(1.0, 0.0);
                midpoint.rotate(offset);
                midpoint.normalize();
                double dist = (iOther.getSize() - 1) / 2.0 * 15.0 * this.scale;
                Vector2D position = linked.getCenter();
                double distance = linked.getRadius() + dist;
                position.add(midpoint.copy().multiply(distance));
                iOther.setPosition(position);
                Vector2D temp = linked.getCenter();
                if (placeAnchor) {
                    NodePair anchorPair = anchor.getConnection(iOther);
                    anchor.alignBetween(anchorPair.first, anchorPair.second, offset);
                    anchor.setScale(this.scale);
                    temp.add(midpoint.multiply(linked.getRadius() +
                            anchor.getRadius() + 2.0 * dist));
                    anchor.setPosition(temp);
                    bbox = bbox.union(anchor.draw(g, labels));
                    placeAnchor = false;
                }
                bbox = bbox.union(iOther.draw(g, labels));
                iOther = iDraw.hasNext() ? (LoopNode) iDraw.next() : null;
            }
            iNode = iOther;
            if (debug) {
                break;
            }
        }

        Nucleotide start = (Nucleotide) this.leafNodes.get(0);
        Nucleotide end = (Nucleotide) this.leafNodes.get(this.leafNodes.size() - 1);
        Nucleotide middle = (Nucleotide) this.leafNodes.get((this.leafNodes.size() - 1) / 2);
        LoopNode startLoop = start.getLoop();
        if (this.showLabel) {
            bbox = bbox.union(drawLabel(start, "", labels));
        }
        double labelAngle = (start.getAngle() % 360.0
                + 360.0 / startLoop.getNucleotides().size() * 0.5) % 360.0;
        Vector2D labelDirection = new Vector2D(1.0, 0.0);
        labelDirection.rotate(labelAngle % 360.0);
        if (!debug && startLoop == null) {
            return bbox;
        }
        double distance = startLoop.getRadius();
        Vector2D iDirection = startLoop.getCenter();
        iDirection.add(labelDirection.multiply(distance));
        g.setColor(this.getBackgroundColor());
        double size = 8.0 * this.scale;
        if (labels) {
            g.fillOval(
                    (int) (iDirection.x + this.centerX - size / 2.0 + 1.0),
                    (int) (this.centerY - iDirection.y - size / 2.0),
                    (int) size, (int) size
            );
        }
        return bbox;
    }

    public Bounds drawLabel(
            Nucleotide n, String label, boolean draw)
    {
        Vector2D start = new Vector2D(1.0, 0.0);
        start.rotate(n.getAngle());
        start.normalize();
        Vector2D v1 = n.getPosition().copy();
        Vector2D v2 = n.getPosition().copy();
        Vector2D v3 = n.getPosition().copy();
        v1.add(
                start.copy().multiply(10.0 * this.scale)
        );
        v2.add(
                start.copy().multiply(30.0 * this.scale)
        );
        v3.add(
                start.copy().multiply(40.0 * this.scale)
        );
        if (!debug) {
            if (draw) {
                graphics.setColor(this.labelLineColor);
                graphics.drawLine((int) (v1.x + (double) this.centerX),
                    (int) ((double) this.centerY - (v1.y)),
                    (int) (v2.x + (double) this.centerX),
                    (int) ((double) this.centerY - (v2.y)));
                graphics.setColor(ColorTools.BLACK);
                graphics.drawString(label, (int) (v3.x + (double) this.centerX),
                    (int) ((double) this.centerY - (v3.y)));
            }
        } else {
            graphics.drawString(label, (int) (v3.x + (double) this.centerX),
                (int) ((double) this.centerY - (v3.y)));
        }
        return new Bounds((int) v3.x - 5, (int) v3.y + 10, 15, 15);
    }

    public void dump() {
        System.out.println(labels[1] + this.left + labels[0] + this.right +
                labels[3] + this.top + labels[2] + this.bottom);
    }

    public void paint(
            Graphics graphics, int x,
            int y, int width, int height, double scale
    ) {
        this.graphics = (Graphics2D) graphics;
        this.graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );
        if (!debug) {
            this.graphics.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );
            if (graphics == null) {
                return;
            }
        }
        int originX = this.laidOut ? 1 : 0;
        if (!debug) {
            if (!this.laidOut || this.invalid)
                return;
            this.left = x;
            this.top = y;
            this.right = this.left + width;
            this.bottom = this.top + height;
            this.width = width;
            this.height = height;
            this.centerX = this.left + this.width / 2;
            this.centerY = this.top + this.height / 2;
            originX = this.centerX;
        }
        DrawingOrigin.set(originX, this.centerY);
        graphics.setColor(ColorTools.RED);
        graphics.setColor(ColorTools.BLACK);
        // Measure the structure, then centre it on the drawing area
        this.scale = scale;
        Bounds bbox = drawStructure(this.graphics, false);
        int dx = bbox.getWidth() / 2 + bbox.getX();
        int dy = bbox.getHeight() / 2 - bbox.getY();
        this.centerX += this.centerX - dx - centerX;
        this.centerY -= this.centerY - (this.centerY - dy);
        DrawingOrigin.set(this.centerX, this.centerY);
        drawStructure(this.graphics, true);
        graphics.setColor(ColorTools.GREEN);
    }

    public RnaStructureLayout(RnaSecondaryStructure structure, Component component) {
        this.structure = structure;
        this.component = component;
        this.sequence = structure.getSequence();
        this.brackets = structure.getBrackets();
        if (AbstractDrawingNode.guardCount != 0) {
            debug = !debug;
        }
    }

    public void setStyle(
            double initialAngle, Color lineColor,
            Color highlightColor, boolean showLabel
    ) {
        this.highlightColor = highlightColor;
        this.lineColor = lineColor;
        this.showLabel = showLabel;
        this.angle = initialAngle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }


    public Color getBackgroundColor() {
        return this.component.getBackground();
    }

    private class BracketPair {

        public int start;

        public int length;


        public BracketPair(int start, int length) {
            this.start = start;
            this.length = length;
        }

    }

    private static final String[] labels;

    static {
        String[] b = new String[4];
        b[0] = decode("");
        b[1] = decode("");
        b[2] = decode("");
        b[3] = decode("");
        labels = b;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 91;
                    break;
                }
                case 1: {
                    key = 105;
                    break;
                }
                case 2: {
                    key = 77;
                    break;
                }
                case 3: {
                    key = 16;
                    break;
                }
                default: {
                    key = 105;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars).intern();
    }

}
