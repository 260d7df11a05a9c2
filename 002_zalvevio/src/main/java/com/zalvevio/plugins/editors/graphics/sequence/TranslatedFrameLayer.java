/*
 * Draws amino-acid translations of nucleotide sequences as glyphs in a sequence editor layer, from
 * one of three sources: the current selection (frame -1), ORF and CDS features (frame -3), or a
 * fixed reading frame across the visible columns. internalDraw clamps the visible column range and
 * dispatches to one of these paths. The selection and feature paths both go through
 * drawRegionIntervals, which splits a region into intervals and works out a frame for each. All
 * glyph paths end in drawCodonRange, which translates each in-frame codon with translateCodon and
 * paints it through drawCodonGlyph. Subclasses supply the sequence, the selection, the frame test
 * and optionally an alternate indexer; the two codon buffers are scratch space overwritten for
 * every codon, so one instance must not draw from two threads at once.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.util.datastructures.IntervalTree;
import com.zalvevio.api.clc.util.datastructures.Segment;
import com.zalvevio.api.clc.util.datastructures.SegmentContainer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Render the translation of the selected region, ORF:s or CDS:s, using single or three letter code,
 * with stop codons in red and start codons in green.
 */
public abstract class TranslatedFrameLayer extends RenderFlags {

    /**
     * Feature types eligible for translation on the frame -3 path; used to count features, to
     * iterate them and to accept a highlighted feature.
     */
    private static final Set<String> translatableFeatureTypes = CreateSet.of(FeatureTypes.ORF, FeatureTypes.CDS);

    private SequenceTypeEditor editor;
    private AbstractTranslateInfoProvider translateInfoProvider;
    /**
     * Protein alphabet index of the stop symbol '*', compared against translated residues to
     * choose the red color.
     */
    private byte stopSymbolIndex;
    /**
     * Scratch buffers that receive the three residue indices of a codon; translateCodon overwrites
     * them in place, so their contents are valid only until the next codon is translated. Without
     * an alternate indexer the codon goes into reverseCodonBuffer.
     */
    private byte[] codonBuffer = new byte[3];
    private byte[] reverseCodonBuffer = new byte[3];
    protected BasicIndexer indexer;
    /**
     * Frame selector: -1 and -3 pick the selection and feature paths in internalDraw, and any
     * other value is passed to isPositionInFrame for the whole visible range.
     */
    protected int frame;
    /**
     * Used only on the fixed-frame path; region-based drawing takes the strand from each region
     * instead.
     */
    private boolean forwardStrand;

    /**
     * Create a {@code TranslatedFrameLayer}.
     *
     * @param horizontalPositionProvider position provider to use in horizontal direction
     * @param verticalPositionProvider   position provider to use in vertical direction
     * @param editor                     editor supplying glyphs, layout and highlighted object
     * @param translateInfoProvider      provider used for translating codons
     * @param indexer                    indexer mapping alignment coordinates to sequence positions
     * @param frame                      frame passed to {@link #isPositionInFrame(int, int)}; -1 translates the
     *                                   selected region, -3 translates ORF and CDS features
     * @param forwardStrand              flag indicating that codons are translated as they are, without
     *                                   reverse complementing
     */
    public TranslatedFrameLayer(
            PositionProvider horizontalPositionProvider,
            PositionProvider verticalPositionProvider,
            SequenceTypeEditor editor,
            AbstractTranslateInfoProvider translateInfoProvider,
            BasicIndexer indexer,
            int frame,
            boolean forwardStrand) {
        super(horizontalPositionProvider, verticalPositionProvider, -7.5, 7.5);
        this.editor = editor;
        this.translateInfoProvider = translateInfoProvider;
        // Looked up once, so codonColor can compare indices without querying the alphabet for each
        // codon.
        this.stopSymbolIndex = AlphabetTools.getProteinAlphabet().getSymbolIndex('*');
        this.indexer = indexer;
        this.frame = frame;
        this.forwardStrand = forwardStrand;
    }

