/*
 * Draws a sequencing trace as a track under a sequence. For each column it can draw confidence
 * bars behind up to four channel curves, and the curves are scaled against a median peak height
 * that the constructor finds once. The indexer maps columns to base indices, and those indices are
 * mirrored when the trace or the quality scores are reversed. A user scale factor is kept per
 * sequence id in the editor model's view state and is read back lazily.
 */
package com.zalvevio.gene.editors.sequence.info;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraceDataNode extends LetterBoxNode {

	private final SequenceTypeCanvasRendererContext canvasRendererContext;
	private final BasicSequence sequence;
	private final TraceDataInfoProviderModel infoProviderModel;
	private final BasicIndexer indexer;
	private final TraceData traceData;
	private final QualityScores qualityScores;
	/**
	 * Typical peak height, taken as the upper median of the per-base maxima; it falls back to 200
	 * when there are no samples or no positive peak.
	 */
	private final int medianPeakHeight;

	/**
	 * Single-element array that is also stored in the editor model's view state; it stays null
	 * until getTraceDataScale first runs.
	 */
	private double[] cachedViewState;

	public TraceDataNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, TraceDataInfoProviderModel infoProviderModel, BasicIndexer indexer, TraceDataInfoProviderFactory traceDataInfoProviderFactory) {

		super(letterPositionProvider, linePositionProvider, 0d, infoProviderModel.getHeight());
		this.canvasRendererContext = canvasRendererContext;
		this.infoProviderModel = infoProviderModel;
		
		this.indexer = indexer;
		sequence = indexer.getBasicSequence();
		traceData = TraceDataTools.getTraceData(sequence);
		qualityScores = TraceDataTools.getQualityScores(sequence);
		
		// find the median peak height
		List<Integer> list = new ArrayList<Integer>();
		if (traceData.samplesAvailable()) {
			// For each base, take the largest channel value at its peak sample, skipping peaks
			// outside the sample range; bases whose maximum is zero are left out.
			for (int i = 0; i < traceData.getNrOfBases(); i++) {
				int max = 0;
				for (int k = 0; k < 4; k++) {
					int peak = traceData.getPeak(i);
					if (peak >= 0 && peak < traceData.getNrOfSamples()) {
						int v = traceData.getSample(peak, k);
						if (v > max) {
							max = v;
						}
					}
				}
				if (max > 0) {
					list.add(max);
				}
			}
			if (list.size() > 0) {
				Collections.sort(list);
				// Upper median: for sorted maxima [120, 300, 450, 800], size/2 = 2 picks 450.
				medianPeakHeight = list.get(list.size()/2);
			} else {
				medianPeakHeight = 200;
			}
		} else {
			medianPeakHeight = 200;
		}
		
		// The listener receives this node and the same sequence, indexer, trace and scores, so it
		// works on the data drawn here.
		addMouseInputListener(traceDataInfoProviderFactory.createTraceDataNodeMouseInputListener(this, canvasRendererContext, sequence, indexer, traceData, qualityScores));
	}

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {

        // Below scale 1, only drawBox is called, and both the curves and the confidence bars are
        // skipped.
        if (scaleX < 1.0) {
            drawBox(g2d, start, end, offset);
            return DrawingResult.NORMAL;
        }
		// At scale 1, a sample equal to the median peak reaches half the track height: height -
		// 0.5 * height.
		double adjustment = 0.5 / medianPeakHeight;
		
		Interval interval = new SimpleInterval(SimplePosition.valueOf(start), SimplePosition.valueOf(end));
		interval = RegionTools.convertFromAlignmentCoordinates(interval, indexer);
		boolean reverseTrace = traceData.isReverse();
		boolean complementTrace = traceData.isComplemented();
		
		int length = sequence.getLength();


		// draw confidence
		if (infoProviderModel.isShowConfidence() && qualityScores != null) {
            int maxConf = qualityScores.getMaxConfidence();
            boolean reverseQualityScore = qualityScores.isReverse();
            
			g2d.setColor(infoProviderModel.getConfidenceColor());

			float toPercentFactor;
			// A zero maximum gives a factor of 0, so every bar gets no height instead of causing a
			// division by zero.
			if (maxConf > 0) {
				toPercentFactor = 100f / maxConf;
			} else {
				toPercentFactor = 0f;
			}
			
			// draw box for each position
			for (int i = start; i < end; i++) {
				// Columns that map to a negative position have no base and get no bar.
				int baseNum = indexer.getSequencePosition(i);
				if (baseNum >= 0) {
					if (reverseQualityScore) {
						// Mirror the index for reversed scores: with length 10, base 2 reads score
						// 7.
						baseNum = length - 1 - baseNum;
					}
					float conf;
					if (infoProviderModel.isShowProbabilities()) {
						// Probability mode plots 100 * (1 - p) from the converted score; otherwise
						// the raw score is scaled to a percent of the maximum.
						conf = (float) TraceDataReaderTools.toProbability(qualityScores.getConfidence(baseNum)); 
						conf = (1f-conf) * 100f;
					} else {
						conf = qualityScores.getConfidence(baseNum);
						conf *= toPercentFactor;
					}
					drawBox(g2d, i, conf/100.0, offset);
				}
			}
		}

		// draw trace
		float w = (float)currentPositionProvider.getPositionWidth(scaleX);
        float height = infoProviderModel.getHeight();
		for (byte k = 0; k < 4; k++) {
			if (infoProviderModel.isShowTrace(k) && traceData.samplesAvailable()) {
			    byte realK = k;
                if (complementTrace) {
                    // A complemented trace reads the complementary channel's samples, while the
                    // curve keeps the colour of channel k.
                    realK = sequence.getAlphabet().getComplement(k);
                }
				GeneralPath gp = new GeneralPath();
				boolean hasMoved = false;
				float lastX = Float.NaN;

				int sampleCount = traceData.getNrOfSamples();
				for (int i = start; i < end; i++) {
					int baseNum = indexer.getSequencePosition(i);
					if (baseNum >= 0) {
						if (reverseTrace) {
							baseNum = length - 1  - baseNum;
						}
						// calculate location of sample range
						int traceStart = 0;
						int traceEnd = traceData.getNrOfSamples();
						int peak = traceData.getPeak(baseNum);
						if (baseNum-1 >= 0) {
							int lastPeak = traceData.getPeak(baseNum-1);
							traceStart = (peak+lastPeak)/2;
						}
						if (baseNum+1 < traceData.getNrOfBases()) {
							int nextPeak = traceData.getPeak(baseNum+1);
							traceEnd = (peak+nextPeak)/2;
						}
						// The first base has no left neighbour, so its left edge mirrors the right
						// half-width about the peak when the result stays above 0; peak 10 with
						// end 20 gives 0, so start stays 0.
						if (baseNum == 0) {
							int t = peak - (traceEnd - peak);
							if (t > 0) {
								traceStart = t;
							}
						}
						// Likewise, the last base mirrors its left half-width when the result
						// stays below the sample count.
						if (baseNum == traceData.getNrOfBases()-1) {
							int t = peak + (peak - traceStart);
							if (t < traceData.getNrOfSamples()) {
								traceEnd = t;
							}
						}

						float x = (float)(currentPositionProvider.getCenterCoordinate(i, scaleX) - offset) - w / 2f;
						// A jump of more than about one column width, as after skipped columns,
						// starts a new subpath with moveTo instead of joining across the gap; the
						// NaN start fails this test, but hasMoved is false then anyway.
						if (lastX < x-w*1.01) {
							hasMoved = false;
						}
						lastX = x;
						int len = traceEnd - traceStart;

						for (int j = traceStart; j < traceEnd; j++) {
							// Samples are spread evenly over the column, each at the centre of its
							// slot of width w / len.
							float pos = x + w * (j - traceStart + 0.5f) / len;
							int val = 0;
							int spos;
							if (reverseTrace) {
								// Reversed traces read the same range backwards: j = traceStart
								// reads traceEnd - 1.
								spos = traceStart + traceEnd - (j+1);
							} else {
								spos = j;
							}
							if (spos >= 0 && spos < sampleCount) {
								val = traceData.getSample(spos, realK);
								// Larger values rise toward y = 0; values past the top are clamped
								// to 0 so the curve stays inside the node.
								float relValue = (float) (height - adjustment * val * getTraceDataScale() * height);
								if (relValue < 0) {
									relValue = 0;
								}
								if (hasMoved) {
									gp.lineTo(pos, relValue);
								} else {
									gp.moveTo(pos, relValue);
									hasMoved = true;
								}
							}
						}
					}
				}
				g2d.setColor(infoProviderModel.getColor(k));
				g2d.draw(gp);
			}
		}
		
		return DrawingResult.NORMAL;
	}

	/**
	 * Fills one column from the bottom of the track up to the given fraction of its height; 0.25
	 * with height 40 covers y 30 to 40.
	 */
	protected void drawBox(Graphics2D g2d, int pos, double percent, double offset) {
        GeneralPath gp = new GeneralPath();

        float halfWidth = (float)currentPositionProvider.getPositionWidth(scaleX) / 2f;
        float startX = (float) (currentPositionProvider.getCenterCoordinate(pos, scaleX) - offset) ;
        float endX = startX + halfWidth;
        startX -= halfWidth;

        float height = infoProviderModel.getHeight();
        double val = height * percent;
        float addy = (float) (height - val);

        gp.moveTo(startX, addy);
        gp.lineTo(startX, height);
        gp.lineTo(endX, height);
        gp.lineTo(endX, addy);
        g2d.fill(gp);
	}

	public double getTraceDataScale() {
		if (cachedViewState == null) {
			// The key includes the sequence id, so each sequence keeps its own scale in the editor
			// model.
			String key = "traceDataScale"+sequence.getId();
			cachedViewState = (double[])canvasRendererContext.getEditorModel().getViewState(key);
			// A missing or wrongly sized entry is replaced by the default 1 and stored, so later
			// reads and setTraceDataScale share this array.
			if (cachedViewState == null || cachedViewState.length != 1) {
				cachedViewState = new double[] { 1d };
				canvasRendererContext.getEditorModel().putViewState(key, cachedViewState);
			}
		}
		return cachedViewState[0];
	}

	public TraceDataInfoProviderModel getInfoProviderModel() {
		return infoProviderModel;
	}

	public void setTraceDataScale(double scale) {
		// Writing into the shared array also updates the stored view state, and it relies on
		// getTraceDataScale having filled the cache.
		cachedViewState[0] = scale;
		canvasRendererContext.repaint();
	}

	@Override
	public boolean isInside(double x, double y) {
		return super.isInside(x, y);
	}

}
