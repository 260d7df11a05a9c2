package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.base.util.CreateEnumMap;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.features.FeatureTrackRendererConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfoTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.datatypes.bioinformatics.gis.track.AminoAcidFeatureContainerTracklet;
import com.zalvevio.main.tracks.FeaturePositionInformation;
import com.zalvevio.plugins.editors.graphics.gis.tracks.FeatureTrackMouseEventHandler;
import com.zalvevio.plugins.editors.graphics.gis.tracks.aminoacid.AminoAcidRendererTools;

import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base model that ranks the session's features into layers, fits them to the track height by
 * dropping names or shrinking glyphs, and handles hover, double click and popup on features.
 */
public abstract class AbstractFeatureTrackSessionRendererPresentationModel<T extends TrackSession<Iterator<Feature>>, R extends TrackSessionRenderer<R> & FeatureRendering> extends AbstractTrackSessionRendererPresentationModel<Iterator<Feature>, T, R> implements
		FeatureTrackMouseEventHandler {

	// maximum number of overlapping features rendered before a failure message is shown instead
	private static final int MAX_FEATURE_COUNT = 5000;
	private static final double DEFAULT_HALF_BOX_HEIGHT = 5;
	private static final double DEFAULT_ARROW_EXT = 0;
	private static final double DEFAULT_CONNECTOR_EXT = 4;
	private static final double DEFAULT_LAYER_HEIGHT = FeatureTrackRendererConstants.DEFAULT_LAYER_HEIGHT;
	private static final double DEFAULT_SPACING = 2;
	private static final Map<FeatureNameMode, Double> NAME_EXTENSIONS = createNameExtensionsMap();

	@SuppressWarnings("all")
	private static Map<FeatureNameMode, Double> createNameExtensionsMap() {
		// Every name mode starts at 0 extra layer height; only OVER and FLAG reserve room for
		// names.
		Map<FeatureNameMode, Double> map = CreateEnumMap.ofAll(FeatureNameMode.class, 0d);
		map.put(FeatureNameMode.OVER, 10d);
		map.put(FeatureNameMode.FLAG, 22.5d);
		return map;
	}

	private final HeightModel heightModel;
	private final FeatureLayoutModel layoutModel;
	private final FeatureFontModel fontModel;

	private final FeatureRenderSettings frs;

	private final NumberFormat nf = NumberFormat.getIntegerInstance();

	private final T session;

	/**
	 * Highest feature rank drawn so far; the layer count is maxRank + 1.
	 */
	private int maxRank;

	private final TrackSessionViewModelProvider viewModelProvider;

	// for subclassing
	public AbstractFeatureTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, T session, TrackSessionViewModelProvider viewModelProvider) {
		super(activeContext, backgroundContext, session, viewModelProvider);
		this.viewModelProvider = viewModelProvider;
		heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
		layoutModel = viewModelProvider.getTrackSessionViewModel(FeatureLayoutModel.class, session);
		fontModel = viewModelProvider.getTrackSessionViewModel(FeatureFontModel.class, session);
		frs = new FeatureRenderSettings();
		// Only holds until the first renderData call, which overwrites it with
		// getGradientSetting().
		frs.gradient = initialGradientSetting();
		this.session = session;
	}

	/**
	 * Hook called by the constructor to determine the initial value of the FeatureRenderSettings.gradient setting.
	 * 
	 * @return initial setting of gradient rendering
	 */
	protected boolean initialGradientSetting() {
		return true;
	}

	@Override
	protected void layout(R renderer, BackgroundRenderingContext context) {
		((FeatureRendering) renderer).setHeight(heightModel.getHeight());
	}

	/**
	 * Example: 3 layers in OVER mode want 3 * (DEFAULT_LAYER_HEIGHT + 10) + 2 * 2 pixels of
	 * height; if the track is shorter, names fall back to ON and the extension becomes 0.
	 */
	private void setFeatureRenderSettings() {
		double height = heightModel.getHeight();
		// Ranks start at 0, so layerCount is never zero while maxRank is not negative.
		int layerCount = getMaxRank() + 1;
		FeatureNameMode nameMode = layoutModel.getNameMode();
		double nameExtension = NAME_EXTENSIONS.get(nameMode);
		double preferredLayerHeight = DEFAULT_LAYER_HEIGHT + nameExtension;
		double preferredHeight = preferredLayerHeight * layerCount + DEFAULT_SPACING * (layerCount - 1);
		if (0 < nameExtension && height < preferredHeight) {
			// cannot draw the layers inside the given height, so avoid including
			// names
			preferredLayerHeight = DEFAULT_LAYER_HEIGHT;
			preferredHeight = preferredLayerHeight * layerCount + DEFAULT_SPACING * (layerCount - 1);
			nameMode = FeatureNameMode.ON;
			nameExtension = 0;
		}
		// now we know if we are in the name case or not
		frs.fixedSpread = Math.min(height / layerCount, preferredLayerHeight + DEFAULT_SPACING);
		frs.spread = null;
		frs.font = fontModel.getFont();
		if (height < preferredHeight) {
			// even without names all layers cannot be fitted inside the space,
			// so reduce size
			double reducedPreferredHeight = DEFAULT_LAYER_HEIGHT * layerCount + DEFAULT_SPACING * (layerCount - 1);
			double fraction = Math.min(1, height / reducedPreferredHeight);
			// Example: when height is half of reducedPreferredHeight, halfWidth becomes 2.5 and
			// topDist 2.
			frs.halfWidth = (float) (fraction * DEFAULT_HALF_BOX_HEIGHT);
			frs.arrowDist = (float) (fraction * DEFAULT_ARROW_EXT);
			frs.topDist = (float) (fraction * DEFAULT_CONNECTOR_EXT);
			frs.nameMode = FeatureNameMode.NONE;
		} else {
			// all layers with names can be drawn, so use full sizes
			frs.halfWidth = (float) DEFAULT_HALF_BOX_HEIGHT;
			frs.arrowDist = (float) DEFAULT_ARROW_EXT;
			frs.topDist = (float) DEFAULT_CONNECTOR_EXT;
			frs.nameMode = nameMode;
		}
		// Both settings are read again every cycle, so changes such as PDF output apply on the
		// next render.
		frs.gradient = getGradientSetting();
		frs.allowSubPixelRendering = getAllowSubPixelRenderingSetting();
	}

	/**
	 * Template method for determining the allowSubPixelRendering setting.
	 * 
	 * @return allowSubPixelRendering setting for the next rendering cycle
	 */
	protected boolean getAllowSubPixelRenderingSetting() {
		return !activeContext.isPdf();
	}

	/**
	 * Template method for determing the gradient setting. Default return !activeContext.isPdf().
	 * 
	 * @return setting to be used in next renderer paint cycle
	 */
	protected boolean getGradientSetting() {
		return !activeContext.isPdf();
	}

	@Override
	protected DrawingResult renderMetadata(R renderer, boolean drawOutline, DrawingLayer drawingLayer) {
		return DrawingResult.NORMAL;
	}

	// don't do anything by default (could be overridden)
	protected void initRenderDataInner(T session) {
	}

	@Override
	protected DrawingResult renderData(final R renderer, final boolean drawOutline, final DrawingLayer drawingLayer, final int insStart, final int insEnd, final Iterator<Feature> aminoacidSequenceFeatures, Object transformed, final  int dataStart,
			final boolean done) {
		// Settings are rebuilt on each call because the height, name mode and maxRank may have
		// changed.
		setFeatureRenderSettings();
		// Runs after the settings are built and before the renderer receives them, so subclasses
		// can adjust them through getRenderSettings().
		initRenderDataInner(session);
		((FeatureRendering) renderer).initFeatureRendering(frs, drawOutline, drawingLayer == DrawingLayer.MOUSE_HOVER);
		// The hover layer only redraws the highlight; the feature iterator is not read.
		if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
			// regular rendering
			final int refStart = insPoser.getReferencePosition(insStart);
			// refEnd is one past the last visible reference position, and the overlap test below
			// includes both ends.
			final int refEnd = insPoser.getReferencePosition(insEnd) + 1;
			List<FeatureInfo> featureInfos = new ArrayList<FeatureInfo>();
			while (aminoacidSequenceFeatures.hasNext()) {
				final Feature f = aminoacidSequenceFeatures.next();
				final Region r = f.getRegion();
				// first check for overlap, if not then skip
				if (refStart <= r.getLastPos().getMax() && r.getFirstPos().getMin() <= refEnd) {
					FeatureInfo featureInfo = getFeatureInfoForRendering(f, r, done);
					featureInfos.add(featureInfo);
					// give up once more than MAX_FEATURE_COUNT features overlap the view
					if (featureInfos.size() > MAX_FEATURE_COUNT) {
						// The rest of the iterator is left unread.
						return renderer.renderSessionFailure(getTooMuchDataMessage());
					}
				}
			}
			// Must run before drawRankedFeatures, which reads the rank values.
			FeatureInfoTools.rankFeatures(featureInfos);
			return drawRankedFeatures(renderer, featureInfos);
		} else {
			// hovering effects rendering
			FeatureInfo highlighted = activeContext.isHighlightSource(this) ? (FeatureInfo) activeContext.getHighlightedObject() : null;
			if (highlighted != null) {
				((FeatureRendering) renderer).highlightFeature(highlighted);
			}
			return DrawingResult.NORMAL;
		}
	}

	/** Hook for overriding rendering of the ranked features.
	 * @param featureInfos feature info list to be rendered. The rank values have been computed by this class.
	 */
	protected DrawingResult drawRankedFeatures(final R renderer, List<FeatureInfo> featureInfos) {
		// An empty list gives rank 0, that is a single layer.
		int currentViewMaxRank = 0;
		for (FeatureInfo featureInfo : featureInfos) {
			if (featureInfo.rank > currentViewMaxRank) {
				currentViewMaxRank = featureInfo.rank;
			}
		}
		// When the stored rank changes nothing is drawn; REVALIDATED asks for a new pass with the
		// new layer count.
		if (shouldUpdateRenderedOverlappingFeaturesAmount(currentViewMaxRank, getMaxRank())) {
			setMaxRank(currentViewMaxRank);
			// Example: height 60 and new maxRank 2 give a spread of 20 per layer.
			frs.fixedSpread = heightModel.getHeight() / (1 + getMaxRank());
			return DrawingResult.REVALIDATED;
		} else {
			return ((FeatureRendering) renderer).drawFeatures(featureInfos);
		}
	}

	protected final FeatureRenderSettings getRenderSettings() {
		return frs;
	}

	protected final double getHeight() {
		return heightModel.getHeight();
	}

	/**
	 * Returns a {@link FeatureInfo} object for rendering a feature within the current region. The returned {@link FeatureInfo} and its subclasses do not need to take special care about carrying over data from one rendering call to the next. This functionality is already
	 * handled by the higher-level framework.
	 * 
	 * @param feature feature to render
	 * @param region computed region of the feature
	 * @return the computed feature info
	 */
	protected abstract FeatureInfo getFeatureInfoForRendering(Feature feature, Region region, boolean done);

	protected final <A extends TrackSessionViewModel> A getTrackSessionViewModel(Class<A> modelType) {
		return viewModelProvider.getTrackSessionViewModel(modelType, session);
	}

	// handle mouse over feature event
	@Override
	public void handleMouseOverFeature(MouseEvent e, FeatureInfo feature, int sequenceResiduePosition) {
		// Reported in reference coordinates; the status string adds 1 for display.
		int curPos = insPoser.getReferencePosition(sequenceResiduePosition);
		FeaturePositionInformation info = FeaturePositionInformation.newInstance(feature.feature, curPos);
		activeContext.setStatusInformation(this, getStatusString(curPos, info));

		// must differ for amino acid sequences
		String tooltipText;
		Tracklet<?> tracklet = session.getTracklet();
		// Amino acid tracklets hold serialized features that must be converted before their
		// tooltip text can be built.
		if (tracklet instanceof AminoAcidFeatureContainerTracklet) {
			AminoAcidSequence fromSerializedFeature = AminoAcidFeatureContainerTracklet.fromSerializedFeature(feature.feature);
			tooltipText = AminoAcidRendererTools.getAsFeatureTooltipText(fromSerializedFeature);
		} else {
			tooltipText = FeatureTools.getTooltipText(feature.feature);
		}
		// The tooltip sits 15 pixels right of and below the cursor.
		int tooltipX = e.getX() + 15;
		int tooltipY = e.getY() + 15;
		activeContext.setToolTip(this, tooltipX, tooltipY, tooltipText);
		// Recording the highlight lets isFeatureActive match later clicks and popups to this
		// feature.
		activeContext.highlightObject(this, feature);
	}

	private String getStatusString(int curPos, FeaturePositionInformation info) {
		return (info.getFeatureType() + "   " + info.getFeatureName() + "   position:"
				+ info.getRelativePosition(nf) + "/"
				+ nf.format(info.getSize()) + "   part:"
				+ info.getExonIndexAsString() + "/"
				+ Integer.toString(info.getTotalExonCount()) + "   strand:"
				+ info.getStrand().toString() + "   reference:"
				+ nf.format(curPos + 1));
	}

	// handle mouse clicked on a feature
	@Override
	public void handleMouseClickedOnFeature(MouseEvent e, FeatureInfo f) {
		if (!isFeatureActive(f)) {
			return;
		}
		// Acts only on a double click, and never in a zoom mode.
		if (activeContext.getMouseMode().isAnyZoomMode() || e.getClickCount() != 2) {
			return;
		}
		Track<?> track = session.getTracklet().getTrack();
		// Following the selection is paused while the chromosome and region are set, then resumed.
		activeContext.suspendFollowSelection();
		track.getSelection().setChromosome(session.getTracklet().getChromosome());
		track.getSelection().setRegion(f.feature.getRegion());
		track.getSelection().fireHighlightEvent();
		activeContext.resumeFollowSelection();
	}

	// handle popup on a feature
	@Override
	public void handlePopupInvokedOnFeature(MouseEvent e, FeatureInfo f) {
		if (!isFeatureActive(f)) {
			return;
		}
		activeContext.showPopupFor(f, e);
	}

	/**
	 * check that the clicked feature is same as that last hovered over
	 */
	private boolean isFeatureActive(FeatureInfo f) {
		// True only when this model set the highlight and it holds the same feature.
		Object highlighted = activeContext.getHighlightedObject();
		if (activeContext.isHighlightSource(this) && (highlighted instanceof FeatureInfo) && f.feature.equals(((FeatureInfo) highlighted).feature)) {
			return true;
		} else {
			return false;
		}
	}

	// handle mouse leaves a feature
	@Override
	public void handleMouseLeavingFeature() {
		// Undoes the status line, tooltip and highlight set on hover.
		activeContext.clearStatusInformation(this);
		activeContext.removeToolTip(this);
		activeContext.highlightObject(this, null);
	}

	@Override
	protected DrawingResult renderMissingData(R renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
		return DrawingResult.NORMAL;
	}

	/** Decides whether the stored maximum rank should be replaced by the rank of the current view. */
	private boolean shouldUpdateRenderedOverlappingFeaturesAmount(int currentViewMaxRank, int maxRank) {
		if (currentViewMaxRank > getMaxRank()) {
			return true;
		}
		int minOverlappingFeatureBeforeUpdate = 5;
		double percentageDifferenceBetweenOverlappingFeaturesAmountBeforeUpdate = 0.5;
		if (getMaxRank() - currentViewMaxRank > minOverlappingFeatureBeforeUpdate) {
			if (currentViewMaxRank < getMaxRank() * percentageDifferenceBetweenOverlappingFeaturesAmountBeforeUpdate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Overridable so subclasses can keep the rank elsewhere; every rank read in this class goes
	 * through here.
	 */
	protected int getMaxRank() {
		return maxRank;
	}

	protected void setMaxRank(int maxRank) {
		this.maxRank = maxRank;
	}
}
