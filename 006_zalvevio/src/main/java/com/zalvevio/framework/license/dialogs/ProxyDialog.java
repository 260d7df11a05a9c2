/*
 * Shows the proxy preference view in a modal dialog with OK and Cancel, and saves the settings
 * only on OK. The constructor calls init, which loads the proxy preference and places its view
 * above a separator and a row of buttons in platform order. init then makes the dialog visible, so
 * constructing a ProxyDialog blocks until OK or Cancel hides it.
 */
package com.zalvevio.framework.license.dialogs;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.plugins.preferences.ProxyPreference;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ProxyDialog extends JDialog implements ActionListener, ItemListener{
    
    private static final long serialVersionUID = 4588088417844782532L;

    private JDialog parentDialog;
    
    /**
     * Supplies both the settings view shown in the dialog and the save action that OK uses.
     */
    private ProxyPreference pp;
    
    public ProxyDialog(JDialog parentDialog) {
        super(parentDialog);
        this.parentDialog = parentDialog;
        init();
    }
    
    
    private void init(){
        pp = ProxyPreference.getProxySettings();

        Container pane = getContentPane();
        JPanel bottomArea = new JPanel();
        bottomArea.setLayout(new BorderLayout());
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        // On macOS Cancel comes before OK; on other platforms OK comes first.
        if( com.zalvevio.api.base.tools.Platform.getCurrentPlatform() == Platform.MAC ) {
            buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
        }
    
        bottomArea.add(new JSeparator(), BorderLayout.NORTH);
        bottomArea.add(buttonPanel, BorderLayout.CENTER);

        pane.add(pp.getPreferenceView(), BorderLayout.CENTER);
        pane.add(bottomArea, BorderLayout.SOUTH);
        pp.updateUI();

        setTitle("Proxy settings");
        setResizable(false);
        pack();

        // Modality must be set before the setVisible call below, so that the call blocks until a
        // button hides the dialog.
        setModal(true);
        setLocationRelativeTo(parentDialog);
        pack();

        setVisible(true);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if( "ok".equals( e.getActionCommand() ) ) {
            // OK saves the preference and marks it clean before hiding. Cancel hides without
            // saving, and neither button disposes the dialog.
            pp.saveAndSetClean(); 
            setVisible(false);
        }
        else if( "cancel".equals( e.getActionCommand() ) ) {
            setVisible(false);
        }
    }


    @Override
    public void itemStateChanged(ItemEvent e) {
        
        
    }
    
}
