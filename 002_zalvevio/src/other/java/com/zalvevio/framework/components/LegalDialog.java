/*
 * Shows three tabs read from files in the product home directory: license.html rendered as HTML,
 * and NOTICE and LICENSE shown as word-wrapped monospaced text. If a file cannot be read, its tab
 * shows an error message instead of the content, so building the dialog does not fail. The Close
 * button and the Escape key both send the "close" command, which disposes the dialog.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;

/**
 * Dialog to show the license and legal notice(s) for the particular application.
 */
public class LegalDialog extends AbstractTwoToneDialog {
    private static final long serialVersionUID = 1L;

    /**
     * There are two constructors so that the dialog can be owned by either a Frame or a Dialog,
     * and both call init() after the superclass has been built.
     */
    public LegalDialog(Frame parent) {
        super(parent);
        init();
    }

    public LegalDialog(Dialog parent) {
        super(parent);
        init();
    }

    protected void localInit() {

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(650, 700);
        setTopPanelEnabled(false);
        addRightButton("Close", "close");

        JTabbedPane tbz = new JTabbedPane();
        tbz.setName("legal.tabbedpane");
        tbz.setOpaque(false);
        // Each file path is the product home directory joined with a file name by the platform
        // separator. Only the first file is rendered as HTML.
        JComponent pnl = createTextPanel(ProgramInfo.getProductHomeDir() + File.separator + "license.html", true);
        tbz.add(pnl, "Example Vendor End User License Agreement");

        pnl = createTextPanel(ProgramInfo.getProductHomeDir() + File.separator + "NOTICE", false);
        tbz.add(pnl, "Legal Notices");
        pnl = createTextPanel(ProgramInfo.getProductHomeDir() + File.separator + "LICENSE", false);
        tbz.add(pnl, "Third Party License");

        JPanel mainPanel = getMainPanel();
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BorderLayout());

        mainPanel.add(tbz, BorderLayout.CENTER);

    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if ("close".equals(e.getActionCommand())) {
            this.dispose();
        }
    }

    protected String getTitleString() {
        return "Legal";
    }

    /**
     * Reads the whole file into a String with IOUtils.toString, and try-with-resources closes the
     * stream. Any exception, such as a missing file, replaces the content with "Unable to read
     * file: " followed by the exception message. The component is then placed in a scroll pane
     * inside a transparent panel with padding.
     */
    private JComponent createTextPanel(String filename,boolean isHtml){
        String res ="";
        try{
            File f = new File(filename);
            try (FileInputStream in = new FileInputStream(f)) {
                res = IOUtils.toString(in);
            }
        }
        catch(Exception ex){
            res = "Unable to read file: "+ex.getMessage();
        }

        JComponent c;
        if(isHtml){
            JEditorPane textArea = new JEditorPane();
            textArea.setContentType("text/html");
            textArea.setText( res );
            textArea.setEditable(false);
            textArea.setEnabled(true);
            textArea.setBorder(new EmptyBorder(5,5,5,5));
            textArea.setCaretPosition(0);
            textArea.setOpaque(false);
            c = textArea;
        }
        else{
            JTextArea textArea = new JTextArea();
            textArea.setText(res);
            textArea.setEditable(false);
            textArea.setEnabled(true);
            textArea.setBorder(new EmptyBorder(5,5,5,5));
            textArea.setCaretPosition(0);
            // The plain-text area is opaque, unlike the HTML pane, so it paints its own
            // background.
            textArea.setOpaque(true);

            Font consolas = new Font("Monospaced", Font.PLAIN, 11);
            textArea.setFont(consolas);
            // Lines wrap at word boundaries, so long license lines fit the width instead of
            // running off to the side.
            textArea.setLineWrap( true );
            textArea.setWrapStyleWord(true);
            c = textArea;

        }

        JScrollPane s = new JScrollPane(c);
        s.setOpaque(true);
        s.getViewport().setOpaque(false);
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(new EmptyBorder(5,10,10,10));
        p.setOpaque(false);
        p.add(s,BorderLayout.CENTER);
        return p;

    }


    @Override
    protected JRootPane createRootPane() {
        JRootPane rootPane = new JRootPane();

        // Escape sends "close" to this dialog's actionPerformed while the window is focused, with
        // the same effect as the Close button.
        rootPane.registerKeyboardAction(this, "close", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }
}
