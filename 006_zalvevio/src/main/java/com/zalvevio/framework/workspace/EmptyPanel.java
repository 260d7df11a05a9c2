/*
 * Paints a background image and, below it, a quick-start row of clickable icons, one for each
 * desktop action. The constructor chooses the image by license state and lays out an empty top
 * label and the quick-start panel. The icons are filled in later on the event dispatch thread.
 * paintComponent centres the image horizontally and places it vertically by the panel height.
 * HotLabel shows a hover icon and runs its action when the mouse is released over it.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Background panel that paints the canvas image and offers the desktop
 * quick-start actions.
 */
class EmptyPanel extends JPanel {

    private static final long serialVersionUID = -2781185164270258530L;

    private Image image;

    private JPanel quickStartPanel;

    /**
     * Constructor
     *
     * @param manager the WorkbenchManager
     */
    EmptyPanel(final WorkbenchManager manager) {
        setLayout(new GridBagLayout());
        ImageIcon imageIcon;
        // A limited license selects a separate canvas image path.
        if (manager.getLicenseManager().isLimited())
            imageIcon = IconLoader.loadIcon(ProgramInfo
                    .getCanvasImageLimitedPath());
        else
            imageIcon = IconLoader.loadIcon(ProgramInfo.getCanvasImagePath());
        // Only the Image is kept, and paintComponent reads its width and height on every paint.
        image = imageIcon.getImage();
        JLabel logoLabel = new JLabel();
        // This empty label has weighty 1 against the quick-start panel's 0.5, so it takes about
        // twice the share of extra vertical space.
        add(logoLabel, new GridBagConstraints(0, 0, 1, 1, 0, 1f,
                GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(2, 0, 0, 0), 0, 0));
        quickStartPanel = new JPanel();
        quickStartPanel.setOpaque(false);
        add(quickStartPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0.5f,
                GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(
                0, 0, 0, 0), 0, 0));
        quickStartPanel.setLayout(new GridBagLayout());
        // The quick-start content is built in a task queued on the event dispatch thread, which
        // runs after the constructor has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // x is both the column of the next action icon and, afterwards, the action count
                // used as the span of the header and extra rows; with three actions the icons sit
                // in columns 0 to 2 and the header spans 3.
                int x = 0;
                for (Iterator<ClcAction> it = manager.getActionManager()
                        .getDesktopActions(); it.hasNext(); ) {
                    final ClcAction desktopAction = it.next();
                    JLabel icon = new HotLabel(
                            desktopAction.getNormalDesktopIcon(),
                            desktopAction.getHotDesktopIcon(), desktopAction);
                    EmptyPanel.this.quickStartPanel.add(icon,
                            new GridBagConstraints(x, 1, 1, 1, 0, 0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.NONE,
                                    new Insets(0, 0, 0, 0), 0, 0));
                    x++;
                }
                JLabel icon = new JLabel(
                        IconLoader.loadIcon("empty_canvas/quickstart_256x64.png"));
                // With no desktop actions x stays 0, which GridBagLayout reads as REMAINDER, so
                // the header spans the rest of its row.
                quickStartPanel.add(icon, new GridBagConstraints(0, 0, x, 1, 0,
                        0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
                // Only the developer kit product gets an extra row 2 label that opens a web page
                // in the browser when clicked.
                if (ProgramInfo.getProductId().equals(
                        FeatureSet.DEVELOPER_KIT.getProductId())) {
                    JLabel moreInfoLabel = new HotLabel(
                            IconLoader.loadIcon("devconnection_d.png"),
                            IconLoader.loadIcon("devconnection_h.png"),
                            new DefaultClcAction() {

                                private static final long serialVersionUID = -1644345916175747894L;

                                public String getName() {
                                    return "Jump to Acme";
                                }

                                public String getClassKey() {
                                    return "jump";
                                }

                                protected void execute(ActionEvent e)
                                        throws IOException {
                                    BrowserLauncher
                                            .openURL("https://developer.acme.example/");
                                }

                            });
                    quickStartPanel
                            .add(moreInfoLabel, new GridBagConstraints(0, 2, x,
                                    1, 0, 0, GridBagConstraints.CENTER,
                                    GridBagConstraints.NONE, new Insets(0, 0, 0,
                                    0), 0, 0));
                    // The layout is revalidated here so the labels added after construction get
                    // laid out.
                    quickStartPanel.revalidate();
                }
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int y = 0;
        int h = image.getHeight(null);
        // center the image vertically in the space left above the quick-start area
        int p = getHeight() - h - 250;
        if (p > 1) {
            y = p / 2;
        }
        if (g instanceof Graphics2D) {
            ((Graphics2D) g)
                    .setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        }
        // If the image is wider than the panel, the x offset is negative and the image is cut off
        // equally on both sides.
        g.drawImage(image, (getWidth() - image.getWidth(null)) / 2, y, null);
    }

    /**
     * A label that swaps between a normal and a hot icon as the mouse enters and leaves, and that
     * acts as a button for its action.
     */
    private class HotLabel extends JLabel {

        private static final long serialVersionUID = 2641145843181553663L;

        public HotLabel(final Icon normal, final Icon hot, final ClcAction action) {
            super(normal);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // With a null action the hover swap still works, but releasing the mouse does
                    // nothing.
                    if (action != null) {
                        // The action runs only if the release happens inside the label, so
                        // pressing and then dragging off it does nothing. The normal icon is
                        // restored first, in case the action changes focus or windows before
                        // mouseExited arrives.
                        if (contains(e.getPoint())) {
                            setIcon(normal);
                            action.actionPerformed(new ActionEvent(
                                    HotLabel.this, 0, ""));
                        }
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    setIcon(hot);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    setIcon(normal);
                }

            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Bicubic interpolation is set before the icon is painted so scaled icons are
            // smoothed.
            if (g instanceof Graphics2D) {
                ((Graphics2D) g)
                        .setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }
            super.paintComponent(g);
        }
    }
}