    @Override
    protected DrawingResult internalDraw(
            Graphics2D graphics2D, boolean b, DrawingLayer drawingLayer, int startInclusive, int endExclusive, double smoothPixelOffset) {
        // At a small horizontal scale no glyphs are drawn; drawSummary handles the range and
        // nothing below runs.
        if (scaleX < 1.0 / 3.0) {
            drawSummary(graphics2D, startInclusive, endExclusive, smoothPixelOffset);
            return DrawingResult.NORMAL;
        }
        AlphabetGlyphInfo proteinInfo;
        // Line layout or a single-letter preference draws one-letter glyphs; otherwise
        // three-letter short names are drawn.
        if (currentPositionProvider == linePositionProvider
                || translateInfoProvider.useSingleLetterCodes()) {
            proteinInfo = editor.getCharGlyphInfo(AlphabetTools.getProteinAlphabet());
        } else {
            proteinInfo = editor.getShortNameGlyphInfo(AlphabetTools.getProteinAlphabet());
        }
        // The range is widened by three columns on each side so codons at the edges are included.
        // It is then clamped to the provider's start and end and to the indexer length; for
        // example, a request of 10..50 within bounds 0..52 becomes 7..52.
        int start = startInclusive - 3;
        if (start < currentPositionProvider.getStartPosition().position) {
            start = currentPositionProvider.getStartPosition().position;
        }
        int end = endExclusive + 3;
        if (end > currentPositionProvider.getEndPosition().position) {
            end = currentPositionProvider.getEndPosition().position;
        }
        if (end > indexer.getLength()) {
            end = indexer.getLength();
        }
        if (frame == -1) {
            drawBaseRegion(graphics2D, start, end, smoothPixelOffset, proteinInfo);
            return DrawingResult.NORMAL;
        }
        if (frame == -3) {
            drawFeatureRegions(graphics2D, start, end, smoothPixelOffset, proteinInfo);
            return DrawingResult.NORMAL;
        }
        // The base just left of the range and the base just right of it are looked up so the edge
        // codons can borrow their outer base. A value of -1 means there is no such base, and
        // drawCodonRange then skips that codon.
        int firstSequenceCodon = -1;
        int firstSequenceCodonPosition = -1;
        if (start > 0) {
            // A negative result is decoded with -(p + 2), the left-neighbour formula used
            // throughout this class; for example, -5 becomes 3. At start 0 there is no left
            // column, and the value stays -1.
            int p = indexer.getSequencePosition(start - 1);
            if (p < 0) {
                p = -(p + 2);
            }
            if (p >= 0) {
                firstSequenceCodon = p;
            }
        }
        // When the range reaches the end of the indexed columns there is no right neighbour, so
        // the last codon keeps -1 as its outer base.
        if (end >= indexer.getLength()) {
            drawCodonRange(graphics2D, start, end, firstSequenceCodon, firstSequenceCodonPosition, smoothPixelOffset, proteinInfo, frame, forwardStrand);
            return DrawingResult.NORMAL;
        }
        // The right neighbour is decoded with -(p + 1), so -5 becomes 4. It is accepted only if it
        // is a valid index into the sequence.
        int p = indexer.getSequencePosition(end);
        if (p < 0) {
            p = -(p + 1);
        }
        if (p < indexer.getSequence().getLength()) {
            firstSequenceCodonPosition = p;
        }
        drawCodonRange(graphics2D, start, end, firstSequenceCodon, firstSequenceCodonPosition, smoothPixelOffset, proteinInfo, frame, forwardStrand);
        return DrawingResult.NORMAL;
    }

