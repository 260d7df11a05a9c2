/*
 * Lays out and draws amino acid sequences and their variants for one track session, and keeps the
 * shared insertion positions up to date. As the pre-renderer, prepareForRendering measures the
 * insertions that variants add and registers them with the insertion position provider. renderData
 * stacks visible sequences into lines, stacks each sequence's variants into sub-lines, and then
 * either asks for a taller track or draws backgrounds, reference symbols and variants through
 * RenderVisitor. On the mouse-hover layer it only redraws the highlighted group that the mouse
 * handlers set on the active context. Two Region-keyed caches, kept per instance, memoize the
 * position arithmetic that drawing repeats for every symbol.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.InsertionPositionsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.aminoacid.AminoAcidColorModeModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.NucleotideMappingInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AminoAcidTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Pre-renders and renders one AminoAcidTrackSession whose query results arrive as iterators of
 * AminoAcidSequence, drawing through an AminoAcidTrackSessionRenderer.
 */
public class AminoAcidTrackSessionRendererPresentationModel
        extends AbstractTrackSessionRendererPresentationModel<Iterator<AminoAcidSequence>, AminoAcidTrackSession, AminoAcidTrackSessionRenderer>
        implements TrackSessionRendererPresentationModel<AminoAcidTrackSessionRenderer>,
        AbstractTrackSessionRendererPresentationModel.PreRenderer<Iterator<AminoAcidSequence>> {

    /**
     * Null when the view model provider has no InsertionPositionsModel for the session; otherwise
     * it is handed to the renderer on every renderData call and fed by updateAddInsertions.
     */
    protected final InsertionPositionProvider insPoser;
    /**
     * Once the running variant counter in updateAddInsertions exceeds this, the method returns
     * false without registering any of the insertions it has collected.
     */
    private static final int MAX_FEATURE_COUNT = 5000;
    private AminoAcidColorModeModel colorModel;
    private final HeightModel heightModel;
    protected final ActiveRenderingContext activeContext;

    private static final boolean SCALE = false;

    /**
     * Each view model is fetched from the provider for this specific session, so models of other
     * sessions are not shared.
     */
    public AminoAcidTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, AminoAcidTrackSession session, TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        this.colorModel = viewModelProvider.getTrackSessionViewModel(AminoAcidColorModeModel.class, session);
        final InsertionPositionsModel insPosModel = viewModelProvider.getTrackSessionViewModel(InsertionPositionsModel.class, session);
        this.insPoser = insPosModel == null ? null : insPosModel.getInsertionPositionProvider();
        this.heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
        this.activeContext = activeContext;
    }

    AminoAcidColorModeModel getAminoAcidColorModel() {
        return colorModel;
    }

    @Override
    protected void layout(AminoAcidTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        // The height model is the single source of track height, and renderData can also raise it.
        renderer.setHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(AminoAcidTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
        // Nothing is drawn for metadata.
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderData(AminoAcidTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, Iterator<AminoAcidSequence> data, Object transformedData, int dataStart, boolean done) {
        // Runs before the early return below, so the renderer is set up with the provider and the
        // hover flag even when nothing is drawn.
        renderer.initRendering(insPoser, drawingLayer == DrawingLayer.MOUSE_HOVER);

        // A DrawingResult here, such as REVALIDATED, is passed on as is and no layout is done.
        if (transformedData instanceof DrawingResult) {
            return (DrawingResult) transformedData;
        }
        // The layout pass runs for every layer, because both the drawing pass and the hover branch
        // rely on the filtered list and line assignments it produces.
        LayoutedData layout = new LayoutedData();
        while (data.hasNext()) {
            AminoAcidSequence seq = data.next();
            // Plus-strand sequences run forward on screen and all other strands run backward, and
            // the renderer's visibility checks depend on that direction.
            final RenderPosition.RenderPositionDirection direction = seq.getReferenceRegion().getStrand() == Region.Strand.PLUS ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD;
            // A sequence is dropped when its end lies before the displayed area or its start lies
            // after it. Dropped sequences get no line, so they add nothing to the layout height.
            if (renderer.isBeforeDisplayedArea(seq.getEnd(), direction) || renderer.isAfterDisplayedArea(seq.getStart(), direction)) {
                continue;
            }
            layout.aminoAcids.add(seq);
            LayoutLines variantLines = new LayoutLines();
            Region referenceRegion = seq.getReferenceRegion();
            layout.variantLineMap.put(seq, variantLines);
            // A line is free when its blockedUntil value is below firstMax + 1. For example, a
            // sequence ending at 100 blocks its line until 101. A next sequence whose first
            // position is 101 fits on that line (101 < 102), but one starting at 100 does not and
            // moves down.
            int line = layout.aminoAcidLines.findFirstAvailable(1 + referenceRegion.getFirstPos().getMax());
            // Blocks the line until one past the region's last position, so the next sequence must
            // start strictly after this one ends.
            layout.aminoAcidLines.addObjectBlock(line, referenceRegion.getLastPos().getMax() + 1, seq);
            for (AminoAcidVariant v : seq.getVariants()) {
                AminoAcidSequenceAlteration sequenceAlteration = v.getSequenceAlteration();
                // Each sequence gets its own variant lines, in amino acid index coordinates. A
                // variant ending at 5 blocks its line until 6, so a variant starting at 6 goes to
                // a new line and one starting at 7 can share it.
                int variantLine = variantLines.findFirstAvailable(sequenceAlteration.getStart());
                variantLines.addObjectBlock(variantLine, sequenceAlteration.getEnd() + 1, sequenceAlteration);
            }
        }

        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
            // The incoming iterator was consumed by the layout pass, so drawing walks the filtered
            // list, in the same order.
            data = layout.aminoAcids.iterator();
            final double trackHeight = heightModel.getHeight();
            double yScaleFactor;
            double layoutHeight = layout.calculateHeight();
            // If the layout does not fit, the track grows until the height model's maximum is
            // reached. After that the drawing is squeezed instead.
            if (layoutHeight > trackHeight) {
                if (trackHeight < heightModel.getMaxHeight()) {
                    // The new height is the full layout height even if that is above the maximum.
                    // Setting the bound "height" property and returning REVALIDATED skips drawing,
                    // so a new layout and render pass runs at the new height.
                    renderer.setHeight(layoutHeight);
                    Property<Double> property = heightModel.getProperties().getProperty("height", Double.class);
                    property.setValue(layoutHeight);
                    return DrawingResult.REVALIDATED;
                } else {
                    // Used when the track is already at its maximum. For example, a track height
                    // of 200 with a layout height of 400 gives 0.5, and every y value and height
                    // below is multiplied by it.
                    yScaleFactor = trackHeight / layoutHeight;
                }
            } else {
                yScaleFactor = 1.0;
            }


            while (data.hasNext()) {
                AminoAcidSequence aas = data.next();
                int aasIndex = 0;
                Region referenceRegion = aas.getReferenceRegion();
                final RenderPosition.RenderPositionDirection direction = referenceRegion.getStrand() == Region.Strand.PLUS ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD;
                if (!layout.aminoAcidLines.hasLine(aas)) {
                    continue;
                }
                final int line = layout.aminoAcidLines.getLine(aas);
                // The y offset of this sequence's line is the sum of the unscaled heights of all
                // lines above it.
                int startY = layout.calculateHeight(line);
                int height = layout.calculateHeightOfAminoAcid(aas);
                Interval previous = null;
                for (Interval v : aas.getReferenceRegion()) {
                    // One background is drawn per interval of the reference region. The previous
                    // interval's last position is passed along so the renderer can join across the
                    // gap, and it is null for the first interval.
                    renderer.drawBackground(v.getFirstPos().getMin(), v.getLastPos().getMax(), direction, yScaleFactor * (startY + 5), height * yScaleFactor, previous != null ? previous.getLastPos().getMax() : null);
                    previous = v;
                }
                // The reference symbols are reversed in the returned array on the minus strand, so
                // the loop below always walks them in forward screen order.
                final byte[] bytes = aas.getReference();
                final boolean onMinusStrand = referenceRegion.getStrand() == Region.Strand.MINUS;
                if (onMinusStrand) {
                    ArrayTools.reverse(bytes);
                }
                // aasIndex is a nucleotide offset into the reference region and advances by one
                // codon (3) per symbol, so aasIndex / 3 equals i.
                for (int i = 0; i < bytes.length; ++i) {
                    final byte symbol = bytes[i];
                    int aminoAcidIndexNumber;
                    if (onMinusStrand) {
                        // On the minus strand the numbering counts down. For example, with 10
                        // symbols, i = 0 is numbered 10 and i = 9 is numbered 1. On the plus
                        // strand i = 0 is numbered 1. The sequence's offset is then added in both
                        // cases.
                        aminoAcidIndexNumber = bytes.length - aasIndex / 3;
                    } else {
                        aminoAcidIndexNumber = aasIndex / 3 + 1;
                    }
                    aminoAcidIndexNumber += aas.getOffset();
                    final AminoAcidSymbolData aasymbol = new AminoAcidSymbolData(aas.getProteinId(), symbol, aminoAcidIndexNumber, aas);
                    // The codon spans region offsets aasIndex to aasIndex + 3. The start flag
                    // makes a boundary that falls on an interval's end map to the next interval's
                    // start, while the end maps to the end of the current interval.
                    int referenceStartPosition = getReferencePosition(referenceRegion, aasIndex, true);
                    int referenceEndPosition = getReferencePosition(referenceRegion, aasIndex + 3, false);
                    // Not null only when the codon crosses from one interval into the next. The
                    // renderer then receives the gap between them.
                    Interval intersectionInterval = getIntersectionInterval(referenceRegion, referenceStartPosition, referenceEndPosition);
                    // Reference symbols are drawn 20 units below the line's top and are 10 units
                    // tall before scaling. The first and last symbols are flagged, and the final
                    // null marks them as reference rather than a variant.
                    final AminoAcidDrawingResult res = renderer.drawAminoAcidSymbol(referenceStartPosition, referenceEndPosition, yScaleFactor * (20 + startY), aasymbol, direction, i == 0, i == bytes.length - 1, 10.0 * yScaleFactor, intersectionInterval, null);
                    // Once the renderer reports a symbol past the visible end, the remaining
                    // symbols are skipped. This is not done for wrapping regions, whose later
                    // intervals may lie before earlier ones on the reference.
                    if (res instanceof AminoAcidAfterEndDrawingResult && !isWrapping(referenceRegion)) {
                        break;
                    }
                    aasIndex += 3;
                }
                for (AminoAcidVariant variant : aas.getVariants()) {
                    AminoAcidSequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
                    // Alterations with a negative start are not drawn.
                    if (sequenceAlteration.getStart() < 0) {
                        continue;
                    }
                    final LayoutLines layoutLines = layout.variantLineMap.get(aas);
                    if (!layoutLines.hasLine(sequenceAlteration)) {
                        continue;
                    }
                    int variantLine = layoutLines.getLine(sequenceAlteration);
                    // The visitor picks the drawing by alteration type and places it on this
                    // variant's sub-line below the sequence.
                    AminoAcidSequenceAlterationVisitor<Void> visitor = new RenderVisitor(renderer, referenceRegion, variantLine, variant, aas, yScaleFactor, startY);
                    sequenceAlteration.accept(visitor);
                }
            }
        } else {
            // On the hover layer only the highlight is drawn, and only when this model set it and
            // it is an amino acid group.
            if (activeContext.isHighlightSource(this)) {
                final Object highlightedObject = activeContext.getHighlightedObject();
                if (highlightedObject instanceof AminoAcidHighlightGroupInfo) {
                    AminoAcidHighlightGroupInfo highlighted = (AminoAcidHighlightGroupInfo) highlightedObject;
                    renderer.highlightAminoAcidGroup(highlighted);
                }
            }
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Draws one variant's alternative symbols on its variant sub-line. It converts amino acid
     * indices into reference positions with the enclosing class's helpers and cache.
     */
    private class RenderVisitor implements AminoAcidSequenceAlterationVisitor<Void> {
        private final AminoAcidTrackSessionRenderer renderer;
        private final Region referenceRegion;
        private final int variantLine;
        private final AminoAcidVariant variant;
        private final AminoAcidSequence aas;
        private final double yScaleFactor;
        private final int startY;

        public RenderVisitor(AminoAcidTrackSessionRenderer aars, Region referenceRegion, int variantLine, AminoAcidVariant variant, AminoAcidSequence aas, double yScaleFactor, int startY) {
            this.renderer = aars;
            this.referenceRegion = referenceRegion;
            this.variantLine = variantLine;
            this.variant = variant;
            this.aas = aas;
            this.yScaleFactor = yScaleFactor;
            this.startY = startY;
        }

        @Override
        public Void visit(AminoAcidDeletion aminoAcidDeletion) {
            // One filler symbol of value 127 is drawn per deleted reference symbol, at the deleted
            // positions.
            int deletionLength = aminoAcidDeletion.getDeletedReferenceSymbols().length;
            byte[] deletionBytes = new byte[deletionLength];
            Arrays.fill(deletionBytes, (byte) 127);
            drawSequenceAlteration(deletionBytes, false, aminoAcidDeletion.getMappingInfo());
            return null;
        }

        @Override
        public Void visit(AminoAcidUnknown aminoAcidUnknown) {
            byte[] bytes = aminoAcidUnknown.getAlternativeSymbols();
            drawSequenceAlteration(bytes, false, Collections.<NucleotideMappingInfo>emptyList());
            return null;
        }

        @Override
        public Void visit(AminoAcidSynonymous aminoAcidSynonymous) {
            // Synonymous changes draw nothing.
            return null;
        }

        @Override
        public Void visit(AminoAcidReplacement aminoAcidReplacement) {
            byte[] bytes = aminoAcidReplacement.getAlternativeSymbols();
            drawSequenceAlteration(bytes, false, aminoAcidReplacement.getMappingInfo());
            return null;
        }

        @Override
        public Void visit(AminoAcidInsertion aminoAcidInsertion) {
            byte[] bytes = aminoAcidInsertion.getInsertedSymbols();
            drawSequenceInsertion(bytes);
            return null;
        }

        @Override
        public Void visit(AminoAcidDuplication aminoAcidDuplication) {
            byte[] bytes = aminoAcidDuplication.getDuplicatedSymbols();
            drawSequenceInsertion(bytes);
            return null;
        }

        @Override
        public Void visit(AminoAcidFrameshift aminoAcidFrameshift) {
            // Only the first symbol after the frameshift is drawn, at the alteration's start.
            byte[] bytes = new byte[]{aminoAcidFrameshift.getFirstSymbolAfter()};
            drawSequenceAlteration(bytes, true, aminoAcidFrameshift.getMappingInfo());
            return null;
        }

        private void drawSequenceInsertion(byte[] bytes) {
            // Inserted symbols are placed starting one codon after the alteration's start. For
            // example, start 4 gives aasIndex 15, then 18, 21 and so on for each inserted symbol.
            int aasIndex = variant.getSequenceAlteration().getStart() * 3 + 3;
            byte[] reference = aas.getReference();
            int startActualIndex = getActualIndex(reference, referenceRegion, aasIndex);
            // Computed once from the first inserted symbol and shared by every symbol of this
            // insertion.
            int referenceVariantStartPosition = getReferencePosition(referenceRegion, startActualIndex, true);
            for (int i = 0; i < bytes.length; ++i) {
                byte symbol = bytes[i];
                // The bound is the same for all inserted symbols, at index (start + 2) * 3. Each
                // symbol passes a relative index of 0, so all of them are numbered start + 1.
                int curAasIndex = (variant.getSequenceAlteration().getStart() + 2) * 3;
                int actualBoundIndex = getActualIndex(reference, referenceRegion, curAasIndex);
                drawAminoAcid(symbol, aasIndex, actualBoundIndex, 0, referenceVariantStartPosition);
                aasIndex += 3;
            }
        }

        private void drawSequenceAlteration(byte[] bytes, boolean isFrameshift, List<NucleotideMappingInfo> mappingInfo) {
            // Replacement-style symbols cover the altered codons themselves, so the first one
            // starts at start * 3.
            int aasIndex = variant.getSequenceAlteration().getStart() * 3;
            int referenceVariantStartPosition = getReferencePosition(referenceRegion, getActualIndex(aas.getReference(), referenceRegion, aasIndex), true);
            for (int i = 0; i < bytes.length; ++i) {
                byte symbol = bytes[i];
                // All symbols share the bound derived from the alteration's end codon.
                int actualBoundIndex = getActualIndex(aas.getReference(), referenceRegion, variant.getSequenceAlteration().getEnd() * 3);
                // The relative index i numbers the symbols start + 1, start + 2, and so on.
                drawAminoAcid(symbol, aasIndex, actualBoundIndex, i, referenceVariantStartPosition);
                aasIndex += 3;
            }
        }

        /**
         * Builds the symbol data for one variant symbol and draws it at the mirrored-if-needed
         * codon position.
         */
        private void drawAminoAcid(byte symbol, int aasIndex, int actualBoundIndex, int relativeRefIndex, int referenceVariantStartPosition) {
            final int referenceBoundPosition = getReferencePosition(referenceRegion, actualBoundIndex, false);
            final int index = variant.getSequenceAlteration().getStart() + relativeRefIndex + 1;
            final AminoAcidSymbolData aasymbol = new AminoAcidSymbolData(variant.getProteinId(), symbol, variant, index, referenceBoundPosition, referenceVariantStartPosition);
            // aasIndex is mirrored for minus-strand regions before it is mapped to reference
            // positions. The bound index passed in is expected to be mirrored already.
            int actualIndex = getActualIndex(aas.getReference(), referenceRegion, aasIndex);
            int referenceStartPosition = getReferencePosition(referenceRegion, actualIndex, true);
            int referenceEndPosition = getReferencePosition(referenceRegion, actualIndex + 3, false);
            Interval intersectionInterval = getIntersectionInterval(referenceRegion, referenceStartPosition, referenceEndPosition);
            // Variant sub-lines start 45 units below the line's top and are spaced 20 units apart,
            // scaled like the rest.
            final double yPosition = yScaleFactor * (startY + 45 + variantLine * 20);
            RenderPosition.RenderPositionDirection direction = referenceRegion.getStrand() == Region.Strand.PLUS ? RenderPosition.DIRECTION_FORWARD : RenderPosition.DIRECTION_BACKWARD;
            // Passing the variant as the last argument distinguishes these symbols from reference
            // symbols, which pass null.
            renderer.drawAminoAcidSymbol(referenceStartPosition, referenceEndPosition, yPosition, aasymbol, direction, false, false, yScaleFactor * 10.0, intersectionInterval, variant);
        }
    }

    /**
     * Returns true when some interval starts before the first interval's start, meaning the
     * region's intervals are not in ascending order from its first one.
     */
    private boolean isWrapping(Region region) {
        int min = region.getIntervalAt(0).getFirstPos().getMin();
        for (Interval i : region) {
            if (i.getFirstPos().getMin() < min) {
                return true;
            }
        }
        return false;
    }

    /**
     * Memoizes getIntersectionInterval per Region. Each Region is held as a WeakHashMap key, so
     * its entry can go once the Region is no longer reachable elsewhere.
     */
    private static class IntersectionIntervalCache {
        private Map<Region, Map<PosStartEnd, IntervalResult>> cache = new WeakHashMap<Region, Map<PosStartEnd, IntervalResult>>();
        /**
         * The most recently looked-up region and its map. They are compared by identity to skip
         * the hash lookup while one sequence is being drawn.
         */
        private Region latestLookupRegion;
        private Map<PosStartEnd, IntervalResult> latestRegionCache;

        /**
         * Wraps the result so that a cached null interval can be told apart from a cache miss,
         * which returns null.
         */
        private static class IntervalResult {
            private Interval interval;

            public IntervalResult(Interval interval) {
                this.interval = interval;
            }

            public Interval getInterval() {
                return interval;
            }
        }

        /**
         * Value key made of a start and end reference position, with matching equals and hashCode.
         */
        private static class PosStartEnd {
            private int startReferencePosition;
            private int endReferencePosition;

            public PosStartEnd(int startReferencePosition, int endReferencePosition) {
                this.startReferencePosition = startReferencePosition;
                this.endReferencePosition = endReferencePosition;
            }

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + endReferencePosition;
                result = prime * result + startReferencePosition;
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) return true;
                if (obj == null) return false;
                if (getClass() != obj.getClass()) return false;
                PosStartEnd other = (PosStartEnd) obj;
                if (endReferencePosition != other.endReferencePosition) return false;
                if (startReferencePosition != other.startReferencePosition) return false;
                return true;
            }


        }

        /**
         * Returns null on a miss. A region with no map yet does not become the latest region, so a
         * later cacheValue creates its map in the main cache, where the next lookup finds it.
         */
        private IntervalResult lookupInCache(Region region, int startReferencePosition, int endReferencePosition) {
            Map<PosStartEnd, IntervalResult> regionCache;
            if (region == latestLookupRegion) {
                regionCache = latestRegionCache;
            } else {
                regionCache = cache.get(region);
                if (regionCache == null) {
                    return null;
                }
                latestRegionCache = regionCache;
                latestLookupRegion = region;
            }
            return regionCache.get(new PosStartEnd(startReferencePosition, endReferencePosition));
        }

        /**
         * Entries are written to the main map, which is the same object the latest-region shortcut
         * points at, so both paths see new values.
         */
        private void cacheValue(Region region, int startReferencePosition, int endReferencePosition, Interval interval) {
            Map<PosStartEnd, IntervalResult> regionCache = cache.get(region);
            if (regionCache == null) {
                regionCache = new HashMap<PosStartEnd, IntervalResult>();
                cache.put(region, regionCache);
            }
            regionCache.put(new PosStartEnd(startReferencePosition, endReferencePosition), new IntervalResult(interval));
        }
    }

    private IntersectionIntervalCache intervalCache = new IntersectionIntervalCache();

    /**
     * Finds the interval that contains the start position while the end lies beyond that interval,
     * and returns the gap from that interval's end to the next interval's start. For example, with
     * intervals 100..110 and 200..210, start 109 and end 202 give 110..200.
     */
    private Interval getIntersectionInterval(Region region, int startReferencePosition, int endReferencePosition) {
        IntersectionIntervalCache.IntervalResult cachedInterval = intervalCache.lookupInCache(region, startReferencePosition, endReferencePosition);
        if (cachedInterval != null) {
            return cachedInterval.getInterval();
        }
        int interSectingIntervalStart = -1;
        int interSectingIntervalEnd = -1;
        for (Interval v : region) {
            int min = v.getFirstPos().getMin();
            int max = v.getLastPos().getMax();
            // Runs one iteration after the containing interval is found, so the gap ends at the
            // following interval's start.
            if (interSectingIntervalStart != -1) {
                interSectingIntervalEnd = min;
                break;
            }
            if (startReferencePosition >= min && startReferencePosition < max) {
                if (endReferencePosition > max) {
                    interSectingIntervalStart = max;
                }
            }
        }
        // If no crossing interval is found, if it is the last interval, or if the gap is empty or
        // reversed, the result is null. Both outcomes are cached.
        if (interSectingIntervalStart != -1 && interSectingIntervalEnd != -1 && interSectingIntervalStart < interSectingIntervalEnd) {
            Interval interval = Interval.createSimple(interSectingIntervalStart, interSectingIntervalEnd);
            intervalCache.cacheValue(region, startReferencePosition, endReferencePosition, interval);
            return interval;
        } else {
            intervalCache.cacheValue(region, startReferencePosition, endReferencePosition, null);
            return null;
        }
    }

    /**
     * Memoizes getReferencePosition per Region, keyed by region offset and the start flag. It uses
     * the same weak-key and latest-region scheme as IntersectionIntervalCache, and returns null on
     * a miss.
     */
    private static class RefPosLookupCache {
        private static class RefPosKey {
            private final int regionPosition;
            private final boolean start;

            public RefPosKey(int regionPosition, boolean start) {
                this.regionPosition = regionPosition;
                this.start = start;
            }

            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + regionPosition;
                result = prime * result + (start ? 1231 : 1237);
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) return true;
                if (obj == null) return false;
                if (getClass() != obj.getClass()) return false;
                RefPosKey other = (RefPosKey) obj;
                if (regionPosition != other.regionPosition) return false;
                if (start != other.start) return false;
                return true;
            }
        }

        private Map<Region, Map<RefPosKey, Integer>> cache = new WeakHashMap<Region, Map<RefPosKey, Integer>>();
        private Region latestLookupRegion;
        private Map<RefPosKey, Integer> latestRegionCache;

        private Integer getReferencePosition(Region region, int regionPosition, boolean start) {
            Map<RefPosKey, Integer> regionCache;
            if (region == latestLookupRegion) {
                regionCache = latestRegionCache;
            } else {
                regionCache = cache.get(region);
                if (regionCache == null) {
                    return null;
                }
                latestRegionCache = regionCache;
                latestLookupRegion = region;
            }
            return regionCache.get(new RefPosKey(regionPosition, start));
        }

        private void cacheValue(Region region, int regionPosition, int value, boolean start) {
            Map<RefPosKey, Integer> regionCache = cache.get(region);
            if (regionCache == null) {
                regionCache = new HashMap<RefPosKey, Integer>();
                cache.put(region, regionCache);
            }
            regionCache.put(new RefPosKey(regionPosition, start), value);
        }
    }

    private RefPosLookupCache refPosCache = new RefPosLookupCache();

    /**
     * Maps an offset within the concatenated intervals of a region to a reference coordinate. It
     * subtracts each interval's getMaxLength until the remainder fits in one interval. For
     * example, with intervals at 100 and 200 that are each 10 long, offset 10 gives 200 as a start
     * and 110 as an end.
     */
    private int getReferencePosition(Region region, int regionPosition, boolean start) {
        Integer refPos = refPosCache.getReferencePosition(region, regionPosition, start);
        if (refPos != null) {
            return refPos;
        }
        int referencePosition = regionPosition;
        int index = region.getFirstPos().getMin();
        for (Interval v : region) {
            index = v.getFirstPos().getMin();
            int regionLength = v.getMaxLength();
            // A start position exactly at an interval's end belongs to the next interval
            if (referencePosition <= regionLength && (referencePosition != regionLength || !start)) {
                refPos = index + referencePosition;
                refPosCache.cacheValue(region, regionPosition, refPos, start);
                return refPos;
            }
            referencePosition -= regionLength;
        }
        // Offsets past the last interval are extended from that interval's start. For example,
        // offset 25 in the same example yields 200 + 5 = 205.
        refPos = index + referencePosition;
        refPosCache.cacheValue(region, regionPosition, refPos, start);
        return refPos;
    }

    // On the minus strand the index is mirrored across the reference
    private int getActualIndex(byte[] reference, Region referenceRegion, int aasIndex) {
        int actualIndex = aasIndex;
        if (referenceRegion.getStrand() == Region.Strand.MINUS) {
            // For example, a reference of 10 symbols maps index 0 to 27, and index 27 back to 0.
            actualIndex = (reference.length - 1) * 3 - aasIndex;
        }
        return actualIndex;
    }

    @Override
    protected DrawingResult renderMissingData(AminoAcidTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
        // Nothing is drawn where data is missing.
        return DrawingResult.NORMAL;
    }

    /**
     * Greedy line packer. blockedUntil[i] holds the first position line i is free again, and each
     * object records its line. It starts with 20 lines, all filled with -1.
     */
    private class LayoutLines {
        private int[] blockedUntil;
        private Map<Object, Integer> objectLines = new HashMap<Object, Integer>();

        private LayoutLines() {
            this.blockedUntil = new int[20];
            Arrays.fill(blockedUntil, -1);
        }

        public void addObjectBlock(int line, int untilPosition, Object o) {
            if (untilPosition <= 0) {
                objectLines.put(o, 0);
            } else {
                // findFirstAvailable returns at most the current length, so doubling once always
                // makes room for the requested line.
                if (line >= blockedUntil.length) {
                    int[] newBlockedUntil = new int[blockedUntil.length * 2];
                    System.arraycopy(blockedUntil, 0, newBlockedUntil, 0, blockedUntil.length);
                    blockedUntil = newBlockedUntil;
                }
                blockedUntil[line] = untilPosition;
                objectLines.put(o, line);
            }
        }

        public boolean hasLine(Object o) {
            return objectLines.containsKey(o);
        }

        public int getLine(Object o) {
            if (!objectLines.containsKey(o)) {
                ClcLogger.UserInterface.debug("Not in layout lines: " + o);
                return 0;
            }
            return objectLines.get(o);
        }

        /**
         * Returns the lowest line blocked only before position, or the current line count when
         * every line is taken.
         */
        public int findFirstAvailable(int position) {
            for (int i = 0; i < blockedUntil.length; ++i) {
                int block = blockedUntil[i];
                if (block < position) {
                    return i;
                }
            }
            return blockedUntil.length;
        }

        /**
         * Counts lines up to the first slot still holding -1.
         */
        public int getNumberOfLines() {
            for (int i = 0; i < blockedUntil.length; ++i) {
                int b = blockedUntil[i];
                if (b == -1)
                    return i;
            }
            return blockedUntil.length;
        }
    }


    /**
     * Result of the layout pass: sequence lines, per-sequence variant lines, and the ordered list
     * of the sequences that were kept.
     */
    private class LayoutedData {
        private LayoutLines aminoAcidLines = new LayoutLines();
        private Map<AminoAcidSequence, LayoutLines> variantLineMap = new HashMap<AminoAcidSequence, LayoutLines>();
        private List<AminoAcidSequence> aminoAcids = new LinkedList<AminoAcidSequence>();

        public int calculateHeightOfAminoAcid(AminoAcidSequence sequence) {
            int height = variantLineMap.get(sequence).getNumberOfLines();
            // A sequence's background is 25 units plus 20 for each variant line. For example, 2
            // variant lines give 65.
            return 25 + height * 20;
        }

        public int calculateHeight(int upToLine) {
            int combinedHeight = 0;
            for (int i = 0; i < upToLine; ++i) {
                int maxHeightForLine = 0;
                for(AminoAcidSequence sequence : aminoAcids) {
                    if(aminoAcidLines.getLine(sequence) == i) {
                        maxHeightForLine = Math.max(variantLineMap.get(sequence).getNumberOfLines(), maxHeightForLine);
                    }
                }
                combinedHeight += 35 + maxHeightForLine * 20;
            }
            return combinedHeight;
        }

        public int calculateHeight() {
            return calculateHeight(aminoAcidLines.getNumberOfLines());
        }
    }

    /**
     * Insertions are only computed at Granularity.ONE and when the provider takes insertions from
     * this track. The provider narrows the range to the part not yet updated, and a null range
     * means nothing is left to do. Returns true only when new insertions were registered.
     */
    protected boolean updateInsertions(Iterator<AminoAcidSequence> data, int refStart, int refEnd, Activity activity) throws InterruptedException {
        activity.checkStop();
        if (granularity == Granularity.ONE && insPoser.includesInsertionsFrom(session.getTracklet().getTrack())) {
            final DoubleInt minimalUnUpdatedRange = insPoser.getMinimalUnUpdatedInterval(session.getTracklet().getTrack(), refStart, refEnd);

            if (minimalUnUpdatedRange != null) {
                return updateAddInsertions(data, minimalUnUpdatedRange.n1, minimalUnUpdatedRange.n2, activity);
            }
        }
        activity.setProgress(1);
        return false;
    }

    private boolean updateAddInsertions(Iterator<AminoAcidSequence> variants, int refStart, int refEnd, Activity activity) throws InterruptedException {
        final List<InsertionPositionProvider.InsertionInfo> insertions = new ArrayList<InsertionPositionProvider.InsertionInfo>();
        int i = 0;
        int chromosomeLength = session.getTracklet().getLength();
        // Consumes the iterator. Every 1000th variant reports progress up to 0.8, in proportion to
        // the variant's start over the chromosome length, and checks for cancellation.
        for (AminoAcidSequence aas : IteratorTools.foreach(variants)) {
            for (AminoAcidVariant v : aas.getVariants()) {
                if (i++ % 1000 == 0) {
                    activity.setProgress(0.8 * v.getSequenceAlteration().getStart() / chromosomeLength);
                    activity.checkStop();
                }
                Region referenceRegion = aas.getReferenceRegion();
                int aasIndex = v.getSequenceAlteration().getStart() * 3;
                // The variant's start is mirrored on the minus strand and mapped to a reference
                // position that seeds InsertionInfoVisitor.
                int referenceVariantStartPosition = getReferencePosition(referenceRegion, getActualIndex(aas.getReference(), referenceRegion, aasIndex), true);
                final AminoAcidSequenceAlteration sequenceAlteration = v.getSequenceAlteration();
                final List<InsertionInfo> insertionInfos = sequenceAlteration.accept(new InsertionInfoVisitor(referenceVariantStartPosition));
                for (InsertionInfo mappingInfo : insertionInfos) {
                    int insRef = mappingInfo.getStart();
                    // Only insertion info starting inside the requested range counts toward the
                    // insertions and the MAX_FEATURE_COUNT check.
                    if (insRef >= refStart && insRef <= refEnd) {
                        // Insertions and duplications are placed one codon after their start,
                        // downstream in the strand's direction: +3 on plus and -3 on minus.
                        if (sequenceAlteration instanceof AminoAcidInsertion || sequenceAlteration instanceof AminoAcidDuplication) {
                            if (referenceRegion.getStrand() == Region.Strand.PLUS) {
                                insRef += 3;
                            }
                            if (referenceRegion.getStrand() == Region.Strand.MINUS) {
                                insRef -= 3;
                            }
                        }
                        int refLenght = mappingInfo.getEnd() - mappingInfo.getStart();
                        // The insertion width is the variant length minus the reference span it
                        // replaces. For example, a length of 9 over a span of 3 adds 6, while
                        // widths of 0 or less are ignored.
                        int insLength = mappingInfo.getVariantLength() - refLenght;
                        if (insLength > 0) {
                            insertions.add(new InsertionPositionProvider.InsertionInfo(insRef, insLength));
                        }
                        if (i > MAX_FEATURE_COUNT) {
                            activity.setProgress(1);
                            return false;
                        }
                    }
                }
            }
        }

        // The range is registered even when no insertion was found, so the provider can record it
        // as updated.
        insPoser.addInsertions(session.getTracklet().getTrack(), refStart, refEnd, insertions);
        if (insertions.size() > 0) {
            return true;
        } else {
            activity.setProgress(1);
            return false;
        }
    }



    /**
     * Returns REVALIDATED when insertions changed layout widths, and null when the data can be
     * drawn as it is.
     */
    public Object prepareForRendering(ResultPart<Iterator<AminoAcidSequence>> resultPart, Activity activity) throws InterruptedException {
        final int refStart = resultPart.getStart();
        final int refEnd = resultPart.getEnd();
        final Iterator<AminoAcidSequence> result = resultPart.getResult();
        if (updateInsertions(result, refStart, refEnd, activity)) {
            return DrawingResult.REVALIDATED;
        }
        return null; // Normal rendering.
    }

    protected PreRenderer<Iterator<AminoAcidSequence>> getPreRenderer() {
        return this;
    }

    /**
     * Sets status text and a tooltip, and marks v as highlighted with this model as its source.
     * renderData's hover layer then draws that highlight.
     */
    public void handleMouseOverAminoAcid(AminoAcidHighlightGroupInfo v, int tooltipX, int tooltipY, boolean immediately) {
        if (v.getAminoAcidVariant() != null) {
            activeContext.setStatusInformation(this, statusInformation(v));
        } else {
            activeContext.setStatusInformation(this, statusInformation(v));
        }
        activeContext.setToolTip(this, tooltipX, tooltipY, tooltipText(v), immediately);
        activeContext.highlightObject(this, v);
    }

    private String tooltipText(AminoAcidHighlightGroupInfo v) {
        return AminoAcidRendererTools.tooltipText(v);
    }

    private String statusInformation(AminoAcidHighlightGroupInfo v) {
        return AminoAcidRendererTools.statusInformation(v);
    }




    public void handleMouseOverAminoAcid(MouseEvent e, AminoAcidHighlightGroupInfo v) {
        // The tooltip is offset 15 pixels from the pointer, and holding Shift shows it
        // immediately.
        int tooltipX = e.getX() + 15;
        int tooltipY = e.getY() + 15;
        boolean immediately = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;

        handleMouseOverAminoAcid(v, tooltipX, tooltipY, immediately);
    }

    /**
     * Undoes everything handleMouseOverAminoAcid set, including the highlight that the hover layer
     * draws.
     */
    public void handleMouseLeavingAminoAcid() {
        activeContext.clearStatusInformation(this);
        activeContext.removeToolTip(this);
        activeContext.highlightObject(this, null);

    }

    public void handleMouseClickedOnAminoAcid(AminoAcidHighlightGroupInfo aai, boolean doubleClick) {
        final Object highlightedObject = activeContext.getHighlightedObject();
        // Only the group that is currently highlighted reacts to clicks.
        if (highlightedObject != null && highlightedObject.equals(aai)) {
            // A double click outside zoom modes selects the group's region on the track's
            // chromosome. Follow-selection is suspended while the selection changes and the
            // highlight event fires, then resumed.
            if (!activeContext.getMouseMode().isAnyZoomMode() && doubleClick) {
                final Track<?> track = session.getTracklet().getTrack();
                activeContext.suspendFollowSelection();
                track.getSelection().setChromosome(session.getTracklet().getChromosome());
                track.getSelection().setRegion(aai.getRegion());
                track.getSelection().fireHighlightEvent();
                activeContext.resumeFollowSelection();
            }

        }
    }

    public void handlePopupInvokedOnAminoAcid(ClcMouseEvent event, AminoAcidHighlightGroupInfo aai) {
        final Object highlightedObject = activeContext.getHighlightedObject();
        // The popup is only shown for the group that is currently highlighted.
        if (highlightedObject != null && highlightedObject.equals(aai)) {
            activeContext.showPopupFor(aai, event);
        }
    }


}
