package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectTrackRestrictor;
import com.zalvevio.api.free.gui.components.PersistenceMultiStructureBrowser;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * A PersistenceMultiStructureBrowser restricted to selecting a single VariantTrack
 */
class TrackBrowser extends PersistenceMultiStructureBrowser
{
    private static final long serialVersionUID = 1L;
    final FilterCriteriaEditor editor;
    /**
     * Constructs a PersistenceMultiStructureBrowser for the given WorkbenchManager.
     *
     * @param editor          the current editor
     * @param workbenchManager the WorkbenchManager to show files for
     */
    TrackBrowser(final FilterCriteriaEditor editor, final WorkbenchManager workbenchManager)
    {
        super(workbenchManager);
        this.editor = editor;
    }

    /**
     * Called when the selection changes. Stores the first selected track and enables the load button
     * if it differs from the loaded track.
     *
     * @param selectedAll the selected structures
     */
    public void objectsSelected(final PersistenceStructure[] selectedAll)
    {
        // Takes the first selected structure. The restrictor limits selection to a single variant
        // track, and the cast relies on that.
        editor.selectedTrack = (VariantTrack) Null.firstFromArray(selectedAll);
        editor.loadButton.setEnabled(editor.isTrackChanged(editor.selectedTrack));
    }

    /**
     * Get the multi selector to be used.
     *
     * @return MultiSelectRestrictor
     */
    protected MultiSelectRestrictor getMultiSelector()
    {
        // Restricts selection to a single variant track, which the cast in objectsSelected depends
        // on.
        return MultiSelectTrackRestrictor.getSingleVariantTrackRestrictor();
    }
}
