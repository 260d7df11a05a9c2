/*
 * Draws amino acid translations over the columns of a sequence row, for a fixed reading frame, the
 * current selection or annotated ORF and CDS features. internalDraw draws only a box when zoomed
 * out, widens the column range by a codon on each side and dispatches by frame. The feature and
 * selection paths split a region into intervals and pass each one to drawInterval. drawInterval
 * places a glyph at the middle column of each codon, colored by getColor. If a subclass supplies a
 * sub-indexer, it also compares against a second sequence and marks stray residues with a red X.
 */
package com.zalvevio.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.bioinformatics.coding.CodingRegion;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.AlphabetGlyphInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.FeatureOnSequence;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProviderModel;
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

public abstract class  AbstractTranslateNode extends LetterBoxNode {
	/**
	 * Feature types whose coding regions are gathered and drawn in annotated mode.
	 */
	private static final Set<String> TRANSLATION_FEATURES = CreateSet.of(FeatureTypes.ORF, FeatureTypes.CDS);

	private final SequenceTypeCanvasRendererContext canvasRendererContext;
	private final SequenceTypeEditorModel editorModel;
	private final AbstractTranslateInfoProviderModel dataProviderModel;
	/**
	 * Index of '*' in the protein alphabet; getColor compares each translated codon against it.
	 */
	private final byte stopAmino;
	/**
	 * Scratch buffers reused for every codon: symbols holds bases from getSequence() and
	 * origSymbols the bases from the indexer's sequence. Each translation overwrites them.
	 */
	private final byte[] symbols = new byte[3];
	private final byte[] origSymbols = new byte[3];
	protected BasicIndexer indexer;
	/**
	 * A non-negative value is the reading frame tested by shouldDrawHere. The two negative values
	 * handled in internalDraw select the selection and feature modes instead.
	 */
	private final int frame;
	private final boolean positiveStrand;