    /**
     * Each in-frame column p is taken as the middle base of a codon, with the sequence coordinates
     * one below and one above as its other bases. At the first column the lower base comes from
     * extraSequenceCodon. Where the upper base would equal the sequence coordinate of
     * primaryViewEnd, it comes from extraSequenceCodonPosition instead, which lets codons cross
     * gaps and interval joins. A -1 in either place skips the codon, and each glyph is centered on
     * column p.
     */
    private void drawCodonRange(
            Graphics2D graphics2D, int primaryViewStart,
            int primaryViewEnd,
            int extraSequenceCodon, // Sequence position just before the primary view, or -1.
            int extraSequenceCodonPosition, // Sequence position just after the primary view, or -1.
            double smoothPixelOffset, // Pixel correction for rounded view.
            AlphabetGlyphInfo proteinInfo,
            int sequenceFrame, // Frame offset used for this frame.
            boolean forwardStrand) {
        Sequence sequence = getSequence();
        Alphabet alphabet = sequence.getAlphabet();
        // Every glyph is drawn by translating the graphics and then restoring this transform, so
        // translations never accumulate between codons.
        AffineTransform saveTransform = graphics2D.getTransform();
        int sequencePrimaryEnd = toSequenceCoordinate(primaryViewEnd);
        FontRenderContext frc = graphics2D.getFontRenderContext();
        // Marker glyph drawn in red on alternate-sequence columns that are not part of a matching
        // codon; stopOffsetX centers it horizontally on its column.
        GlyphVector stopGlyph = graphics2D.getFont().createGlyphVector(frc, currentPositionProvider == linePositionProvider ? "X" : "X");
        float stopOffsetX = (float) (-stopGlyph.getLogicalBounds().getCenterX());
        for (int p = primaryViewStart; p < primaryViewEnd; p++) {
            // Only process codons that start in this frame
            if (!isPositionInFrame(sequenceFrame, p)) {
                continue;
            }
            int sequenceCodon = toSequenceCoordinate(p);
            int sequenceCodonPrevious = sequenceCodon - 1;
            if (p == primaryViewStart) {
                sequenceCodonPrevious = extraSequenceCodon;
            }
            int sequenceCodonNext = sequenceCodon + 1;
            if (sequenceCodon + 1 == sequencePrimaryEnd) {
                sequenceCodonNext = extraSequenceCodonPosition;
            }
            if (sequenceCodonPrevious == -1) {
                continue;
            }
            if (sequenceCodonNext == -1) {
                continue;
            }

            // With an alternate indexer, the codon positions are mapped through alignment columns
            // into the alternate sequence. The codon counts as allVisible only if the three mapped
            // positions are consecutive, such as 40, 41, 42; a gap or a negative first result
            // breaks the run.
            BasicIndexer si = getAlternateIndexer();
            if (si != null) {
                int ssp = si.getSequencePosition(RegionTools.convertFirstPosition(sequenceCodonPrevious, indexer));
                int ssc = si.getSequencePosition(RegionTools.convertFirstPosition(sequenceCodon, indexer));
                int sp = si.getSequencePosition(RegionTools.convertFirstPosition(sequenceCodonNext, indexer));
                boolean allVisible = (ssp >= 0 && ssc == ssp + 1 && sp == ssc + 1);

                if (allVisible) {
                    // The codon of the indexer's sequence goes into reverseCodonBuffer, and the
                    // codon at the alternate positions, read from getSequence, goes into
                    // codonBuffer. The glyph drawn is the alternate residue, and the other codon
                    // is passed along for codonColor.
                    byte translatedResidue = translateCodon(alphabet, indexer.getSequence(), sequenceCodonPrevious, sequenceCodon, sequenceCodonNext, forwardStrand, reverseCodonBuffer);
                    byte translatedResidue2 = translateCodon(alphabet, sequence, ssp, ssc, sp, forwardStrand, codonBuffer);
                    graphics2D.translate(currentPositionProvider.getCenterCoordinate(p, scaleX) - smoothPixelOffset, 0);
                    drawCodonGlyph(graphics2D, proteinInfo, codonBuffer, translatedResidue2, reverseCodonBuffer, translatedResidue);
                    graphics2D.setTransform(saveTransform);
                }
                // The columns from the previous base through the next base are scanned. A column
                // holding an alternate residue gets the red marker if that residue lies outside
                // the matched codon, or if no codon matched at all.
                int sequenceCodonAlignmendCoordinates = RegionTools.convertLastPosition(sequenceCodonPrevious, indexer);

                int alignmentLastExclusive = RegionTools.convertLastPosition(sequenceCodonNext + 1, indexer);
                for (int a = sequenceCodonAlignmendCoordinates; a < alignmentLastExclusive; a++) {
                    int ap = si.getSequencePosition(a);
                    if (ap < 0) {
                        continue;
                    }
                    // Mark positions that are not part of the codon in the alternate sequence.
                    if (!allVisible || ap < ssp || ap > sp) {
                        graphics2D.translate(currentPositionProvider.getCenterCoordinate(a, scaleX) - smoothPixelOffset, 0);
                        drawStopGlyph(graphics2D, stopGlyph, stopOffsetX, proteinInfo.offsetY);
                        graphics2D.setTransform(saveTransform);
                    }
                }
                // The alternate path replaces the plain drawing below entirely.
                continue;
            }
            // Plain path: the codon is read from getSequence at the three sequence coordinates and
            // drawn with no comparison codon.
            byte translatedResidue = translateCodon(alphabet, sequence, sequenceCodonPrevious, sequenceCodon, sequenceCodonNext, forwardStrand, reverseCodonBuffer);

            graphics2D.translate(currentPositionProvider.getCenterCoordinate(p, scaleX) - smoothPixelOffset, 0);
            drawCodonGlyph(graphics2D, proteinInfo, reverseCodonBuffer, translatedResidue, null, (byte) -1);
            graphics2D.setTransform(saveTransform);
        }
    }

