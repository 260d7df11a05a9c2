/*
 * A top-bar tab built from a panel with an icon above a small title and a one-pixel line on its
 * right edge. While the button is not selected, the mouse tints it with the hover color on entry
 * and restores the base color on exit. Releasing the mouse asks the owning dialog to select the
 * panel named by this button's title. select and unselect set the selected flag together with the
 * background, and that flag is what turns off hover and release handling.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TopBarButton extends JPanel implements MouseListener {
    private static final long serialVersionUID = 3932694628934706888L;
    private final Color baseColor = CLCStyles.COLOR_BASE;
    private final Color hoverColor = CLCStyles.COLOR_HOVER;
    private final Color lineColor = CLCStyles.COLOR_LINE;
    private final String title;
    private boolean selected = false;
    private final AbstractTwoToneDialog dialog;

    public TopBarButton(String title, String icon, AbstractTwoToneDialog dialog) {
        this.title = title;
        setLayout(new BorderLayout());

        this.dialog = dialog;
        JLabel pic = new JLabel(IconLoader.loadIcon(icon), JLabel.CENTER);

        add(pic, BorderLayout.NORTH);

        JLabel titleLabel = new JLabel(title, JLabel.CENTER);
        titleLabel.setFont(titleLabel.getFont().deriveFont(11f));
        add(titleLabel, BorderLayout.SOUTH);


        setBackground(Color.white);
        // The matte line is drawn on the right only, so neighbouring buttons are separated by a
        // single line; the empty border adds 2 pixels above and below.
        final Border border = new CompoundBorder(new MatteBorder(0, 0, 0, 1, lineColor), new EmptyBorder(2, 0, 2, 0));
        setBorder(border);
        addMouseListener(this);

    }

    public void select() {
        setBackground(CLCStyles.getPaleSelectionColor());
        selected = true;
    }

    public void unselect() {
        setBackground(baseColor);
        selected = false;
    }

    @Override
    public Dimension getPreferredSize() {
        // The width is fixed at 160 pixels whatever the title length; only the height comes from
        // the icon and title layout.
        return new Dimension(160, super.getPreferredSize().height);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        if (!selected) {
            setBackground(hoverColor);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (!selected) {
            setBackground(baseColor);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // The title string is the key handed to selectPanel. Releasing the mouse on the button
        // that is already selected does nothing.
        if (!selected) {
            dialog.selectPanel(title);
        }
    }
}
