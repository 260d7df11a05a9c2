/*
 * Draws restriction-enzyme cut sites as small triangles around a circular sequence view, adds one
 * label per hit to a circular label layout, and turns label and ring mouse events into highlight,
 * selection and menu actions. Drawing and labelling both read per-cutter hit lists from the info
 * provider; these lists are indexed in parallel with its cutters and colors, and cutters whose
 * list is null or that should not show are skipped. One RestrictionSiteListener handles both the
 * label callbacks and the inner ring mouse handler, so both act through the same highlight source.
 * The ring handler maps a mouse point back to a sequence coordinate by inverting the angle formula
 * used for drawing, then asks CutSiteUtil for the nearest cuts.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.circular.LabelInfo;
import com.zalvevio.plugins.editors.graphics.circular.LabelLayout;
import com.zalvevio.plugins.editors.graphics.circular.LabelMouseListener;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteUtil.CutCandidate;
import com.zalvevio.plugins.editors.graphics.sequence.info.CutSiteUtil.NearestCuts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CircularRestrictionSiteNode extends ChildDrawingNode implements LabelMouseListener {

    /**
     * One shared one-unit stroke for the marker outlines of every node.
     */
    private static final Stroke outlineStroke = new BasicStroke(1.0f);

    private final SequenceTypeEditor editor;
    private final PositionProvider positionProvider;
    private final RestrictionSiteInfoProvider infoProvider;
    private final Sequence sequence;
    private final boolean selectionEnabled;
    /**
     * Reused for every marker; drawCutMarker resets it before building each new shape.
     */
    private final GeneralPath path = new GeneralPath();
    private final RestrictionSiteListener interactionHandler;

    CircularRestrictionSiteNode(
            PositionProvider positionProvider,
            SequenceTypeEditor editor,
            RestrictionSiteInfoProvider infoProvider,
            Sequence sequence, boolean selectionEnabled) {
        this.positionProvider = positionProvider;
        this.editor = editor;
        this.infoProvider = infoProvider;

        this.sequence = sequence;
        this.selectionEnabled = selectionEnabled;
        // Must be assigned before the next line, because the SiteDragHandler constructor reads
        // this field and passes it on.
        interactionHandler = new RestrictionSiteMouseHandler(editor, infoProvider);
        addMouseInputListener(new SiteDragHandler());
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean select, DrawingLayer layer, double x, double y, double width, double height) {

        // All three stay 0 in this method, so markers sit on the base radius and drawCutMarker
        // takes its branch that adds a one-unit offset.
        float radial = 0;
        float lineHeight = 0;
        float markerWidth = 0;
        List<RestrictionHit>[] cs = infoProvider.getCuts(sequence);
        if (cs == null) {
            return DrawingResult.NORMAL;
        }
        // A hit counts as highlighted only when the editor's highlighted object is a
        // RestrictionSite holding this very hit instance.
        Object hlo = editor.getHighlightedObject();
        RestrictionHit hlCut = null;
        // Cutter index of the highlighted hit, used to look up its cutter and color later; -1
        // means none.
        int hlCut2 = -1;

        Color selectionColor = SelectionTools.getSelectionFrameColor(editor);
        List<RestrictionSite> selObjs = editor.getSelectedObjects(RestrictionSite.class);
        List<Pair<Integer, RestrictionHit>> selectedCuts = null;
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] == null) {
                continue;
            }

            boolean shouldShow = infoProvider.shouldShow(i);
            if (!shouldShow) {
                continue;
            }
            SequenceCutter sc = infoProvider.getCutters()[i];
            Color c = infoProvider.getColor(i);
            for (Iterator<RestrictionHit> it = cs[i].iterator(); it.hasNext();) {
                RestrictionHit hit = it.next();
                boolean highlighted = hlo instanceof RestrictionSite && ((RestrictionSite) hlo).hit == hit;
                boolean selected2 = isSelected(sc, hit, selObjs);
                // Plain hits are painted at once, and selected and highlighted ones are painted
                // afterwards, so they end up on top of overlapping plain markers.
                if (!(highlighted || selected2)) {
                    drawCutMarker(g2d, sc, hit, radial, lineHeight, markerWidth, c, false, false, selectionColor);

                }
                if (highlighted) {
                    hlCut = hit;
                    hlCut2 = i;
                }
                if (selected2) {
                    if (selectedCuts == null) {
                        selectedCuts = new ArrayList<>();
                    }
                    selectedCuts.add(Pair.of(i, hit));
                }
            }
        }
        // A hit that is both selected and highlighted is drawn here with both flags set. hlCut is
        // then cleared so the final highlight pass does not draw it a second time.
        if (selectedCuts != null) {
            for (Pair<Integer, RestrictionHit> p : selectedCuts) {
                int i = p.left();
                RestrictionHit hit = p.right();
                Color c = infoProvider.getColor(i);
                drawCutMarker(g2d, infoProvider.getCutters()[i], hit, radial, lineHeight, markerWidth, c, hlCut == hit, true, selectionColor);
                if (hlCut == hit) {
                    hlCut = null;
                    hlCut2 = -1;
                }
            }
        }

        if (hlCut != null) {
            Color c = infoProvider.getColor(hlCut2);
            drawCutMarker(g2d, infoProvider.getCutters()[hlCut2], hlCut, radial, lineHeight, markerWidth, c, true, false, selectionColor);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * A match needs the same sequence instance and the same cutter instance, while hits are
     * compared with equals. An empty selection list returns false.
     */
    private boolean isSelected(SequenceCutter sc, RestrictionHit hit, List<RestrictionSite> selObjs) {
        for (RestrictionSite site : selObjs) {
            if (site.sequence != sequence) {
                continue;
            }
            if (site.cutter == sc && site.hit.equals(hit)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one closed triangle per cut position on each strand into the shared path, then fills
     * and outlines them all in one pass. Plus-strand triangles sit outside the circle with their
     * tip on it, and minus-strand triangles sit inside.
     */
    private void drawCutMarker(Graphics2D g2d, SequenceCutter sc, RestrictionHit rh, float radial, float lineHeight, float markerWidth, Color c, boolean highlighted, boolean selected, Color selectionColor) {
        float height = 3f;
        // With a half-base of 3, a depth of 3·√3 ≈ 5.196 makes each triangle equilateral with side
        // 6.
        float markerWidth2 = (float) Math.sqrt(3) * height;
        int start = rh.getPos();
        int[] posStartFragment = sc.getCutsOnPlusStrand();
        int[] bottomStartFragment = sc.getCutsOnMinusStrand();
        if (!rh.isOnPosStrand()) {
            // Reverse-strand hit: mirror the cut offsets within the pattern and swap strands
            int l = sc.getPattern().length();
            // Example: pattern length 8, plus cut 2 and minus cut 4 become plus 8−4 = 4 and minus
            // 8−2 = 6 for a hit on the reverse strand.
            int[] tmp = new int[posStartFragment.length];
            for (int i2 = 0; i2 < tmp.length; ++i2) {
                tmp[i2] = l - posStartFragment[i2];
            }
            posStartFragment = new int[bottomStartFragment.length];
            for (int i2 = 0; i2 < posStartFragment.length; ++i2) {
                posStartFragment[i2] = l - bottomStartFragment[i2];
            }
            bottomStartFragment = tmp;
        } else {
            // Copies are made so that the in-place shift below writes into new arrays rather than
            // into the arrays returned by the cutter.
            posStartFragment = posStartFragment.clone();
            bottomStartFragment = bottomStartFragment.clone();
        }
        // Turns offsets within the pattern into sequence positions: a hit at position 100 with
        // offset 4 puts the cut at 104.
        for (int i2 = 0; i2 < posStartFragment.length; ++i2) {
            int n = i2;
            posStartFragment[n] = posStartFragment[n] + start;
        }
        for (int i2 = 0; i2 < bottomStartFragment.length; ++i2) {
            int n = i2;
            bottomStartFragment[n] = bottomStartFragment[n] + start;
        }

        path.reset();
        float offset = 0f;
        // The comparison holds for the calls made here (both 0), so every triangle's base is
        // pushed one unit further from the circle.
        if (radial == markerWidth) {
            offset = 1.0f;
        }
        // scaleX comes from the drawing node. The hit test in SiteDragHandler uses the same
        // 100·scaleX radius, so the two must change together.
        float baseRadius = 100.0f * (float) scaleX;
        // Plus-strand cuts: triangles pointing inward from outside the circle
        for (int i = 0; i < posStartFragment.length; ++i) {
            int pos = posStartFragment[i];
            // x = sin(a) and y = cos(a) with a = π − coordinate. hitTestCut recovers the
            // coordinate as π − atan2(x, y).
            final double angle = Math.PI - positionProvider.getCoordinate(pos, 1);
            float r = baseRadius + radial;
            final float x = sine(angle);
            final float y = cosine(angle);

            path.moveTo(x * r, y * r);
            // (y, −x) is the unit tangent at the point, so the two base corners lie ±3 units along
            // the circle from the radial line through the tip.
            path.lineTo(x * (r + markerWidth2 + offset) + y * height, y * (r + markerWidth2 + offset) - x * height);
            path.lineTo(x * (r + markerWidth2 + offset) - y * height, y * (r + markerWidth2 + offset) + x * height);
            path.closePath();
        }

        // Minus-strand cuts: triangles pointing outward from inside the circle
        for (int i = 0; i < bottomStartFragment.length; ++i) {
            int pos = bottomStartFragment[i];
            final double angle = Math.PI - positionProvider.getCoordinate(pos, 1);
            float r = baseRadius + radial;
            final float x = sine(angle);
            final float y = cosine(angle);
            path.moveTo(x * r, y * r);
            path.lineTo(x * (r - markerWidth2 - offset) + y * height, y * (r - markerWidth2 - offset) - x * height);
            path.lineTo(x * (r - markerWidth2 - offset) - y * height, y * (r - markerWidth2 - offset) + x * height);
            path.closePath();
        }
        // Called before the fill and outline, so they are painted over whatever the highlight
        // draws.
        if (highlighted) {
            HighlightTools.highlight(g2d, path, 1f);
        }
        g2d.setStroke(outlineStroke);
        g2d.setColor(c);
        g2d.fill(path);
        // Selected markers get the editor's selection frame color as their outline; all others get
        // black.
        g2d.setColor(selected ? selectionColor : Color.BLACK);
        g2d.draw(path);
        
    }

    /**
     * Blends each RGB channel 70% toward white and keeps alpha: pure red (1, 0, 0) becomes (1,
     * 0.7, 0.7).
     */
    private Color lighten(Color c) {
        float[] m = c.getRGBComponents(null);
        return new Color(0.7f + 0.3f * m[0], 0.7f + 0.3f * m[1], 0.7f + 0.3f * m[2], m[3]);
    }

    private float sine(final double angle) {
        return (float) Math.sin(angle);
    }

    private float cosine(final double angle) {
        return (float) Math.cos(angle);
    }

    /**
     * Adds one italic label for each visible hit, unless the name mode is NONE or there are no
     * cuts. It repeats drawCutMarker's strand mirroring and shifting to find where the label is
     * anchored.
     */
    @Override
    public void setLayout(LabelLayout layout) {
        NameMode nameMode = infoProvider.getNameMode();
        if (nameMode == NameMode.NONE) {
            return;
        }
        List<RestrictionHit>[] cs = infoProvider.getCuts(sequence);
        if (cs == null) {
            return;
        }
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] == null) {
                continue;
            }

            boolean shouldShow = infoProvider.shouldShow(i);
            if (!shouldShow) {
                continue;
            }
            SequenceCutter sc = infoProvider.getCutters()[i];
            for (Iterator<RestrictionHit> it = cs[i].iterator(); it.hasNext();) {
                RestrictionHit hit = it.next();
                int start = hit.getPos();
                int[] posStartFragment = sc.getCutsOnPlusStrand();
                int[] bottomStartFragment = sc.getCutsOnMinusStrand();
                if (!hit.isOnPosStrand()) {
                    int l = sc.getPattern().length();
                    int[] tmp = new int[posStartFragment.length];
                    for (int i2 = 0; i2 < tmp.length; ++i2) {
                        tmp[i2] = l - posStartFragment[i2];
                    }
                    posStartFragment = new int[bottomStartFragment.length];
                    for (int i2 = 0; i2 < posStartFragment.length; ++i2) {
                        posStartFragment[i2] = l - bottomStartFragment[i2];
                    }
                    bottomStartFragment = tmp;
                } else {
                    posStartFragment = posStartFragment.clone();
                    bottomStartFragment = bottomStartFragment.clone();
                }
                for (int i2 = 0; i2 < posStartFragment.length; ++i2) {
                    int n = i2;
                    posStartFragment[n] = posStartFragment[n] + start;
                }
                for (int i2 = 0; i2 < bottomStartFragment.length; ++i2) {
                    int n = i2;
                    bottomStartFragment[n] = bottomStartFragment[n] + start;
                }

                // A hit is labelled at its first plus-strand cut position only. A cutter with no
                // plus-strand cuts gives no label.
                if (posStartFragment.length > 0) {
                    int pos = posStartFragment[0];
                    // This angle is measured from π/2, not from the π used for the markers. A
                    // negative result is wrapped by adding 2π before it is passed to LabelInfo.
                    final double angle = Math.PI / 2 - positionProvider.getCoordinate(pos, 1);
                    // The label owner is a CutCandidate, which the mouse callbacks below check
                    // for. The label background is the cutter color lightened.
                    LabelInfo label = new LabelInfo(new RestrictionSite(sc, hit, sequence), new CutCandidate(sc, hit, 0, false), sc.getName(), lighten(infoProvider.getColor(i)), Color.BLACK,
                            editor.getTextLayoutModel().getFont().deriveFont(Font.ITALIC), angle < 0 ? angle + 2 * Math.PI : angle, 0);
                    layout.addLabel(label);
                }
            }
        }
    }

    /**
     * Wraps a candidate as a site on this node's sequence, the form used by the highlight and menu
     * calls.
     */
    private RestrictionSite toSite(CutCandidate candidate) {
        return new RestrictionSite(candidate.cutter, candidate.hit, sequence);
    }

    /**
     * Acts only while this node's handler is the editor's highlight source and the editor is in
     * the default mouse mode, and only on the left button. A single click updates the editor
     * selection; a double click selects the recognition pattern in the sequence.
     */
    @Override
    public void onLabelDrag(LabelInfo la, MouseEvent me) {
        if (!editor.isHighlightSource(interactionHandler)
                || editor.getMouseMode() != MouseMode.PLATFORM_DEFAULT_MODE) {
            return;
        }
        if (la.getOwner() instanceof CutCandidate && me.getButton() == MouseEvent.BUTTON1) {
            if (me.getClickCount() == 1) {
                CutCandidate cc = (CutCandidate) la.getOwner();
                if (selectionEnabled) {
                    RestrictionSite site = new RestrictionSite(cc.cutter, cc.hit, sequence);
                    editor.updateSelection(site, me);
                }
            } else if (me.getClickCount() == 2) {
                CutCandidate cc = (CutCandidate) la.getOwner();
                boolean linear = sequence.isLinear();
                int l = sequence.getLength();
                // The region runs from the hit position to that position plus the pattern length:
                // a 6-base pattern at position 10 gives 10 to 16.
                Region r = new Region(cc.hit.getPos(), cc.hit.getPos() + cc.cutter.getPattern().length(), Region.STRAND_UNDEFINED);
                if (!linear) {
                    // On a circular sequence the region is passed through
                    // RegionTools.getCircularized with the sequence length.
                    r = RegionTools.getCircularized(r, l);
                }
                sequence.getSelection().setRegion(r);
            }
        }
    }

    /**
     * Pressing a cut-site label clears the current highlight; labels owned by anything else are
     * ignored.
     */
    @Override
    public void onLabelPress(LabelInfo la, MouseEvent me) {
        if (la.getOwner() instanceof CutCandidate) {
            interactionHandler.clearHighlight(this);
        }
    }

    /**
     * Highlights the clicked site through the shared handler and consumes the event, so it is not
     * handled again.
     */
    @Override
    public void onLabelClick(LabelInfo la, MouseEvent me) {
        if (la.getOwner() instanceof CutCandidate) {
            interactionHandler.highlightSite(this, toSite((CutCandidate) la.getOwner()), me);
            me.consume();
        }
    }

    /**
     * The site menu is shown only while this node's handler is the highlight source.
     */
    @Override
    public void onLabelRelease(LabelInfo la, MouseEvent me) {
        if (!editor.isHighlightSource(interactionHandler)) {
            return;
        }
        if (la.getOwner() instanceof CutCandidate) {
            interactionHandler.showSiteMenu(toSite((CutCandidate) la.getOwner()), me);
            me.consume();
        }
    }

    /**
     * Ring hit-testing for the inherited CutSiteMouseHandler logic. It accepts points within 7.5
     * units of the marker circle and searches cuts on position-provider track 1.
     */
    private final class SiteDragHandler extends CutSiteMouseHandler {
        public SiteDragHandler() {
            super(CircularRestrictionSiteNode.this.sequence, CircularRestrictionSiteNode.this.editor, CircularRestrictionSiteNode.this.interactionHandler,
                    CircularRestrictionSiteNode.this.selectionEnabled);
        }

        @Override
        protected boolean isEnabledFor(MouseEvent me) {
            // Every event is accepted; filtering happens through the ring-distance test.
            return true;
        }

        @Override
        protected CutSiteUtil.CutCandidate findCutAt(MouseEvent me) {
            // At scaleX 1 this is π/90, about 2°. Region lookups use the tighter π/120, about
            // 1.5°, and both shrink as scaleX grows.
            double tolerance = Math.PI / (90 * scaleX);
            return hitTestCut(me, tolerance).containingCut;
        }

        @Override
        protected CutSiteUtil.NearestCuts findRegionAt(MouseEvent me) {
            double tolerance = Math.PI / (120 * scaleX);
            return hitTestCut(me, tolerance);
        }

        /**
         * Points outside the ring return a NearestCuts with all members null or false, so callers
         * get no cut rather than null.
         */
        private NearestCuts hitTestCut(MouseEvent me, double tolerance) {
            ClcMouseEvent cme = (ClcMouseEvent) me;
            final double x = cme.getDoubleX();
            final double y = cme.getDoubleY();
            double radius = 100 * scaleX;
            // At scaleX 1 the radius is 100, so distances from 92.5 to 107.5 pass, a band 15 units
            // wide.
            if (Math.abs(Math.sqrt(x * x + y * y) - radius) > 15.0 / 2) {
                return new CutSiteUtil.NearestCuts(null, false, null, null, false);
            }
            // atan2(x, y) returns the angle that drawCutMarker fed to sin and cos, so π minus it
            // is the position-provider coordinate.
            double t = Math.atan2(x, y);
            t = Math.PI - t;
            NearestCuts cuts = CutSiteUtil.findNearestCuts(sequence, true, infoProvider, positionProvider, 1, t, tolerance);
            return cuts;
        }

        /**
         * Uses the same 7.5-unit ring test as hitTestCut, so region events and cut lookups agree
         * on which points count.
         */
        @Override
        protected boolean isRegionEvent(MouseEvent me) {
            ClcMouseEvent cme = (ClcMouseEvent) me;
            final double x = cme.getDoubleX();
            final double y = cme.getDoubleY();
            double radius = 100 * scaleX;
            if (Math.abs(Math.sqrt(x * x + y * y) - radius) > 15.0 / 2) {
                return false;
            } else {
                return true;
            }
        }

    }
}