    /**
     * The color comes from codonColor, and the glyph is picked by the residue index, so
     * translatedResidue must be a valid index into proteinInfo.glyphs and offsetX.
     */
    private void drawCodonGlyph(Graphics2D graphics2D, AlphabetGlyphInfo info, byte[] codon, byte translatedResidue, byte[] reverseCodon, byte reverseTranslatedResidue) {
        graphics2D.setColor(codonColor(codon, translatedResidue, reverseCodon, reverseTranslatedResidue));
        graphics2D.drawGlyphVector(info.glyphs[translatedResidue], info.offsetX[translatedResidue], info.offsetY);
    }

    private void drawStopGlyph(Graphics2D graphics2D, GlyphVector stopGlyph, float offsetX, float offsetY) {
        graphics2D.setColor(ColorTools.RED);
        graphics2D.drawGlyphVector(stopGlyph, offsetX, offsetY);
    }

    /**
     * Reads the three residue indices into buffer and, for the reverse strand, replaces them with
     * the reverse complement before translating; for example, A,C,G becomes complement(G),
     * complement(C), complement(A) = C,G,T. The buffer keeps the codon actually translated, and
     * codonColor later tests that codon for a start codon.
     */
    private byte translateCodon(Alphabet alphabet, Sequence sequence, int codon1, int codon2, int codon3, boolean forwardStrand, byte[] buffer) {
        buffer[0] = sequence.getResidueIndexAt(codon1);
        buffer[1] = sequence.getResidueIndexAt(codon2);
        buffer[2] = sequence.getResidueIndexAt(codon3);
        if (!forwardStrand) {
            // Reverse complement the codon.
            byte first = alphabet.getComplement(buffer[0]);
            buffer[0] = alphabet.getComplement(buffer[2]);
            buffer[1] = alphabet.getComplement(buffer[1]);
            buffer[2] = first;
        }
        return (byte) translateInfoProvider.translate(buffer);
    }

