package com.zalvevio.api.clc.gui;

import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple utility class for setting up proper min/max groups.
 */
public class SpinnerNumberModelMinMaxGroup {

    /**
     * Setup event handlers for two <code>SpinnerNumberModel</code>s, so that their values always correspond
     * to the lower bound (min) and the upper bound (max).
     *
     * @param min where the minimum value is controlled
     * @param max where the maximum value is controlled
     */
    public static void setupMinMaxGroup( final SpinnerNumberModel min, final SpinnerNumberModel max ) {
        // Raising min above max pulls max up to the same value. The equal values then stop the
        // other listener from reacting again.
        min.addChangeListener( new ChangeListener() {
            @Override
            public void stateChanged( final ChangeEvent e ) {
                Number minValue = min.getNumber();
                Number maxValue = max.getNumber();
                if ( minValue.doubleValue() > maxValue.doubleValue() ) {
                    max.setValue( minValue );
                }
            }
        } );
        // Lowering max below min pulls min down. Values are compared as doubles, so mixed Number
        // types still work.
        max.addChangeListener( new ChangeListener() {
            @Override
            public void stateChanged( final ChangeEvent e ) {
                Number minValue = min.getNumber();
                Number maxValue = max.getNumber();
                if ( minValue.doubleValue() > maxValue.doubleValue() ) {
                    min.setValue( maxValue );
                }
            }
        } );
    }
}