	public AbstractTranslateNode(PositionProvider letterPositionProvider,
									   PositionProvider linePositionProvider,
									   SequenceTypeCanvasRendererContext canvasRendererContext,
									   AbstractTranslateInfoProviderModel dataProviderModel,
									   BasicIndexer indexer,
									   int frame,
									   boolean isPositive
	) {
		super(letterPositionProvider, linePositionProvider, -7.5, 7.5);
		this.canvasRendererContext = canvasRendererContext;
		this.editorModel = canvasRendererContext.getEditorModel();
		this.dataProviderModel = dataProviderModel;
		this.stopAmino = AlphabetTools.getProteinAlphabet().getSymbolIndex('*');
		this.indexer = indexer;
		this.frame = frame;
        this.positiveStrand = isPositive;
    }

	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
		// When scaleX is under 1/3, no glyphs are drawn, only the box.
		if (scaleX < 1.0/3.0) {
			drawBox(g2d, start, end, offset);
		} else {
			AlphabetGlyphInfo gi = null;
			// Short amino acid names are used only outside the line layout and when the model does
			// not ask for single letter codes.
			if (currentPositionProvider != linePositionProvider && !dataProviderModel.useSingleLetterCodes())
				gi = editorModel.getShortNameGlyphInfo(AlphabetTools.getProteinAlphabet(), g2d.getFontRenderContext());
			else
				gi = editorModel.getCharGlyphInfo(AlphabetTools.getProteinAlphabet(), g2d.getFontRenderContext());
			// Widening by three columns lets codons whose middle lies just outside the range still
			// be drawn. The range is then clamped to the provider's range and the indexer's
			// length.
			start -= 3;
			if (start < currentPositionProvider.getStartPosition().position)
				start = currentPositionProvider.getStartPosition().position;
			end += 3;
			if (end > currentPositionProvider.getEndPosition().position)
				end = currentPositionProvider.getEndPosition().position;
			if (end > indexer.getLength())
				end = indexer.getLength();
			// -1: translate the selection, -3: translate annotated features
			if (frame == -1)
				drawSelected(g2d, start, end, offset, gi);
			else if (frame == -3)
				drawAnnotated(g2d, start, end, offset, gi);
			else {
				// previousPos is the residue just before the first column, the left base of a
				// codon centred there. A negative indexer result p becomes -(p + 2), so -5 turns
				// into 3. At column 0 it stays -1.
				int previousPos = -1;
				if (start > 0) {
					int p = indexer.getSequencePosition(start-1);
					if (p < 0)
						p = -(p + 2);
					if (p >= 0)
						previousPos = p;
				}
				// nextPos is the residue at end, the right base of a codon centred on the last
				// residue. Here a negative p becomes -(p + 1), so -5 turns into 4. A result past
				// the sequence end leaves it -1.
				int nextPos = -1;
				if (end < indexer.getLength()) {
					int p = indexer.getSequencePosition(end);
					if (p < 0)
						p = -(p + 1);
					if (p < indexer.getSequence().getLength())
						nextPos = p;
				}
				drawInterval(g2d, start, end, previousPos, nextPos, offset, gi, frame, positiveStrand);
			}
		}
		return DrawingResult.NORMAL;
	}

	/**
	 * Draws a glyph at each column in [start, end) that is a codon middle for the given frame,
	 * taking the bases before and after it. At the edges previousPos and nextPos supply the
	 * neighbours, and -1 for either skips that codon.
	 */
	private void drawInterval(Graphics2D g2d, int start, int end, int previousPos, int nextPos, double offset, AlphabetGlyphInfo gi, int frame, boolean positiveStrand) {
		Sequence sequence = getSequence();
		Alphabet alphabet = sequence.getAlphabet();
		AffineTransform transform = g2d.getTransform();
		// Sequence position just after the range. It marks the last residue, whose right neighbour
		// must come from nextPos.
		int lastPos = getSequencePosition(end);
		FontRenderContext frc = g2d.getFontRenderContext();
		String sym = "X";
		if (currentPositionProvider == linePositionProvider)
			sym = "X";
		GlyphVector errGlyph = g2d.getFont().createGlyphVector(frc, sym);
		// Centres the X glyph horizontally on a column.
		float errOffsetX = (float)(-errGlyph.getLogicalBounds().getCenterX());
		for (int i = start; i < end; i++) {
			if (shouldDrawHere(frame, i)) {
				int pos = getSequencePosition(i);
				int p1 = pos - 1;
				if (i == start)
					p1 = previousPos;
				int p2 = pos+1;
				if (pos+1 == lastPos)
					p2 = nextPos;
				if (p1 != -1 && p2 != -1) {
					int pos1 = p1;
					int pos2 = pos;
					int pos3 = p2;
					BasicIndexer subIndexer = getSubIndexer();
					// With a sub-indexer, the three bases are mapped into the second sequence and
					// translated only if they land on consecutive positions there, such as 12, 13,
					// 14. The codon from the indexer's sequence is translated as well so getColor
					// can compare the two.
					if (subIndexer != null) {
						int newPos1 = subIndexer.getSequencePosition(RegionTools.convertFirstPosition(pos1, indexer));
						int newPos2 = subIndexer.getSequencePosition(RegionTools.convertFirstPosition(pos2, indexer));
						int newPos3 = subIndexer.getSequencePosition(RegionTools.convertFirstPosition(pos3, indexer));
						boolean isOk = false;
						if (newPos1 >= 0 && newPos2 == newPos1+1 && newPos3 == newPos2+1)
							isOk = true;
						if (isOk) {
							byte origAmino = getAmino(alphabet, indexer.getSequence(), pos1, pos2, pos3, positiveStrand, origSymbols);
							byte amino = getAmino(alphabet, sequence, newPos1, newPos2, newPos3, positiveStrand, symbols);
							g2d.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - offset, 0);
							drawAmino(g2d, gi, symbols, amino, origSymbols, origAmino);
							g2d.setTransform(transform);
						}
						// Each column from the codon's first base up to the column holding the
						// base after it is checked. A second-sequence residue there outside the
						// translated codon, or any residue if the codon did not map, gets a red X.
						int alPos1 = RegionTools.convertLastPosition(pos1, indexer);
						int alPos2 = RegionTools.convertLastPosition(pos3+1, indexer);
						for (int j = alPos1; j < alPos2; j++) {
							int index = subIndexer.getSequencePosition(j);
							if (index >= 0 && (!isOk || index < newPos1 || index > newPos3)) {
								g2d.translate(currentPositionProvider.getCenterCoordinate(j, scaleX) - offset, 0);
								drawNuc(g2d, errGlyph, errOffsetX, gi.offsetY);
								g2d.setTransform(transform);
							}
						}
					} else {
						// Without a sub-indexer only one codon is read, from getSequence(), and no
						// comparison codon is passed.
						byte amino = getAmino(alphabet, sequence, pos1, pos2, pos3, positiveStrand, origSymbols);
						g2d.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - offset, 0);
						drawAmino(g2d, gi, origSymbols, amino, null, (byte) -1);
						g2d.setTransform(transform);
					}
				}
			}
		}
	}

	private void drawAmino(Graphics2D g2d, AlphabetGlyphInfo gi, byte[] symbols, byte amino, byte[] origSymbols, byte origAmino) {
		g2d.setColor(getColor(symbols, amino, origSymbols, origAmino));
		g2d.drawGlyphVector(gi.glyphs[amino], gi.offsetX[amino], gi.offsetY);
	}

	private void drawNuc(Graphics2D g2d, GlyphVector errGlyph, float errOffsetX, float errOffsetY) {
		g2d.setColor(ColorTools.RED);
		g2d.drawGlyphVector(errGlyph, errOffsetX, errOffsetY);
	}

	/**
	 * Fills the buffer with three residue indices. On the minus strand it reverse-complements
	 * them, so bases A, C, G become complement(G), complement(C), complement(A) before the model
	 * translates them.
	 */
	private byte getAmino(Alphabet alphabet, Sequence sequence, int lastIndex, int index, int nextIndex, boolean positiveStrand, byte[] symbols) {
		symbols[0] = sequence.getResidueIndexAt(lastIndex);
		symbols[1] = sequence.getResidueIndexAt(index);
		symbols[2] = sequence.getResidueIndexAt(nextIndex);
		if (!positiveStrand) {
			byte tmp = alphabet.getComplement(symbols[0]);
			symbols[0] = alphabet.getComplement(symbols[2]);
			symbols[1] = alphabet.getComplement(symbols[1]);
			symbols[2] = tmp;
		}
		return dataProviderModel.translate(symbols);
	}

	/**
	 * Stop is tested before start, so a codon that is both would be red. The comparison codon is
	 * not used here.
	 */
	protected Color getColor(byte[] symbols, byte amino, byte[] origSymbols, byte origAmino) {
		if (amino == stopAmino)
			return ColorTools.RED;
		if (dataProviderModel.isStartCodon(symbols))
			return ColorTools.GREEN;
		return ColorTools.BLACK;
	}

	/**
	 * Draws ORF and CDS features near the visible range, choosing one feature per set of
	 * overlapping features to translate.
	 */
	private void drawAnnotated(Graphics2D g2d, int start, int end, double offset, AlphabetGlyphInfo gi) {
		Sequence sequence = indexer.getSequence();
		int seqStart = RegionTools.convertFromAlignmentCoordinates(start, indexer);
		int seqEnd = RegionTools.convertFromAlignmentCoordinates(end, indexer);
		if (sequence.getFeatureCount(TRANSLATION_FEATURES, seqStart, seqEnd) == 0) {
			return;
		}
		Set<Feature> features = new HashSet<Feature>();
		int from = seqStart;
		int to = seqEnd;
		int newFrom = seqStart;
		int newTo = seqEnd;
		// Repeats the search over a range widened to cover each found coding region until the
		// range stops growing. For example, a feature spanning 50 to 300, seen in view 100 to 200,
		// pulls in another spanning 250 to 400.
		do {
			from = newFrom;
			to = newTo;
			for (String type : TRANSLATION_FEATURES) {
				for (Iterator<Feature> it = sequence.getFeatureIterator(type, from, to); it.hasNext(); ) {
					Feature f = it.next();
					Region r = CodingRegion.valueOf(f).asRegion();
					if (r == null)
						continue;
					features.add(f);
					newFrom = Math.min(newFrom, r.getFirstPos().getMin());
					newTo = Math.max(newTo, r.getLastPos().getMax());
				}
			}
		} while (newFrom != from || newTo != to);
		// A single feature has nothing to resolve against.
		if (features.size() == 1) {
			Feature f = features.iterator().next();
			Region r = CodingRegion.valueOf(f).asRegion();
			drawRegion(g2d, start, end, offset, gi, toAlignmentCoordinates(r), r);
		} else {
			// Segments are clipped to the whole sequence. A segment whose overlap list holds only
			// itself is drawn directly.
			SegmentContainer sc = new IntervalTree(0, sequence.getLength());
			for (Feature f : features) {
				sc.add(segmentOf(sc, f));
			}
			List<Segment> allSegments = sc.getSegmentsOverlapping(new Segment(sc.getStart(), sc.getEnd()));
			Map<Feature, Feature> autoPreferred = new HashMap<Feature, Feature>();
			Interval seqVisibleInterval = new SimpleInterval(seqStart, seqEnd);
			for (Segment s : allSegments) {
				Feature f = (Feature) s.getValue();
				List<Segment> overlaps = sc.getSegmentsOverlapping(s);
				if (overlaps.size() == 1) {
					Region r = CodingRegion.valueOf(f).asRegion();
					drawRegion(g2d, start, end, offset, gi, toAlignmentCoordinates(r), r);
					continue;
				}
				// A feature already assigned through an earlier overlap list is skipped, so each
				// is decided once.
				if (autoPreferred.containsKey(f))
					continue;
				// In wrap mode 0 the choice is the overlapping feature with the most visible
				// residues, with ties kept by the one met first. In other modes it is the current
				// feature. Every feature in the overlap list maps to that choice.
				if (editorModel.getLayoutModel().getWrapMode() == 0) {
					int maxVisible = getVisibleSize(f, seqVisibleInterval);
					Feature maxVisibleFeature = f;
					for (Segment overlap : overlaps) {
						Feature f2 = (Feature) overlap.getValue();
						if (f == f2)
							continue;
						int visible = getVisibleSize(f2, seqVisibleInterval);
						if (maxVisible < visible) {
							maxVisible = visible;
							maxVisibleFeature = f2;
						}
					}
					for (Segment overlap : overlaps) {
						autoPreferred.put((Feature) overlap.getValue(), maxVisibleFeature);
					}
				} else {
					for (Segment overlap : overlaps) {
						autoPreferred.put((Feature) overlap.getValue(), f);
					}
				}
			}
			// Consider user preferred features; note that these must exist on this sequence or another node from a different sequence would clear the user's preference...
			Set<Feature> userPreferred = new HashSet<Feature>(dataProviderModel.getUserPreferredTranslatableFeatures(sequence.getId()));
			userPreferred.retainAll(features);
			// A highlighted translatable feature becomes the user preferred one among the features overlapping it
			Object highlight = canvasRendererContext.getHighlightedObject();
			if (highlight instanceof FeatureOnSequence) {
				FeatureOnSequence fos = (FeatureOnSequence) highlight;
				Feature f = fos.feature;
				// Only a translatable feature of this same sequence, not already preferred,
				// displaces the preferences overlapping it. The new set is then written back to
				// the model.
				if (!userPreferred.contains(f) && fos.sequence == sequence && TRANSLATION_FEATURES.contains(f.getType())) {
					Segment segment = segmentOf(sc, f);
					if (segment != null) {
						for (Segment s : sc.getSegmentsOverlapping(segment)) {
							userPreferred.remove(s.getValue());
						}
						userPreferred.add(fos.feature);
						dataProviderModel.setUserPreferredTranslatableFeatures(sequence.getId(), userPreferred);
					}
				}
			}
			// Starts from the automatic choices. Each user preference removes the automatic choice
			// recorded for itself, if any, and takes its place.
			Set<Feature> preferred = new HashSet<Feature>(autoPreferred.values());
			for (Feature f : userPreferred) {
				preferred.remove(autoPreferred.get(f));
				preferred.add(f);
			}
			for (Feature f : preferred) {
				Region r = CodingRegion.valueOf(f).asRegion();
				drawRegion(g2d, start, end, offset, gi, toAlignmentCoordinates(r), r);
			}
		}
	}

	private Region toAlignmentCoordinates(Region region) {
		if (region == null)
			return null;
		return RegionTools.convertToAlignmentCoordinates(region, indexer);
	}

	/**
	 * Counts the feature's residues inside the visible interval, ignoring external intervals.
	 * Returns 0 when they do not meet.
	 */
	private int getVisibleSize(Feature f, Interval visibleInterval) {
		Region intersection = visibleInterval.getIntersection(RegionTools.getRegionWithoutExternalIntervals(f.getRegion()));
		if (intersection == null)
			return 0;
		return intersection.getSize();
	}

	/**
	 * Builds a tree segment for the feature's extent clipped to the tree bounds. Returns null when
	 * no region is left after removing external intervals.
	 */
	private Segment segmentOf(SegmentContainer sc, Feature f) {
		Region r = RegionTools.getRegionWithoutExternalIntervals(f.getRegion());
		if (r == null)
			return null;
		int first = Math.max(sc.getStart(), r.getFirstPos().getMin());
		int last = Math.min(sc.getEnd(), r.getLastPos().getMax());
		return new Segment(first, last, f);
	}

	/**
	 * Translates the region from getSelectedRegion; nothing is drawn when it is null.
	 */
	private void drawSelected(Graphics2D g2d, int start, int end, double offset, AlphabetGlyphInfo gi) {
		Region alignmentRegion = getSelectedRegion();
		if (alignmentRegion == null)
			return;
		drawRegion(g2d, start, end, offset, gi, alignmentRegion, getSequenceRegion(alignmentRegion));
	}

	/**
	 * Draws each interval only once the next non-empty interval is known. That way the base across
	 * a junction (nextPos) and the previous interval's last base (lastPos) can complete codons
	 * split between intervals.
	 */
	private void drawRegion(Graphics2D g2d, int start, int end, double offset, AlphabetGlyphInfo gi, Region alignmentRegion, Region seqRegion) {
		if (alignmentRegion == null)
			return;
		int lastPos = -1;
		int pos = 0;
		Interval lastInterval = null;
		Region.Strand strand = alignmentRegion.getStrand();
		boolean positiveStrand = strand != Region.STRAND_MINUS;
		// On the minus strand the phase counts from the region's end: pos starts at minus the
		// total length mod 3, so a 10-residue region gives -1.
		if (!positiveStrand) {
			int length = 0;
			for (Iterator<Interval> i = seqRegion.getIntervalIterator(); i.hasNext(); ) {
				Interval interval = i.next();
				int startPos = interval.getFirstPos().getMin();
				int endPos = interval.getLastPos().getMax();
				length += endPos - startPos;
			}
			pos = -(length % 3);
		}
		for (Iterator<Interval> i = alignmentRegion.getIntervalIterator(); true; ) {
			Interval interval;
			int nextPos = -1;
			if (i.hasNext()) {
				interval = i.next();
				int startPos = interval.getFirstPos().getMin();
				int endPos = interval.getLastPos().getMax();
				// Empty intervals are neither drawn nor counted toward the phase.
				if (endPos == startPos)
					continue;
				nextPos = getSequencePosition(startPos);
			} else
				interval = null;
			if (lastInterval != null) {
				int startPos = lastInterval.getFirstPos().getMin();
				int startSeqPos = getSequencePosition(startPos);
				int endPos = lastInterval.getLastPos().getMax();
				int endSeqPos = getSequencePosition(endPos);
				if (endPos > start && startPos < end) {
					// Phase from the interval's first residue and the residues already passed. On
					// the plus strand, a first interval starting at residue 10 gives frame 1, and
					// shouldDrawHere then draws at 11, 14 and so on, since (11 + 2) % 3 = 1.
					int frame = (startSeqPos - pos) % 3;

					int drawStartPos = startPos;
					// When the interval begins left of the range, the residue before start becomes
					// the left neighbour only if it lies inside this interval. Otherwise the
					// previous interval's last base is kept.
					if (drawStartPos < start) {
						int index1 = indexer.getSequencePosition(start-1);
						if (index1 < 0)
							index1 = -(index1 + 2);
						int index2 = indexer.getSequencePosition(start);
						if (index2 < 0)
							index2 = -(index2 + 1);
						int indexStart = indexer.getSequencePosition(drawStartPos);
						if (indexStart < 0)
							indexStart = -(indexStart + 1);
						if (index2 > indexStart)
							lastPos = index1;
						drawStartPos = start;
					}

					int drawEndPos = endPos;
					// Likewise at the right edge, the residue at end becomes the right neighbour
					// only if the interval continues past end - 1.
					if (drawEndPos > end) {
						int index1 = indexer.getSequencePosition(end - 1);
						if (index1 < 0)
							index1 = -(index1 + 2);
						int index2 = indexer.getSequencePosition(end);
						if (index2 < 0)
							index2 = -(index2 + 1);
						int indexEnd = indexer.getSequencePosition(drawEndPos-1);
						if (indexEnd < 0)
							indexEnd = -(indexEnd + 2);
						if (index1 < indexEnd)
							nextPos = index2;
						drawEndPos = end;
					}

					drawInterval(g2d, drawStartPos, drawEndPos, lastPos, nextPos, offset, gi, frame, positiveStrand);
				}
				// Carries the interval's last residue and its length forward for the next
				// interval's codons and phase.
				lastPos = getSequencePosition(endPos - 1);
				pos += endSeqPos - startSeqPos;
			}
			if (interval == null)
				break;
			lastInterval = interval;
		}
	}

	protected abstract Sequence getSequence();

	private int getSequencePosition(int pos) {
		return RegionTools.convertFromAlignmentCoordinates(pos, indexer);
	}

    private Region getSequenceRegion(Region region) {
        return RegionTools.convertFromAlignmentCoordinates(region, indexer);
    }

	protected abstract Region getSelectedRegion();

	/**
	 * Gap columns are never drawn. A residue is a codon middle when (seqPos + 2) % 3 equals the
	 * frame, or (length - seqPos + 1) % 3 on the minus strand. For example, with length 10,
	 * residue 8 on the minus strand matches frame 0.
	 */
	private boolean shouldDrawHere(int frame, int index) {
        int seqPos = indexer.getSequencePosition(index);
        if (seqPos < 0)
            return false;
        int seqLength = indexer.getBasicSequence().getLength();
        return  ((positiveStrand ? seqPos + 2 : seqLength - seqPos + 1)) % 3 == frame;
    }

	/**
	 * Null by default, which turns off the comparison path in drawInterval. Subclasses return an
	 * indexer of a second sequence to turn it on.
	 */
	protected BasicIndexer getSubIndexer() {
		return null;
	}
}