    /**
     * Get the color for a translated codon: red for stop, green for start codons, black otherwise.
     *
     * @param codon                    codon residue indices
     * @param translatedResidue        translated residue of the codon
     * @param reverseCodon             codon used for comparison, may be {@code null}
     * @param reverseTranslatedResidue translated residue of the comparison codon, -1 if none
     * @return the color to draw with
     */
    protected Color codonColor(byte[] codon, byte translatedResidue, byte[] reverseCodon, byte reverseTranslatedResidue) {
        // Stop is tested first, so a codon the provider would also count as a start still draws
        // red. The comparison arguments are not used here; overriding methods receive them.
        if (translatedResidue == stopSymbolIndex) {
            return ColorTools.RED;
        }
        if (translateInfoProvider.isStartCodon(codon)) {
            return ColorTools.GREEN;
        }
        return ColorTools.BLACK;
    }

    /**
     * Get sequence to show.
     *
     * @return the sequence
     */
    protected abstract Sequence getSequence();

    /**
     * Convert an alignment coordinate of this layer to a sequence coordinate.
     *
     * @param alignmentCoordinate alignment coordinate
     * @return the sequence coordinate
     */
    protected int toSequenceCoordinate(int alignmentCoordinate) {
        return RegionTools.convertFromAlignmentCoordinates(alignmentCoordinate, indexer);
    }

    /**
     * Convert region from alignment coordinates to sequence coordinates.
     *
     * @param alignedRegion region in alignment coordinates
     * @return the region in sequence coordinates
     */
    protected Region toSequenceRegion(Region alignedRegion) {
        return RegionTools.convertFromAlignmentCoordinates(alignedRegion, indexer);
    }

    /**
     * Get currently selected region.
     *
     * @return region in view coordinates, {@code null} if nothing is selected
     */
    protected abstract Region getSelectedRegion();

    /**
     * Check if position is in frame.
     *
     * @param frame    frame to check
     * @param position raw alignment position, view position
     * @return true if position is in frame
     */
    protected abstract boolean isPositionInFrame(int frame, int position);

    /**
     * Get alternate indexer if two layers should be aligned together.
     *
     * @return alternate indexer aligned to this for comparisons, {@code null} if none exists
     */
    protected BasicIndexer getAlternateIndexer() {
        // No alternate by default, so drawCodonRange takes the plain path unless a subclass
        // overrides this.
        return null;
    }

