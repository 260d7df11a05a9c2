/*
 * Declares what a navigation side panel needs from its editor. This covers the genome, the current
 * chromosome and its visible range as bindable properties, and ways to jump to a chromosome range
 * or to a region of a track. It also covers the gene and mRNA feature track lists and the choice
 * of overview type. OverviewTypeChanged is a side panel data-change event that carries the newly
 * chosen overview type. Every other member, apart from the constructor, fireModelChanged and
 * getId, is abstract and left to a subclass.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.sidepanel;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelDataChangedEvent;

import java.util.List;

public abstract class NavigationSidePanelModel extends SidePanelModel {

	/**
	 * The overview type is fixed when the event is built and can only be read back.
	 */
	public static class OverviewTypeChanged extends SidePanelDataChangedEvent {
		private final OverviewType overviewType;
		public OverviewTypeChanged(OverviewType overviewType) {
			this.overviewType = overviewType;
		}
		public OverviewType getOverviewType() {
			return overviewType;
		}
	}

	public NavigationSidePanelModel(String title) {
		super(title);
	}

	public abstract Genome getGenome();

	public abstract Property<Chromosome> getChromosome();

	public abstract Property<DoubleInt> getChromosomeVisibleRange();

	public abstract void setChromosomeVisibleRange(int start, int end);

	public abstract void goToChromosomeRange(Chromosome theChromosome, int start, int end);

	public abstract void changeSelectionAndView(Chromosome chr, Track<?> track, Region region);

	public abstract List<FeatureTrack> getGeneTracks();

	public abstract List<FeatureTrack> getMrnaTracks();

	// NB: all tracks that will look good if used in an overview.
	protected abstract List<Track<?>> getAllOverviewTracks();

	public abstract List<OverviewType> getOverviewTypes();

	public abstract OverviewType getOverviewType();

	public abstract void setOverviewType(OverviewType overviewType);

	public abstract ActiveRenderingContext getActiveRenderingContext();

	public abstract void setToFactory();

	@Override
	public void fireModelChanged() {
		super.fireModelChanged();
	}

	@Override
	public String getId() {
		return this.getTitle();
	}
}
