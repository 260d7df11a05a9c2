/*
 * Edits the path of one safe file directory through a labelled text box that writes back into the
 * SafeFileDirectory it was given. Leaving the box copies its text into the model through
 * presaveAction, and pressing Enter also calls the inherited doSave. The three display strings the
 * constructor uses are built once, when the class loads, by the static block.
 */
package com.zalvevio.client.thin.gui.admin.safefiles;

import com.zalvevio.client.thin.gui.admin.ConfigurationPanel;
import com.zalvevio.client.thin.gui.editors.TextBoxWithLabel;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

public class SafeFileEditor extends ConfigurationPanel {
    private TextBox path;
    private SafeFileDirectory safeFileDirectory;
    private static final String[] labels;
    // XOR-decodes the obfuscated string constants
    static {
        // Three passes fill decoded[0], decoded[1] and decoded[2] in that order. Step starts at
        // -1, so the first pass takes the default branch, which moves on to index 1 and step 0.
        // That branch then moves on to index 2 and step 1, and the step 1 pass stores its value
        // and ends the loop.
        String decoded[] = new String[3];
        String target[] = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        while(true){
            int currentStep = step;
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            char buffer[];
            int pos = 0;
            int end = length;
            buffer = chars;
            do{
                char original = buffer[pos];
                char key;
                // The key repeats every five positions, so position 7 uses the same key as
                // position 2; applying XOR again with the same key gives back the input.
                switch(pos % 5){
                    case 0:
                        key = '/';
                        break;

                    case 1:
                        key = 'Q';
                        break;

                    case 2:
                        key = 'c';
                        break;

                    case 3:
                        key = 'F';
                        break;

                    default:
                        key = 'Y';
                        break;
                }
                buffer[pos] = (char)(original ^ key);
                pos++;
            } while(pos < end);
            String value = (new String(chars)).intern();
            switch(currentStep){
                case 0:
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = "";
                    step = 1;
                    break;

                case 1:
                    target[index] = value;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    step = 0;
                    break;
            }
            if(currentStep == 1)
                break;
        }
        labels = decoded;
    }

    public SafeFileEditor(SafeFileDirectory _sfd){
        Grid grid = new Grid(1,2);
        safeFileDirectory = _sfd;
        // labels[0] becomes the text box's label, labels[2] its width, and labels[1] the caption
        // in the grid's left cell.
        path = new TextBoxWithLabel(labels[0]);
        path.setText(_sfd.getConfiguredSafeDirectoryPath());
        path.setWidth(labels[2]);
        // Blur only copies the text into the model; Enter calls doSave as well.
        path.addBlurHandler(createList());

        path.addKeyUpHandler(new KeyUpHandler(){

            public void onKeyUp(KeyUpEvent event) {
                if(event.getNativeKeyCode() == KeyCodes.KEY_ENTER)
                    doSave();
            }

        });
        grid.setWidget(0,0,new Label(labels[1]));
        grid.setWidget(0,1,path);
        add(grid);
    }
    public SafeFileDirectory getSafeFileDirectory(){
        return safeFileDirectory;
    }
    private BlurHandler createList() {
        return new BlurHandler(){
            public void onBlur(BlurEvent event){
                presaveAction();
            }
        };
    }
    public void setEnabled(boolean t){
        path.setEnabled(t);
    }
    @Override
    public void presaveAction() {
        safeFileDirectory.setConfiguredSafeDirectoryPath(path.getText());
    }
}