    /**
     * Draws translations of ORF and CDS features visible in the range. Features are first
     * collected transitively, and then one feature is chosen per group of overlapping features.
     * User preferences and a highlighted feature can override that choice, and each chosen
     * feature's region is drawn through drawRegionIntervals.
     */
    private void drawFeatureRegions(Graphics2D graphics2D, int primaryViewStart, int primaryViewEnd, double smoothTopLeftOffsetToPrimaryStart, AlphabetGlyphInfo proteinInfo) {
        Sequence s = indexer.getSequence();
        int sequenceStart = RegionTools.convertFromAlignmentCoordinates(primaryViewStart, indexer);
        int sequenceEnd = RegionTools.convertFromAlignmentCoordinates(primaryViewEnd, indexer);
        // Quick exit: nothing is collected or drawn when no translatable feature touches the
        // visible sequence range.
        if (s.getFeatureCount(translatableFeatureTypes, sequenceStart, sequenceEnd) == 0) {
            return;
        }

        Set<Feature> candidates = new HashSet<Feature>();
        int startInclusive = sequenceStart;
        int endExclusive = sequenceEnd;
        int left = sequenceStart;
        int right = sequenceEnd;
        // Widen the searched range until it covers all features overlapping it.
        while (true) {
            for (String type : translatableFeatureTypes) {
                Iterator<Feature> fi = s.getFeatureIterator(type, startInclusive, endExclusive);
                while (fi.hasNext()) {
                    Feature f = fi.next();
                    Region reg = f.getRegion();
                    candidates.add(f);
                    left = Math.min(left, reg.getFirstPos().getMin());
                    right = Math.max(right, reg.getLastPos().getMax());
                }
            }
            if (left == startInclusive && right == endExclusive) {
                break;
            }
            startInclusive = left;
            endExclusive = right;
        }

        // A single candidate skips grouping and is drawn directly at the end of the method.
        if (candidates.size() != 1) {
            // Index candidate features by their extent.
            IntervalTree it = new IntervalTree(0, s.getLength());
            for (Feature f : candidates) {
                Segment ws = featureSegment(it, f);
                it.add(ws);
            }
            Segment ws = new Segment(it.getStart(), it.getEnd());
            List<Segment> allWorks = it.getSegmentsOverlapping(ws);

            // Map each feature overlapping others to the preferred feature among them.
            Map<Feature, Feature> multiOverlapMap = new HashMap<Feature, Feature>();

            Interval view = new SimpleInterval(sequenceStart, sequenceEnd);
            for (Segment segment : allWorks) {

                // We are only interested in finding a single preferred feature for all that are potentially overlapping each other.
                Feature cmpFeature = (Feature) segment.getValue();
                List<Segment> overlapping = it.getSegmentsOverlapping(segment);
                // A feature whose overlap query returns one segment is treated as standing alone
                // and drawn immediately, without entering the map.
                if (overlapping.size() == 1) {
                    Region reg = cmpFeature.getRegion();
                    drawRegionIntervals(graphics2D, primaryViewStart, primaryViewEnd, smoothTopLeftOffsetToPrimaryStart, proteinInfo, RegionTools.convertToAlignmentCoordinates(reg, indexer), reg);
                    continue;
                }
                // Features already assigned by an earlier group are not reconsidered as group
                // leaders.
                if (multiOverlapMap.containsKey(cmpFeature)) {
                    continue;
                }
                // In wrap mode, preserve first position pick.
                if (editor.getLayoutModel().getWrapMode() != 0) {
                    for (Segment other : overlapping) {
                        Feature other2 = (Feature) other.getValue();
                        multiOverlapMap.put(other2, cmpFeature);
                    }
                    continue;
                }
                // Otherwise the feature with the largest intersection with the visible sequence
                // range wins. The comparison is strict, so on a tie the earlier pick stays; for
                // example, overlaps of 30, 50, 50 visited in that order select the first 50.
                Feature selected = cmpFeature;
                int maxIntersect = overlapSize(selected, view);
                for (Segment other : overlapping) {
                    Feature f = (Feature) other.getValue();
                    if (cmpFeature != f) {
                        int cand = overlapSize(f, view);
                        if (maxIntersect < cand) {
                            maxIntersect = cand;
                            selected = f;
                        }
                    }
                }
                for (Segment other : overlapping) {
                    Feature other2 = (Feature) other.getValue();
                    multiOverlapMap.put(other2, selected);
                }
            }
            // Stored user preferences for this sequence are limited to features collected in this
            // pass.
            Set<Feature> userPreferredFeatures = new HashSet<Feature>(translateInfoProvider.getUserPreferredTranslatableFeatures(s.getId()));
            userPreferredFeatures.retainAll(candidates);
            Object ho = editor.getHighlightedObject();
            if (ho instanceof FeatureOnSequence) {
                FeatureOnSequence fos = (FeatureOnSequence) ho;

                // A highlighted translatable feature replaces the preferred features it overlaps.
                if (!userPreferredFeatures.contains(fos.feature)
                        && fos.sequence == s
                        && translatableFeatureTypes.contains(fos.feature.getType())) {
                    Segment ws2 = featureSegment(it, fos.feature);

                    List<Segment> overlapping = it.getSegmentsOverlapping(ws2);
                    for (Segment seg : overlapping) {
                        userPreferredFeatures.remove(seg.getValue());
                    }
                    userPreferredFeatures.add(fos.feature);
                    translateInfoProvider.setUserPreferredTranslatableFeatures(s.getId(), userPreferredFeatures);
                }
            }

            // Starts from each group's chosen feature; then, for every user-preferred feature, the
            // feature its group mapped to is removed and the preferred one is added in its place.
            Set<Feature> preferredFeatures = new HashSet<Feature>(multiOverlapMap.values());
            for (Feature f : userPreferredFeatures) {
                Feature mark = multiOverlapMap.get(f);
                preferredFeatures.remove(mark);
                preferredFeatures.add(f);
            }
            for (Feature f : preferredFeatures) {
                Region reg = f.getRegion();
                drawRegionIntervals(graphics2D, primaryViewStart, primaryViewEnd,
                        smoothTopLeftOffsetToPrimaryStart, proteinInfo, RegionTools.convertToAlignmentCoordinates(reg, indexer), reg);
            }
            return;
        }
        Feature feature = candidates.iterator().next();
        Region reg = feature.getRegion();
        drawRegionIntervals(graphics2D, primaryViewStart, primaryViewEnd, smoothTopLeftOffsetToPrimaryStart, proteinInfo, RegionTools.convertToAlignmentCoordinates(reg, indexer), reg);

    }

