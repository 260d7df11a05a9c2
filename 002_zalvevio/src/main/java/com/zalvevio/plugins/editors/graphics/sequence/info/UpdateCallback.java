/*
 * Receives RestrictionSiteCache change notices for one panel. On that panel it relabels the
 * cutters and rebuilds the list, schedules a new cut-site computation, then fires a graph change
 * not tied to user state.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

class UpdateCallback implements RestrictionSiteCache.ChangeHandler {

    final RestrictionSitesPanel infoProvider;
    final RestrictionSitesPanel owner;

     /**
      * Creates a new instance of UpdateCallback
      */
    UpdateCallback(final RestrictionSitesPanel owner, final RestrictionSitesPanel infoProvider) {
        this.owner = owner;
        this.infoProvider = infoProvider;
    }

    /**
     * Invoked when the model was changed.
     */
    @Override
    public void onChange() {
        // Labels are refreshed first from the counts already in the model; scheduleUpdate may only
        // mark the update pending when the graph is hidden.
        this.infoProvider.updateCutterLabels(true);
        this.infoProvider.scheduleUpdate();
        this.infoProvider.fireGraphChangeNotInvolvingUserState();
    }
}
