/*
 * Base for wizard widgets that edit a key through a JSpinner whose number model the subclass
 * supplies. The spinner is named after the key, and every value change notifies the wizard state.
 * updateWidget copies the enabled state and the key's value into the spinner.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

abstract class AbstractSpinnerWizardWidget<T, K extends Key<T>> extends AbstractKeyWizardWidget<T, K> {

    private final JSpinner spinner;

    AbstractSpinnerWizardWidget( final WizardState state, K key ) {
        super( state, key );

        // getSpinnerModel is called from this constructor, before any subclass fields are set.
        spinner = new JSpinner(getSpinnerModel()) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                Dimension size =  super.getPreferredSize();
                // Keeps the width at 50 pixels or more, so short values do not shrink the field; a
                // computed width of 30, for example, becomes 50.
                if ( size.width < 50 )
                    size.width = 50;
                return size;
            }
        };

        spinner.setName( key.getUniqueKey() );
        spinner.setToolTipText( StringTools.getTooltipText( getTextForTooltip( key ) ) );
        spinner.addChangeListener( new ChangeListener() {
            public void stateChanged( ChangeEvent e ) {
                state.widgetChanged( AbstractSpinnerWizardWidget.this );
            }
        } );

    }

    abstract SpinnerNumberModel getSpinnerModel();

    JSpinner getSpinner() {
        return spinner;
    }

    @Override
    public void addTo( WizardWidgetContainer wwc ) {
        wwc.addLabeled( key.getShortDescription(), spinner, WizardWidgetContainer.Modifier.NORMAL );
    }

    @Override
    public void updateWidget() {
        spinner.setEnabled( state.isEnabled() );
        // Setting a different value fires the change listener, so a refresh also reports a widget
        // change to the state.
        spinner.setValue( key.get() );
    }

}