    /**
     * Number of bases the feature region shares with the view interval, or 0 when they do not
     * intersect.
     */
    private int overlapSize(Feature feature, Interval view) {
        Region intersection = view.getIntersection(feature.getRegion());
        if (intersection == null) {
            return 0;
        }
        return intersection.getSize();
    }

    /**
     * Builds a segment from the feature's smallest first position to its largest last position,
     * clipped to the container's bounds so it fits the interval tree.
     */
    private Segment featureSegment(SegmentContainer segmentContainer, Feature feature) {
        Region reg = feature.getRegion();
        Segment ws = new Segment(Math.max(segmentContainer.getStart(), reg.getFirstPos().getMin()), Math.min(segmentContainer.getEnd(),
                reg.getLastPos().getMax()), feature);
        return ws;
    }

    /**
     * Nothing is drawn without a selection; otherwise the selection is also converted to sequence
     * coordinates, so drawRegionIntervals gets both forms.
     */
    private void drawBaseRegion(Graphics2D graphics2D, int primaryViewStart, int primaryViewEnd, double smoothTopLeftOffsetToPrimaryStart, AlphabetGlyphInfo proteinInfo) {
        Region alignedRegion = getSelectedRegion();
        if (alignedRegion == null) {
            return;
        }
        Region sequenceRegion = toSequenceRegion(alignedRegion);
        drawRegionIntervals(graphics2D, primaryViewStart, primaryViewEnd, smoothTopLeftOffsetToPrimaryStart, proteinInfo, alignedRegion, sequenceRegion);

    }

