/*
 * Base for actions that work on one restriction site in a sequence editor. setContext stores the
 * editor, the site information provider and the site, and subclasses read these fields when they
 * execute. No icon is supplied.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class AbstractSequenceCutterAction extends DefaultClcAction {
    protected SequenceTypeEditor editor;
    protected RestrictionSiteInfoProvider siteInfoProvider;
    protected RestrictionSite site;




    /**
     * Must be called before execute. Each call replaces all three references at once.
     */
    public void setContext(SequenceTypeEditor editor, RestrictionSiteInfoProvider siteInfoProvider, RestrictionSite site) {
        this.editor = editor;
        this.siteInfoProvider = siteInfoProvider;
        this.site = site;
    }

    @Override
    public ClcIcon createIcon() {
        return null;
    }

    private static final long serialVersionUID = -7327314710050572837L;
}
