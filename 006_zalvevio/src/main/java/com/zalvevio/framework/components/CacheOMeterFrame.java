/*
 * Shows the readings of a CacheOMeterModel as monospaced text lines in an always-on-top frame. The
 * frame subscribes to the model when shown and, on each change event, prints every delta and then
 * resets the model's deltas, so each refresh shows changes since the previous one. Disposing the
 * frame unsubscribes it and also disposes the model.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * Frame displaying the cache readings of a {@link CacheOMeterModel}.
 * </p>
 */
public final class CacheOMeterFrame extends JFrame implements ChangeListener {
    private static final long serialVersionUID = -3040034919791239055L;

    private static final String PREFERRED_FONT = "Lucida Console";

    private static final String DEFAULT_FONT = "Courier";

    /**
     * Our local instance of the CacheOMeterModel, providing the readings shown.
     */
    private final CacheOMeterModel cmm;

    private final JTextArea text;

    /**
     * Our primary constructor.
     * 
     * @param cmm
     *                The CacheOMeterModel that we use to obtain readings
     *                of the cache.
     */
    public CacheOMeterFrame(final CacheOMeterModel cmm) {
        super("Cache'O'Meter");
        // When a shared workbench manager exists the frame opens at the main frame's position;
        // otherwise it keeps its default location.
        WorkbenchManager manager = WorkbenchManager.getSharedInstance();
        if (manager != null) {
            this.setLocation(manager.getCurrentMainFrame().getLocation());
        }
        this.cmm = cmm;
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setAlwaysOnTop(true);

        this.text = new JTextArea("Awaiting input...");
        this.text.setEditable(false);
        this.text.setFont(this.getContentPane().getFont());
        this.text.setEditable(false);
        this.text.setLineWrap(false);
        this.text.setBackground(UIManager.getColor("Panel.background"));
        Font f = new Font(PREFERRED_FONT, Font.PLAIN, 12);
        // A Font built from a family that is not installed reports a different font name, so
        // comparing names detects a missing Lucida Console and switches to Courier.
        if (!f.getFontName().equals(PREFERRED_FONT)) {
            f = new Font(DEFAULT_FONT, Font.PLAIN, 12);
        }
        this.text.setFont(f);
        this.text.setCaretPosition(0);
        // One text row per delta and 70 columns set the packed size of the frame, which fits the
        // fixed-width lines written in stateChanged.
        this.text.setRows(cmm.getDeltas().size());
        this.text.setColumns(70);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(this.text, BorderLayout.CENTER);
        this.getContentPane().add(panel);
        this.pack();
    }

    /**
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        final StringBuilder sb = new StringBuilder();
        for (CacheOMeterModel.Delta d : this.cmm.getDeltas()) {
            // Example: a delta named hits with value 12345 and change 45 prints hits padded to 35
            // characters, a colon, 12,345 right-aligned in 16 characters, then (+45); grouping
            // characters follow the default locale.
            sb.append(d.getStatusString("%-35s: %,16d (%+,d)"));
            sb.append('\n');
        }
        // Resetting right after printing makes the next event report only the changes since this
        // one.
        this.cmm.resetDeltas();
        this.text.setText(sb.toString());
        this.text.setCaretPosition(0);
        this.text.repaint();
    }

    /**
     * @see java.awt.Window#setVisible(boolean)
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) {
            // The listener is added only when the frame is shown; hiding it leaves the listener
            // registered until dispose.
            this.cmm.addChangeListener(this);
        }
    }

    /**
     * @see java.awt.Window#dispose()
     */
    public void dispose() {
        // Both unsubscribes this frame and disposes the model itself before the window's own
        // resources are released.
        this.cmm.removeChangeListener(this);
        this.cmm.dispose();
        super.dispose();
    }
}
