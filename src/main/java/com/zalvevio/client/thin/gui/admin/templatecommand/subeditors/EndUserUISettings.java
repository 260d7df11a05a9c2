/*
 * Edits the end-user description of an external application in a four-line text area, writing it
 * into the parameters object.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * What the end user sees of an external application besides its arguments: the description
 * shown with it.
 */
public class EndUserUISettings extends VerticalPanel {

    private final TextArea description = new TextArea();

    public EndUserUISettings(final CommandLineExecuterParameters clexeparams) {
        super();
        String text = clexeparams.getExtAppDescription();
        // A null description shows as empty text.
        description.setText(text == null ? "" : text);
        description.setVisibleLines(4);
        // Writes the text into the parameters on every key release, so the model always matches
        // the field and no separate apply step exists.
        description.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                clexeparams.setExtAppDescription(description.getText());
            }
        });
        add(new Label("Description"));
        add(description);
    }
}
