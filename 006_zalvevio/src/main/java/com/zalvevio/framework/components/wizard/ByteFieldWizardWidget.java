/*
 * Edits a byte-valued key in a text field for non-negative integers. The field counts a number as
 * valid only if the key's own validation accepts its byte value, and it gives a reason text
 * otherwise. Each edit to the text notifies the wizard state. updateWidget shows the key's byte as
 * an unsigned number, and updateParameters writes the field's value back or, when the value is
 * invalid and the widget is enabled, posts an illegal input error.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.free.algorithm.wizard.InputError;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcIntegerInputField;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class ByteFieldWizardWidget extends AbstractKeyWizardWidget<Byte, Key<Byte>> {

    private final ClcIntegerInputField field;

    ByteFieldWizardWidget( final WizardState state, final Key<Byte> key ) {
        super( state, key );

        field = new ClcNonNegativeIntegerInputField() {
            private static final long serialVersionUID = 1L;

            @Override
            protected Number getValidatedNumber() {

                Number n = super.getValidatedNumber();

                if (n == null)
                    return null;

                // byteValue keeps the low 8 bits, so a typed 200 is checked as the byte -56.
                String error = getValidationError( (n.byteValue()) );
                return error == null ? n : null;
            }

            @Override
            public String getIllegalReason() {

                final String reason;
                // Calls the parent check directly, to tell text that is not a number from a number
                // that the key rejects.
                Number n = super.getValidatedNumber();
                if (n == null)
                    reason = "must be a non-negative integer";
                else
                    reason = getValidationError( (n.byteValue()) );

                return key.getShortDescription() + " " + reason;
            }
        };

        field.setColumns( 5 );
        field.getTextFieldComponent().setName( key.getUniqueKey() );
        field.getTextFieldComponent().setToolTipText( StringTools.getTooltipText( getTextForTooltip( key ) ) );
        // Insert, remove and attribute changes all count, so each keystroke reports a widget
        // change.
        field.getTextFieldComponent().getDocument().addDocumentListener( new DocumentListener() {
            public void insertUpdate( DocumentEvent e ) {
                update();
            }

            public void removeUpdate( DocumentEvent e ) {
                update();
            }

            public void changedUpdate( DocumentEvent e ) {
                update();
            }

            private void update() {
                state.widgetChanged( ByteFieldWizardWidget.this );
            }
        } );

    }

    @Override
    public void addTo( WizardWidgetContainer wwc ) {
        wwc.addLabeled( key.getShortDescription(), field, WizardWidgetContainer.Modifier.NORMAL );
    }

    @Override
    public void updateWidget() {
        final Byte value = key.get();
        if ( value == null )
            field.getTextFieldComponent().setText( "" );
        else
            field.setValue( value & 0xff );

        field.setEnabled( state.isEnabled() );
    }

    @Override
    public void updateParameters( WizardErrorHandler errorHandler ) {
        if ( field.canValidate() ) {
            // The cast keeps the low 8 bits, so 200 in the field is stored as -56 and shows as 200
            // again after updateWidget.
            key.put( (byte)field.getValue() );
        } else {
            // A disabled widget posts no error, and in both cases the key keeps its previous
            // value.
            if (state.isEnabled()) {
                errorHandler.put( InputError.createIllegalInputError( field.getIllegalReason(),
                                                                      new Component[]{ field.getTextFieldComponent() } ) );
            }
        }
    }

    ClcIntegerInputField getField() {
        return field;
    }

    JTextField getTextField() {
        return field.getTextFieldComponent();
    }
}
