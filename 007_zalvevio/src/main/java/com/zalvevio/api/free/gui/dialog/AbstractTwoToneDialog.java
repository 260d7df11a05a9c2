/*
 * Base for modal dialogs made of an optional white header strip, a white main area and an optional
 * footer with left- and right-aligned buttons, separated by thin gray lines. Subclasses supply the
 * title and a localInit step. init builds the panels, lets localInit fill them and set the enable
 * flags and header border, then assembles the layout from those flags and centres the dialog on
 * its owner. Buttons and the Enter and Escape keys all send their action commands to the dialog
 * itself, so the subclass's actionPerformed handles every one of them.
 */
package com.zalvevio.api.free.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public abstract class AbstractTwoToneDialog extends JDialog implements ActionListener, WindowListener {

    /**
     * String for the enter key action.
     */
    public static final String ACTION_ENTER = "key_enter";

    /**
     * String for the escape key action.
     */
    public static final String ACTION_ESCAPE = "key_escape";


    private static final long serialVersionUID = -3686274019142106305L;
    private JPanel rightButtonPanel;
    private JPanel leftButtonPanel;
    private JPanel topPanel;
    private JPanel rightSideTopPanel;
    private JPanel mainPanel;
    /**
     * Only setup reads this flag, so changes made after init have no effect on the layout.
     */
    private boolean topPanelEnabled = true;
    private boolean bottomPanelEnabled = true;
    private Border topPanelBorder;

    private final Window owner;

    public AbstractTwoToneDialog(Window owner) {
        // JDialog's constructor calls createRootPane, so the Enter and Escape bindings exist
        // before owner is stored.
        super(owner);
        this.owner = owner;
    }

    protected abstract void localInit();

    /**
     * The order matters: localInit can use the panel getters only after create has built the
     * panels, and its choices reach the layout only because setup runs afterwards.
     */
    public final void init() {
        create();
        localInit();
        setup();
    }

    private void create() {

        topPanel = new JPanel(new BorderLayout());
        topPanel.setBackground(Color.WHITE);
        topPanel.setBorder(new EmptyBorder(0,0,0,0));
        rightSideTopPanel = new JPanel(new BorderLayout());
        rightSideTopPanel.setBackground(Color.WHITE);
        rightSideTopPanel.setBorder(new EmptyBorder(0,0,0,0));
        // The default header border is a 1-pixel gray line under the header. create replaces
        // anything setTopPanelBorder stored before init, so a custom border has to be set in
        // localInit.
        topPanelBorder = new MatteBorder(0,0,1,0,Color.gray);
        mainPanel = new JPanel();
        mainPanel.setBackground(Color.WHITE);
        rightButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        leftButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        setTitle(getTitleString());
        // setup adds panels without packing, so this 300 by 200 size stays unless a subclass
        // changes it.
        setSize(300,200);
        setModal(true);
        setResizable(false);
        // Closing from the title bar does nothing by itself: windowClosing, registered through
        // addWindowListener(this), is empty here, so a subclass decides how the window closes.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);

    }

    private void setup() {
        JPanel inner = new JPanel();
        inner.setLayout(new BorderLayout());
        getContentPane().add(inner);
        // In the header, the top panel fills the strip and the right-side panel sits against its
        // east edge.
        if (topPanelEnabled) {
            JPanel top = new JPanel();
            top.setBorder(topPanelBorder);
            top.setLayout(new BorderLayout());
            top.add(topPanel, BorderLayout.CENTER);
            top.add(rightSideTopPanel, BorderLayout.EAST);
            inner.add(top, BorderLayout.NORTH);
        }
        if (bottomPanelEnabled) {
            JPanel bottom = new JPanel();
            bottom.setBorder(new MatteBorder(1,0,0,0,Color.gray));
            bottom.setLayout(new BorderLayout());
            bottom.add(rightButtonPanel, BorderLayout.EAST);
            bottom.add(leftButtonPanel, BorderLayout.WEST);
            inner.add(bottom, BorderLayout.SOUTH);
        }
        inner.add(mainPanel, BorderLayout.CENTER);
        updatePosition();

    }

    /* (non-Javadoc)
     * @see javax.swing.JDialog#createRootPane()
     */
    @Override
    protected JRootPane createRootPane() {

        final JRootPane pane = new JRootPane();
        KeyStroke strokeEscape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0);
        // WHEN_IN_FOCUSED_WINDOW fires the key wherever focus is inside the dialog and delivers
        // ACTION_ESCAPE or ACTION_ENTER as the action command to actionPerformed.
        pane.registerKeyboardAction(this,
                ACTION_ESCAPE, strokeEscape, JComponent.WHEN_IN_FOCUSED_WINDOW);

        KeyStroke strokeEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0);
        pane.registerKeyboardAction(this,
                ACTION_ENTER, strokeEnter, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return pane;

    }

    protected void updatePosition() {

        // With no owner nothing is moved, so the dialog keeps its default location.
        if (owner!=null) {
            this.setLocationRelativeTo(owner);
        }

    }

    protected JButton addRightButton(String name, String actionCommand) {
        return addRightButton(name, actionCommand, null);
    }

    /**
     * The button reports actionCommand to this dialog's actionPerformed, and a null tooltip leaves
     * it without one. Buttons line up right-aligned in the order they are added.
     */
    protected JButton addRightButton(String name, String actionCommand, String tooltip) {
        JButton btn = new JButton(name);
        btn.setActionCommand(actionCommand);
        btn.addActionListener(this);
        btn.setToolTipText(tooltip);
        getRightButtonPanel().add(btn);
        return btn;
    }

    protected JButton addLeftButton(String name, String actionCommand) {
        return addLeftButton(name, actionCommand, null);
    }

    /**
     * Works like addRightButton but places the button in the left-aligned footer group.
     */
    protected JButton addLeftButton(String name, String actionCommand, String tooltip) {
        JButton btn = new JButton(name);
        btn.setActionCommand(actionCommand);
        btn.addActionListener(this);
        btn.setToolTipText(tooltip);
        getLeftButtonPanel().add(btn);
        return btn;
    }

    /**
     * Non-button components placed in the footer get no listener from this class.
     */
    protected void addLeftComponent(Component comp) {
        getLeftButtonPanel().add(comp);
    }

    protected void addRightComponent(Component comp) {
        getRightButtonPanel().add(comp);
    }

    protected abstract String getTitleString();

    protected JPanel getTopPanel() {
        return topPanel;
    }

    protected JPanel getRightSideTopPanel() {
        return rightSideTopPanel;
    }

    protected JPanel getRightButtonPanel() {
        return rightButtonPanel;
    }

    protected JPanel getLeftButtonPanel() {
        return leftButtonPanel;
    }

    /**
     * Can be called before init or from localInit, since setup reads the flag once.
     */
    protected void setTopPanelEnabled(boolean b) {
        topPanelEnabled = b;
    }

    protected void setBottomPanelEnabled(boolean b) {
        bottomPanelEnabled = b;
    }

    protected void setTopPanelBorder(Border b) {
        topPanelBorder = b;
    }

    protected JPanel getMainPanel() {
        return mainPanel;
    }

    public void announceChange() {
        // Empty default implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosing(WindowEvent e) {
        // empty implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    @Override
    public void windowActivated(WindowEvent e) {
        // empty implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosed(WindowEvent e) {
        // empty implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
     */
    @Override
    public void windowDeactivated(WindowEvent e) {
        // empty implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
     */
    @Override
    public void windowDeiconified(WindowEvent e) {
        // empty implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
     */
    @Override
    public void windowIconified(WindowEvent e) {
        // empty implementation
    }

    /* (non-Javadoc)
     * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
     */
    @Override
    public void windowOpened(WindowEvent e) {
        // empty implementation
    }

    /**
     * Helper for read-only message text: transparent so the panel colour shows through, and
     * wrapping at word boundaries.
     */
    public static JTextArea createJTextArea() {
        JTextArea jta = new JTextArea();
        jta.setOpaque(false);
        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        jta.setEditable(false);
        return jta;
    }

    /**
     * Requests that a specific panel of the dialog should be displayed.
     *
     * @param panelName
     *            the name of the panel
     */
    public void selectPanel(String panelName) {
        // Default is to do nothing.
    }

}
