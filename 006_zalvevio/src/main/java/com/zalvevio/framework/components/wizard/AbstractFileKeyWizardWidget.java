/*
 * Edits a key of file URLs through a FileBrowser that the subclass supplies. The constructor
 * builds and configures the browser, updateWidget copies the key's URLs and the enabled state into
 * it, and updateParameters writes the browser's URLs back into the key. Every browser change calls
 * state.widgetChanged with this widget.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.gui.components.FileBrowser;

import java.util.List;

public abstract class AbstractFileKeyWizardWidget<K extends Key<ClcUrlBean>> extends AbstractKeyWizardWidget<ClcUrlBean,K> {

    protected final FileBrowser fileBrowser;

    protected abstract FileBrowser createBrowser( K key );

    public AbstractFileKeyWizardWidget( final WizardState state, K key ) {
        super( state, key );

        // createBrowser runs inside the constructor, so a subclass override cannot rely on its own
        // fields being set yet.
        fileBrowser = createBrowser( key );

        final String tooltip = StringTools.getTooltipText( getTextForTooltip( key ) );
        fileBrowser.setName( key.getUniqueKey() );
        fileBrowser.setToolTipText( tooltip );
        // Multiple selection is on only when the key's upper multiplicity bound exceeds one; with
        // a multiplicity of 0 to 1, the browser takes a single file.
        fileBrowser.setMultipleSelection( key.getMultiplicity().n2 > 1 );
        fileBrowser.addChangeListener( event -> state.widgetChanged( AbstractFileKeyWizardWidget.this ) );

    }

    @Override
    public void addTo( WizardWidgetContainer wwc ) {
        wwc.addLabeled( key.getShortDescription(), fileBrowser, WizardWidgetContainer.Modifier.HORZ_EXPAND );
    }

    @Override
    public void updateWidget() {

        final List<ClcUrlBean> selectedUrls = key.getAll();
        fileBrowser.setSelectedUrls( selectedUrls );

        fileBrowser.setEnabled( state.isEnabled() );
    }



    @Override
    public void updateParameters( WizardErrorHandler errorHandler ) {
        final List<ClcUrlBean> selectedUrls = fileBrowser.getSelectedUrls();
        key.putAll( selectedUrls );
    }
}
