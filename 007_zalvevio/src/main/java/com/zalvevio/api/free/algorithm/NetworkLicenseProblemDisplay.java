/*
 * Modal-style dialog that tells the user no license is available and shows a message in a
 * wrapping, read-only text area under a bold header. The width is held at 400 pixels by overriding
 * the preferred size and packing again before it is shown. The OK button and closing the window
 * both dispose it.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class NetworkLicenseProblemDisplay extends AbstractTwoToneDialog
{


    private static final long serialVersionUID = 1L;
    /**
     * Copied into the text area only when localInit runs, so it must be set before that point to
     * appear.
     */
    private String text = "";

    public NetworkLicenseProblemDisplay(Frame owner) {
		super(owner);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any action from the dialog's buttons, here only OK, closes and disposes the dialog.
		dispose();
	}
	
	public final void setText( String text )
	{
		this.text = text;		
	}
	
	@Override
	public void setVisible(boolean b)
	{
		// Pack repeatedly (at most 10 times) until the fixed width of 400 has taken effect.
		int counter = 10;
		// The loop pack runs while counter goes 10, 9, …, 1, so it adds up to ten packs, followed
		// by one more unconditional pack.
		while( getWidth() != 400 && counter-- > 0 )
			pack();
		pack();
		super.setVisible(b);
	}
	
	@Override
	public Dimension getPreferredSize() {
		// Only the width is forced; the height still comes from the content, so long text makes
		// the dialog taller.
		Dimension pref = super.getPreferredSize(); 
		pref.width = 400;
		return pref;
	}

	@Override
	protected void localInit() 
	{
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		JLabel pic = new JLabel(IconLoader.loadIcon("plugin_top.png"));		
		getTopPanel().add(pic, BorderLayout.CENTER);
		JPanel main = getMainPanel();

        main.setOpaque(true);
		main.setLayout(new BorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
        panel.setBorder(new CompoundBorder(new EmptyBorder(15, 30, 10, 10), panel.getBorder()));

		
		JLabel header = new JLabel("<html><b>No License Available</b></html>");
        header.setBorder(new EmptyBorder(0, 0, 15, 0));
		header.setOpaque(false);
		
		JTextArea text = new JTextArea();
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setEditable(false);
		// Reads the field, not the local variable of the same name that shadows it here.
		text.setText(this.text);
		
		panel.add(header, BorderLayout.NORTH);
		panel.add(text, BorderLayout.CENTER);
	
		main.add(panel, BorderLayout.CENTER);
		// The OK button sends its event to actionPerformed, which disposes the dialog.
		addRightButton("OK", "");
	}
	
	@Override
	protected String getTitleString() {
		return "License Problem";
	}


}