    /**
     * Draws one region interval by interval, looking one interval ahead. An interval is drawn once
     * the sequence start of the next interval is known, so a codon split across a junction can
     * take its upper base from the next interval and its lower base from lastSequencePosition, the
     * end of the previous one. The strand of the alignment region, not the forwardStrand field,
     * decides whether codons are reverse complemented.
     */
    private void drawRegionIntervals(
            Graphics2D graphics2D,
            int primaryViewStart,
            int primaryViewEnd,
            double smoothTopLeftOffsetToPrimaryStart,
            AlphabetGlyphInfo proteinInfo,
            Region alignmentRegion,
            Region sequenceRegion) {
        if (alignmentRegion == null) {
            return;
        }
        int lastSequencePosition = -1;
        int frameOffset = 0;
        Interval previousInterval = null;
        // On the minus strand, the total length of the sequence intervals modulo 3 sets a negative
        // starting offset; for example, intervals of 10 and 7 bases give 17, so frameOffset is -2.
        boolean forward = alignmentRegion.getStrand() != Region.STRAND_MINUS;
        if (!forward) {
            int l = 0;

            Iterator<Interval> sequenceIntervals = sequenceRegion.getIntervalIterator();
            while (sequenceIntervals.hasNext()) {
                Interval interval = sequenceIntervals.next();
                int min = interval.getFirstPos().getMin();
                l += interval.getLastPos().getMax() - min;
            }
            frameOffset = -(l % 3);
        }
        // Each interval is drawn once the start of the following interval is known.
        Iterator<Interval> intervals = alignmentRegion.getIntervalIterator();
        while (true) {
            int nextSequencePosition = -1;
            Interval interval = null;
            if (intervals.hasNext()) {
                interval = intervals.next();
                int fmin = interval.getFirstPos().getMin();
                int lmax = interval.getLastPos().getMax();
                // Empty intervals are skipped without becoming previousInterval, so the lookahead
                // pairs the surrounding non-empty intervals.
                if (lmax == fmin) {
                    continue;
                }
                nextSequencePosition = toSequenceCoordinate(fmin);
            }

            if (previousInterval != null) {
                int from = previousInterval.getFirstPos().getMin();
                int sfrom = toSequenceCoordinate(from);
                int to = previousInterval.getLastPos().getMax();
                int sto = toSequenceCoordinate(to);
                if (to > primaryViewStart && from < primaryViewEnd) {
                    // Frame of this interval, passed to isPositionInFrame. frameOffset grows by
                    // the sequence length of every earlier interval, so the frame carries across
                    // junctions. For example, on the forward strand a first interval at sequence
                    // 10..20 gives frame 10 % 3 = 1 and leaves frameOffset at 10; a second
                    // interval starting at 30 then gives (30 - 10) % 3 = 2.
                    int framePlus = (sfrom - frameOffset) % 3;
                    int primaryFrom = from;
                    // An interval that starts left of the view is clipped. When the column at the
                    // view start lies after the interval's first base, the base just left of the
                    // view becomes the lower base of the first visible codon.
                    if (primaryFrom < primaryViewStart) {

                        int leftStartSeqPos = indexer.getSequencePosition(primaryViewStart - 1);
                        if (leftStartSeqPos < 0) {
                            leftStartSeqPos = -(leftStartSeqPos + 2);
                        }
                        int startSeqPos = indexer.getSequencePosition(primaryViewStart);
                        if (startSeqPos < 0) {
                            startSeqPos = -(startSeqPos + 1);
                        }
                        int endSeqPos = indexer.getSequencePosition(primaryFrom);
                        if (endSeqPos < 0) {
                            endSeqPos = -(endSeqPos + 1);
                        }
                        if (startSeqPos > endSeqPos) {
                            lastSequencePosition = leftStartSeqPos;
                        }
                        primaryFrom = primaryViewStart;
                    }
                    int primaryTo = to;

                    // Mirror case on the right: if the interval continues past the view, the base
                    // just right of the view supplies the upper base of the last visible codon,
                    // replacing the next interval's start.
                    if (primaryTo > primaryViewEnd) {

                        int startSeqPos = indexer.getSequencePosition(primaryViewEnd - 1);
                        if (startSeqPos < 0) {
                            startSeqPos = -(startSeqPos + 2);
                        }
                        int rightStartSeqPos = indexer.getSequencePosition(primaryViewEnd);
                        if (rightStartSeqPos < 0) {
                            rightStartSeqPos = -(rightStartSeqPos + 1);
                        }

                        int endSeqPos = indexer.getSequencePosition(primaryTo - 1);
                        if (endSeqPos < 0) {
                            endSeqPos = -(endSeqPos + 2);
                        }
                        if (startSeqPos < endSeqPos) {
                            nextSequencePosition = rightStartSeqPos;
                        }
                        primaryTo = primaryViewEnd;
                    }
                    drawCodonRange(graphics2D, primaryFrom, primaryTo, lastSequencePosition, nextSequencePosition, smoothTopLeftOffsetToPrimaryStart, proteinInfo, framePlus, forward);
                }

                // The interval's last base becomes the lower neighbour for the next interval's
                // first codon. Its length is added to frameOffset even when the interval lay
                // outside the view.
                lastSequencePosition = toSequenceCoordinate(to - 1);
                frameOffset += sto - sfrom;
            }
            // The loop ends on the pass with no further interval, after the last interval has been
            // drawn.
            if (interval == null) {
                return;
            }
            previousInterval = interval;
        }
    }

}
