/*
 * Modal dialog for editing proxy settings. It loads the saved ProxyPreference or creates a fresh
 * one, and places that preference's own view above OK and Cancel buttons. It shows itself from
 * inside the constructor, so creating it blocks until the user closes it. OK calls saveAndSetClean
 * on the preference before hiding, and Cancel only hides.
 */
package com.zalvevio.framework;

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

public class ProxySettingsDialog extends JDialog implements ActionListener, ItemListener {

	private static final long serialVersionUID = 4588088417844782532L;
	private JDialog owner;
	private ProxyPreference proxyPreference;

	
	public ProxySettingsDialog(JDialog parent) {
		super(parent);
		this.owner = parent;
		buildUi();
	}

	private void buildUi() {
		proxyPreference = ProxyPreference.getProxySettings();
		// When no settings are saved, a new ProxyPreference is used, so the view always has a
		// model.
		if(proxyPreference == null) {
			proxyPreference = new ProxyPreference();
		}

		Container contentPane = getContentPane();

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		JButton okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
	
		// On Mac, OK goes rightmost; on other platforms, OK comes first.
		if(Platform.getCurrentPlatform() == Platform.MAC) {
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
		} else {
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);			
		}

		bottomPanel.add(new JSeparator(), BorderLayout.NORTH);
		bottomPanel.add(buttonPanel, BorderLayout.CENTER);
		
		contentPane.add(proxyPreference.getPreferenceView(), BorderLayout.CENTER);
		contentPane.add(bottomPanel, BorderLayout.SOUTH);

		proxyPreference.updateUI();
		
		setTitle("Proxy settings");
		setResizable(false);
		// This pack gives the dialog its real size before setLocationRelativeTo centres it on the
		// owner.
		pack();
		setModal(true);
		setLocationRelativeTo(owner);
		pack();
		// Because the dialog is modal, this call blocks, so the constructor returns only after OK
		// or Cancel hides it.
		setVisible(true);
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		   if ("ok".equals(ae.getActionCommand())) {
				proxyPreference.saveAndSetClean();
				setVisible(false);
			} else if ("cancel".equals(ae.getActionCommand())) {
				setVisible(false);
			}
	}

}
