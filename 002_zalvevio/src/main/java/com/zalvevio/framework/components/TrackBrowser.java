/*
 * Browser for choosing the guidance track. A selection stores the first selected structure as the
 * owner's guidance track and enables the load button only when that track differs from the one
 * already loaded.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectTrackRestrictor;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class TrackBrowser extends PersistenceMultiStructureBrowser {
	private static final long serialVersionUID = 1L;
	final GuidanceVariantCriteriaPanel owner;

	TrackBrowser(final GuidanceVariantCriteriaPanel owner, final WorkbenchManager workbenchManager) {
		super(workbenchManager);
		this.owner = owner;
	}

	public void objectsSelected(final PersistenceStructure[] structures) {
		// The first structure is cast to VariantTrack; what may be selected is governed by the
		// restrictor that getMultiSelector returns.
		this.owner.guidanceTrack = (VariantTrack) Null.firstFromArray(structures);
		this.owner.loadButton.setEnabled(this.owner.isNewTrack(this.owner.guidanceTrack));
	}

	protected MultiSelectRestrictor getMultiSelector() {
		return MultiSelectTrackRestrictor.getSingleVariantTrackRestrictor();
	}
}
