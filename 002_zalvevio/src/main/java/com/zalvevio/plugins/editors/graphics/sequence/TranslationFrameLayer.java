/*
 * Draws amino-acid translations above a nucleotide row, centring each amino-acid glyph on the
 * middle base of its codon. internalDraw picks the mode from the frame value: -1 translates the
 * current selection, -3 translates ORF and CDS features, and any other value is drawn as a plain
 * reading frame. The selection and feature modes go through drawRegion, which walks a region's
 * intervals and calls drawCodons with a per-interval frame and boundary positions, so codons split
 * across intervals still read across the join. Subclasses supply the translated sequence, the
 * selection region and, optionally, a second indexer used to compare codons.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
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

public abstract class TranslationFrameLayer extends RangeBand {

    /**
     * Feature types treated as coding; the set also filters which highlighted feature may become
     * preferred.
     */
    private static final Set<String> codingFeatureTypes = CreateSet.of(FeatureTypes.ORF, FeatureTypes.CDS);
    private final SequenceTypeEditor editor;
    private final AbstractTranslateInfoProvider translateInfoProvider;
    /**
     * Protein-alphabet index of '*', compared with each translation to colour stop codons red.
     */
    private final byte stopResidueIndex;
    /**
     * Scratch buffers shared by every translateCodon call, so their contents are valid only until
     * the next codon is translated.
     */
    private final byte[] referenceCodon = new byte[3];
    private final byte[] codon = new byte[3];
    /**
     * Maps alignment columns to sequence positions. A negative result marks a gap column, which
     * callers turn back into the neighbouring base.
     */
    protected BasicIndexer indexer;
    /**
     * Either a plain reading frame, or the special values -1 (selection) or -3 (features) that
     * internalDraw dispatches on.
     */
    private final int frame;
    private final boolean forwardStrand;

    public TranslationFrameLayer(PositionProvider startProvider, PositionProvider endProvider, SequenceTypeEditor editor, AbstractTranslateInfoProvider translateInfoProvider, BasicIndexer indexer, int frame, boolean forwardStrand) {
        super(startProvider, endProvider, -7.5, 7.5);
        this.editor = editor;
        this.translateInfoProvider = translateInfoProvider;
        this.stopResidueIndex = AlphabetTools.getProteinAlphabet().getSymbolIndex('*');
        this.indexer = indexer;
        this.frame = frame;
        this.forwardStrand = forwardStrand;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2, boolean antiAliasing, DrawingLayer layer, int firstPos, int lastPos, double xOffset) {
        // Below a scaleX of 1/3 no glyphs are drawn, and only the plain band is painted.
        if (scaleX < 1.0 / 3.0) {
            drawBand(g2, firstPos, lastPos, xOffset);
            return DrawingResult.NORMAL;
        }

        AlphabetGlyphInfo glyphInfo;
        // Single-letter codes are always used on the line position provider, and elsewhere
        // whenever the provider asks for them; otherwise short amino-acid names are drawn.
        if (currentPositionProvider == linePositionProvider || translateInfoProvider.useSingleLetterCodes()) {
            glyphInfo = editor.getCharGlyphInfo(AlphabetTools.getProteinAlphabet(), g2.getFontRenderContext());
        } else {
            glyphInfo = editor.getShortNameGlyphInfo(AlphabetTools.getProteinAlphabet(), g2.getFontRenderContext());
        }
        // The visible range is widened by one codon on each side, so codons cut by the view edges
        // are still drawn. It is then clamped to the provider's range and to the indexer length.
        int start = firstPos - 3;
        if (start < currentPositionProvider.getStartPosition().position) {
            start = currentPositionProvider.getStartPosition().position;
        }
        int end = lastPos + 3;
        if (end > currentPositionProvider.getEndPosition().position) {
            end = currentPositionProvider.getEndPosition().position;
        }
        if (end > indexer.getLength()) {
            end = indexer.getLength();
        }
        if (frame == -1) {
            drawSelection(g2, start, end, xOffset, glyphInfo);
        } else if (frame == -3) {
            drawFeatures(g2, start, end, xOffset, glyphInfo);
        } else {
            // leftBoundary is the sequence position of the base before the first drawn column. It
            // supplies the first base of a codon whose middle base sits at start, and -1 means
            // there is none, so that codon is skipped. Example: a gap result of -5 becomes -(-5+2)
            // = 3, while -1 becomes -1 and stays "none".
            int leftBoundary = -1;
            if (start > 0) {
                leftBoundary = indexer.getSequencePosition(start - 1);
                if (leftBoundary < 0) {
                    // Inside a gap: map to the preceding sequence position.
                    leftBoundary = -(leftBoundary + 2);
                }
                if (leftBoundary < 0) {
                    // No sequence position before the gap.
                    leftBoundary = -1;
                }
            }
            // rightBoundary likewise gives the base after the last column, the third base of a
            // codon whose middle base is the last one before end. Example: -5 becomes -(-5+1) = 4.
            // A value at or past the sequence length means no base follows.
            int rightBoundary = -1;
            if (end < indexer.getLength()) {
                rightBoundary = indexer.getSequencePosition(end);
                if (rightBoundary < 0) {
                    // Inside a gap: map to the following sequence position.
                    rightBoundary = -(rightBoundary + 1);
                }
                if (rightBoundary >= indexer.getSequence().getLength()) {
                    // No sequence position after the gap.
                    rightBoundary = -1;
                }
            }


            drawCodons(g2, start, end, leftBoundary, rightBoundary, xOffset, glyphInfo, frame, forwardStrand);
        }
        return DrawingResult.NORMAL;
    }

    private void drawCodons(Graphics2D g2, int start, int end, int leftBoundary, int rightBoundary, double xOffset, AlphabetGlyphInfo glyphInfo, int frame, boolean forwardStrand) {
        // The translated sequence comes from the subclass and can differ from
        // indexer.getSequence() when a comparison indexer is present.
        Sequence twiggledSequence = getTranslatedSequence();
        Alphabet alphabet = twiggledSequence.getAlphabet();
        AffineTransform transform = g2.getTransform();


        // Sequence position just past the range; a middle base at seqEnd - 1 takes its third base
        // from rightBoundary.
        int seqEnd = toSequencePosition(end);
        FontRenderContext context = g2.getFontRenderContext();
        String text;
        if (currentPositionProvider == linePositionProvider) {
            text = "X";
        } else {
            text = "X";
        }
        // This glyph marks bases that break a codon in the comparison path, and offsetX centres it
        // on a column.
        GlyphVector glyphVector = g2.getFont().createGlyphVector(context, text);
        float offsetX = (float) -glyphVector.getLogicalBounds().getCenterX();

        // Each in-frame column holds the middle base of a codon, so the codon is normally
        // seqFrom-1, seqFrom, seqFrom+1, with the boundary positions supplying the outer base at
        // the range edges. This is how a spliced codon is read: if one interval covers sequence
        // 10..14 and the next starts at 20, middle base 14 takes 20 as its third base.
        for (int i = start; i < end; i++) {
            if (isInFrame(frame, i)) {

                int seqFrom = toSequencePosition(i);
                int seqFirst = seqFrom - 1;
                if (i == start) {
                    seqFirst = leftBoundary;
                }
                int seqTo = seqFrom + 1;
                if (seqFrom + 1 == seqEnd) {
                    seqTo = rightBoundary;
                }

                // A missing outer base means the codon is incomplete, so nothing is drawn for it.
                if (seqFirst == -1 || seqTo == -1) {
                    continue;
                }

                int first = seqFirst;
                int from = seqFrom;
                int to = seqTo;

                byte twiggledTranslation;
                byte referenceTranslation;
                // With a comparison indexer, the three bases are mapped through alignment columns
                // into that indexer's sequence. The codon counts as intact only if they land on
                // three consecutive positions there, so a gap or an extra base in between breaks
                // it.
                BasicIndexer bindexer = getIndexer();
                if (bindexer != null) {
                    int basicFirst = bindexer.getSequencePosition(RegionTools.convertFirstPosition(first, indexer));
                    int basicFrom = bindexer.getSequencePosition(RegionTools.convertFirstPosition(from, indexer));
                    int basicTo = bindexer.getSequencePosition(RegionTools.convertFirstPosition(to, indexer));

                    boolean codonIntact = false;
                    if (basicFirst >= 0) {
                        if (basicFrom == basicFirst + 1 && basicTo == basicFrom + 1) {
                            codonIntact = true;
                        }
                    }
                    if (codonIntact) {
                        // codon is read through the layer's indexer and referenceCodon from the
                        // translated sequence. The glyph drawn is the translated sequence's amino
                        // acid, and codonColor receives the other translation as its reference.
                        twiggledTranslation = translateCodon(alphabet, indexer.getSequence(), first, from, to, forwardStrand, codon);
                        referenceTranslation = translateCodon(alphabet, twiggledSequence, basicFirst, basicFrom, basicTo, forwardStrand, referenceCodon);
                        g2.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - xOffset, 0);
                        drawGlyph(g2, glyphInfo, referenceCodon, referenceTranslation, codon, twiggledTranslation);
                        // Restoring the saved transform lets every glyph be positioned from the
                        // same origin.
                        g2.setTransform(transform);
                    }

                    // This scans every column the codon spans, from its first base through its
                    // third. Any comparison-sequence base there that is not part of an intact
                    // codon is marked with a red X.
                    int firstColoredBase = RegionTools.convertLastPosition(first, indexer);
                    int lastColoredBase = RegionTools.convertLastPosition(to + 1, indexer);

                    for (int j = firstColoredBase; j < lastColoredBase; ++j) {
                        int basicTwiggledPosition = bindexer.getSequencePosition(j);
                        if (basicTwiggledPosition >= 0) {
                            if (!codonIntact || basicTwiggledPosition < basicFirst || basicTwiggledPosition > basicTo) {
                                g2.translate(currentPositionProvider.getCenterCoordinate(j, scaleX) - xOffset, 0);
                                drawRedGlyph(g2, glyphVector, offsetX, glyphInfo.offsetY);
                                g2.setTransform(transform);
                            }
                        }
                    }
                } else {
                    // Without a comparison indexer, the codon is translated straight from the
                    // translated sequence and coloured only by the stop and start rules.
                    twiggledTranslation = translateCodon(alphabet, twiggledSequence, first, from, to, forwardStrand, codon);
                    g2.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - xOffset, 0);
                    drawGlyph(g2, glyphInfo, codon, twiggledTranslation, null, (byte) -1);
                    g2.setTransform(transform);
                }
            }
        }
    }

    /**
     * The translation byte is used directly as the index into the glyph arrays, and the colour
     * comes from codonColor.
     */
    private void drawGlyph(Graphics2D g2, AlphabetGlyphInfo glyphInfo, byte[] codon, byte twiggledTranslation, byte[] referenceCodon, byte referenceTranslation) {
        Color color = codonColor(codon, twiggledTranslation, referenceCodon, referenceTranslation);
        g2.setColor(color);
        g2.drawGlyphVector(glyphInfo.glyphs[twiggledTranslation], glyphInfo.offsetX[twiggledTranslation], glyphInfo.offsetY);
    }

    private void drawRedGlyph(Graphics2D g2, GlyphVector glyphVector, float offsetX, float offsetY) {
        g2.setColor(ColorTools.RED);
        g2.drawGlyphVector(glyphVector, offsetX, offsetY);
    }

    /**
     * Fills buffer with residue indices at the three positions and returns the provider's
     * translation. On the reverse strand the codon is reverse-complemented, so (p0, p1, p2)
     * becomes (comp(p2), comp(p1), comp(p0)).
     */
    private byte translateCodon(Alphabet alphabet, Sequence twiggledSequence, int first, int from, int to, boolean forwardStrand, byte[] buffer) {
        buffer[0] = twiggledSequence.getResidueIndexAt(first);
        buffer[1] = twiggledSequence.getResidueIndexAt(from);
        buffer[2] = twiggledSequence.getResidueIndexAt(to);
        if (!forwardStrand) {
            byte tmp = alphabet.getComplement(buffer[0]);
            buffer[0] = alphabet.getComplement(buffer[2]);
            buffer[1] = alphabet.getComplement(buffer[1]);
            buffer[2] = tmp;
        }
        return translateInfoProvider.translate(buffer);
    }

    /**
     * Stop codons are red, start codons green and everything else black. The reference arguments
     * are ignored here and are used only by overrides.
     */
    protected Color codonColor(byte[] codon, byte twiggledTranslation, byte[] referenceCodon, byte referenceTranslation) {
        if (twiggledTranslation == stopResidueIndex) {
            return ColorTools.RED;
        }
        if (translateInfoProvider.isStartCodon(codon)) {
            return ColorTools.GREEN;
        }
        return ColorTools.BLACK;
    }

    /**
     * Visible columns are converted to sequence positions, and the method returns at once when no
     * ORF or CDS feature overlaps them.
     */
    private void drawFeatures(Graphics2D g2, int start, int end, double xOffset, AlphabetGlyphInfo glyphInfo) {
        Sequence sequence = indexer.getSequence();

        int seqStart = RegionTools.convertFromAlignmentCoordinates(start, indexer);
        int seqEnd = RegionTools.convertFromAlignmentCoordinates(end, indexer);

        if (sequence.getFeatureCount(codingFeatureTypes, seqStart, seqEnd) == 0) {
            return;
        }

        Set<Feature> features = new HashSet<Feature>();

        int prevMin = seqStart;
        int prevMax = seqEnd;
        int min = seqStart;
        int max = seqEnd;
        // Each pass re-queries with the range from the previous pass and skips features without a
        // coding region. The loop stops once a pass no longer widens min or max, so every feature
        // linked to the view through overlapping features is collected.
        do {
            prevMin = min;
            prevMax = max;
            for (String codingFeatureType : codingFeatureTypes) {
                Iterator<Feature> it = sequence.getFeatureIterator(codingFeatureType, prevMin, prevMax);
                while (it.hasNext()) {
                    Feature feature = it.next();
                    Region region = CodingRegion.valueOf(feature).asRegion();
                    if (region == null) {
                        continue;
                    }
                    features.add(feature);
                    min = Math.min(min, region.getFirstPos().getMin());
                    max = Math.max(max, region.getLastPos().getMax());
                }
            }
        } while (min != prevMin || max != prevMax); // grow the range until it covers all overlapping coding features

        // A lone feature is drawn as is. With several, each overlapping group is reduced to one
        // feature so their translations do not draw over each other.
        if (features.size() == 1) {
            Region region = CodingRegion.valueOf(features.iterator().next()).asRegion();
            drawRegion(g2, start, end, xOffset, glyphInfo, toAlignmentRegion(region), region);
        } else {
            // Each collected feature becomes a segment in a tree spanning the whole sequence, with
            // its bounds clamped to that span.
            IntervalTree<Feature> featureMap = new IntervalTree<Feature>(0, sequence.getLength());
            for (Feature feature : features) {
                featureMap.add(featureSegment(featureMap, feature));
            }

            List<Segment> segments = featureMap.getSegmentsOverlapping(new Segment(featureMap.getStart(), featureMap.getEnd()));

            Map<Feature, Feature> overlapMap = new HashMap<Feature, Feature>();
            Interval regionInterval = new SimpleInterval(seqStart, seqEnd);
            for (Segment segment : segments) {
                Feature feature = (Feature) segment.getValue();
                List<Segment> overlapped = featureMap.getSegmentsOverlapping(segment);
                // A segment that overlaps only itself has no competitor and is drawn at once.
                if (overlapped.size() == 1) {
                    Region region = CodingRegion.valueOf(feature).asRegion();
                    drawRegion(g2, start, end, xOffset, glyphInfo, toAlignmentRegion(region), region);
                } else {
                    if (!overlapMap.containsKey(feature)) { // not processed yet
                        // In wrap mode 0, the group is represented by the feature with the most
                        // bases inside the visible sequence range, and ties keep the current
                        // feature. In other modes the current feature represents it. Every feature
                        // in the overlap list is mapped to that choice.
                        if (editor.getLayoutModel().getWrapMode() == 0) {
                            int bestOverlap = overlapLength(feature, regionInterval);
                            Feature bestFeature = feature;
                            for (Segment subSegment : overlapped) {
                                Feature subFeature = (Feature) subSegment.getValue();
                                if (feature == subFeature) {
                                    continue;
                                }
                                int currentOverlap = overlapLength(subFeature, regionInterval);
                                if (bestOverlap < currentOverlap) {
                                    bestOverlap = currentOverlap;
                                    bestFeature = subFeature;
                                }
                            }
                            for (Segment subSegment : overlapped) {
                                overlapMap.put((Feature) subSegment.getValue(), bestFeature);
                            }
                        } else {
                            for (Segment subSegment : overlapped) {
                                overlapMap.put((Feature) subSegment.getValue(), feature);
                            }
                        }
                    }
                }
            }
            // User preferences, stored per sequence id, override the automatic choice, but only
            // for features collected in this draw.
            Set<Feature> preferredFeatures = new HashSet<Feature>(translateInfoProvider.getUserPreferredTranslatableFeatures(sequence.getId()));
            preferredFeatures.retainAll(features);
            // Highlighting a coding feature of this sequence that is not already preferred makes
            // it preferred: preferred features overlapping it are dropped, it is added, and the
            // new set is stored on the provider, so the choice persists after the highlight moves.
            Object highlightedObject = editor.getHighlightedObject();
            if (highlightedObject instanceof FeatureOnSequence) {
                FeatureOnSequence featureOnSequence = (FeatureOnSequence) highlightedObject;
                Feature feature = featureOnSequence.feature;
                if (!preferredFeatures.contains(feature)) {
                    if (featureOnSequence.sequence == sequence) {
                        if (codingFeatureTypes.contains(feature.getType())) {
                            Segment segment = featureSegment(featureMap, feature);
                            if (segment != null) {
                                List<Segment> overlapped = featureMap.getSegmentsOverlapping(segment);
                                for (Segment segment1 : overlapped) {
                                    preferredFeatures.remove(segment1.getValue());
                                }
                                preferredFeatures.add(featureOnSequence.feature);
                                translateInfoProvider.setUserPreferredTranslatableFeatures(sequence.getId(), preferredFeatures);
                            }
                        }
                    }
                }
            }
            // Drawing starts from the group representatives; each preferred feature then replaces
            // the representative of its group.
            Set<Feature> featuresToDraw = new HashSet<Feature>(overlapMap.values());
            for (Feature feature : preferredFeatures) {
                featuresToDraw.remove(overlapMap.get(feature));
                featuresToDraw.add(feature);
            }
            for (Feature feature : featuresToDraw) {
                Region region = CodingRegion.valueOf(feature).asRegion();
                drawRegion(g2, start, end, xOffset, glyphInfo, toAlignmentRegion(region), region);
            }
        }

    }

    private Region toAlignmentRegion(Region region) {
        if (region == null) {
            return null;
        }
        // Maps sequence coordinates to alignment columns; a null region passes through as null.
        return RegionTools.convertToAlignmentCoordinates(region, indexer);
    }

    /**
     * Counts the bases of the feature's region, without external intervals, that fall inside the
     * interval, or 0 when they do not meet.
     */
    private int overlapLength(Feature feature, Interval interval) {
        Region regionWithoutExternalIntervals = RegionTools.getRegionWithoutExternalIntervals(feature.getRegion());
        Region overlap = interval.getIntersection(regionWithoutExternalIntervals);
        if (overlap == null) {
            return 0;
        }
        return overlap.getSize();
    }


    /**
     * Returns null when the feature's region without external intervals is null; otherwise its
     * bounds are clamped to the container.
     */
    private Segment featureSegment(final SegmentContainer container, final Feature feature) {
        Region region = RegionTools.getRegionWithoutExternalIntervals(feature.getRegion());
        if (region == null) {
            return null;
        }
        int st = Math.max(container.getStart(), region.getFirstPos().getMin());
        int e = Math.min(container.getEnd(), region.getLastPos().getMax());
        return new Segment(st, e, feature);
    }

    private void drawSelection(Graphics2D g2, int start, int end, double xOffset, AlphabetGlyphInfo glyphInfo) {
        Region region = getSelectionRegion();
        if (region == null) {
            return;
        }
        // The selection is already in alignment columns, so the sequence form is derived here for
        // drawRegion's minus-strand length.
        drawRegion(g2, start, end, xOffset, glyphInfo, region, toSequenceRegion(region));
    }

    /**
     * Walks the region's intervals (in alignment columns) one step behind the iterator. Each pass
     * reads the next non-empty interval and takes the sequence position of its first base as
     * nextBoundarySeqPos. It then draws the previous interval, using boundarySeqPos (the last base
     * before it) and that value as codon neighbours. One extra pass with a null interval draws the
     * last interval and ends the loop.
     */
    private void drawRegion(Graphics2D g2, int start, int end, double xOffset, AlphabetGlyphInfo glyphInfo, Region region, Region seqRegion) {
        if (region == null) {
            return;
        }
        int boundarySeqPos = -1;
        int offset = 0;
        Interval lastInteval = null;
        // On the minus strand, frames count from the region's far end, so offset starts at minus
        // the total seqRegion length modulo 3. Example: a total length of 10 gives an offset of
        // -1.
        boolean forwardStrand = region.getStrand() != Region.STRAND_MINUS;
        if (!forwardStrand) {
            int length = 0;
            Iterator<Interval> it = seqRegion.getIntervalIterator();
            while (it.hasNext()) {
                Interval interval = it.next();
                int min = interval.getFirstPos().getMin();
                length += interval.getLastPos().getMax() - min;
            }
            offset = -(length % 3);
        }
        for (Iterator<Interval> it = region.getIntervalIterator(); true; ) {
            int nextBoundarySeqPos = -1;
            Interval interval = null;
            if (it.hasNext()) {
                interval = it.next();
                int min = interval.getFirstPos().getMin();
                int max = interval.getLastPos().getMax();
                if (max == min) { // skip zero length intervals
                    continue;
                }

                nextBoundarySeqPos = toSequencePosition(min);
            }
            if (lastInteval != null) {
                int min = lastInteval.getFirstPos().getMin();
                int minSeqPos = toSequencePosition(min);
                int max = lastInteval.getLastPos().getMax();
                int maxSeqPos = toSequencePosition(max);

                if (max > start && min < end) {
                    // The frame carries across intervals through offset, which grows by each drawn
                    // interval's length. Example on the plus strand: an interval starting at 10
                    // gets frame 1, with middle bases 11 and 14. After five bases, offset is 5, so
                    // a next interval starting at 20 gets frame (20-5)%3 = 0, with middle bases 22
                    // and 25.
                    int frame = (minSeqPos - offset) % 3;
                    int from = min;
                    // When the interval starts left of the view, drawing is clipped to start. If
                    // start lies past the interval's first base, the base before start becomes the
                    // left boundary, so the first visible codon keeps its first base.
                    if (from < start) {
                        int seqStartMinus = indexer.getSequencePosition(start - 1);
                        if (seqStartMinus < 0) {
                            seqStartMinus = -(seqStartMinus + 2);
                        }
                        int seqStart = indexer.getSequencePosition(start);
                        if (seqStart < 0) {
                            seqStart = -(seqStart + 1);
                        }
                        int seqFrom = indexer.getSequencePosition(from);
                        if (seqFrom < 0) {
                            seqFrom = -(seqFrom + 1);
                        }
                        if (seqStart > seqFrom) {
                            boundarySeqPos = seqStartMinus;
                        }
                        from = start;
                    }
                    int to = max;
                    // The right edge works the same way: if the interval continues past end, the
                    // base at end becomes the right boundary for the last visible codon.
                    if (to > end) {
                        int seqEndMinus = indexer.getSequencePosition(end - 1);
                        if (seqEndMinus < 0) {
                            seqEndMinus = -(seqEndMinus + 2);
                        }
                        int seqEnd = indexer.getSequencePosition(end);
                        if (seqEnd < 0) {
                            seqEnd = -(seqEnd + 1);
                        }
                        int seqTo = indexer.getSequencePosition(to - 1);
                        if (seqTo < 0) {
                            seqTo = -(seqTo + 2);
                        }
                        if (seqEndMinus < seqTo) {
                            nextBoundarySeqPos = seqEnd;
                        }
                        to = end;
                    }
                    drawCodons(g2, from, to, boundarySeqPos, nextBoundarySeqPos, xOffset, glyphInfo, frame, forwardStrand);
                }
                // The last base of this interval becomes the left neighbour for the next interval.
                boundarySeqPos = toSequencePosition(max - 1);
                offset += maxSeqPos - minSeqPos;
            }
            if (interval == null) {
                break;
            }
            lastInteval = interval;
        }
    }

    protected abstract Sequence getTranslatedSequence();

    private int toSequencePosition(int i) {
        return RegionTools.convertFromAlignmentCoordinates(i, indexer);
    }

    private Region toSequenceRegion(Region region) {
        return RegionTools.convertFromAlignmentCoordinates(region, indexer);
    }

    protected abstract Region getSelectionRegion();

    /**
     * Returns true when pos is the middle base of a codon in the given frame. On the forward
     * strand, frame 0 takes sequence positions 1, 4, 7, which are codons starting at 0, 3, 6. On
     * the reverse strand, positions are counted from the basic sequence length instead.
     */
    private boolean isInFrame(int frame, int pos) {
        int seqPos = indexer.getSequencePosition(pos);
        if (seqPos < 0) {
            // No codon is drawn on a gap.
            return false;
        }
        int length = indexer.getBasicSequence().getLength();
        if (forwardStrand) {
            return (seqPos + 2) % 3 == frame;
        } else {
            return (length - seqPos + 1) % 3 == frame;
        }

    }

    /**
     * The default has no comparison indexer, so drawCodons uses plain translation.
     */
    protected BasicIndexer getIndexer() {
        return null;
    }
}
