/*
 * A fixed-size button tied to one quick style, which it passes to the panel's setStyleOnSelected,
 * and whose icon reflects one of the states DISABLED, OFF, ON or PARTIAL. The create factory loads
 * the base icon, derives two tinted copies from it pixel by pixel, and loads a disabled icon from
 * a sibling path. setButtonState then swaps among these icons and sets whether a menu may be
 * shown.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.structure.viewer.objects.Object3D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

class ProjectTreeButton extends JButton {

    private static final long serialVersionUID = 1;
    private ImageIcon iconDisabled;
    private ImageIcon iconNotEnabled;
    private ImageIcon iconPureEnabled;
    private ImageIcon iconMixedEnabled;
    private final Object3D.QuickStyle style;
    private final ProjectTreePanel treeView;
    private boolean menuEnabled = true;

    /**
     * Minimum and maximum size are both the icon plus the border insets, so a 16×16 icon inside
     * the one-pixel line border gives 18×18.
     */
    private ProjectTreeButton(ImageIcon ii, Object3D.QuickStyle style, ProjectTreePanel treeView, String mouseOverText) {
        super(ii);
        this.style = style;
        this.treeView = treeView;
        setBorder(BorderFactory.createLineBorder(Color.black));

        setFocusPainted(false);

        int iconWidth = ii.getIconWidth();
        int iconHeight = ii.getIconHeight();
        int borderBottom = getBorder().getBorderInsets(this).bottom;
        int borderTop = getBorder().getBorderInsets(this).top;
        int borderLeft = getBorder().getBorderInsets(this).left;
        int borderRight = getBorder().getBorderInsets(this).right;


        setMinimumSize(new Dimension(iconWidth + borderLeft + borderRight, iconHeight + borderTop + borderBottom));
        setMaximumSize(new Dimension(iconWidth + borderLeft + borderRight, iconHeight + borderTop + borderBottom));

        setToolTipText(mouseOverText);
    }

    public void applyStyle() {
        treeView.setStyleOnSelected(style);
    }

    /**
     * Throws a RuntimeException for an icon that has an alpha channel. The disabled icon is
     * requested from the same path with "h_p.png" replaced by "d_p.png", so a location without
     * that suffix requests the same path again.
     */
    static ProjectTreeButton create(String iconLocation, Object3D.QuickStyle style, ProjectTreePanel treeView, String mouseOverText) {
        BufferedImage bi = ProjectTreePanel.getIcon(iconLocation);
        BufferedImage biGreen = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
        BufferedImage biYellow = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
        if (bi.getColorModel().hasAlpha()) {
            throw new RuntimeException("Icons for the project tree should not have alpha channel: " + iconLocation);
        }
        BufferedImage biDisabled = ProjectTreePanel.getIcon(iconLocation.replace("h_p.png", "d_p.png"));

        final int w = bi.getWidth();
        for (int x = 0; x < w; x++) {
            final int h = bi.getHeight();
            for (int y = 0; y < h; y++) {
                int rgb = bi.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                // The green copy keeps only the green channel, so a pixel 0x804020 becomes
                // 0x004000.
                rgb = 0x00 | ((g & 0xFF) << 8) | 0x00;
                biGreen.setRGB(x, y, rgb);
                // The yellow copy keeps red and green and drops blue, giving 0x804000 for the same
                // pixel.
                rgb = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | 0x00;

                biYellow.setRGB(x, y, rgb);
                r = 128 + r / 255 * 127;
                g = 128 + g / 255 * 127;
                b = 128 + b / 255 * 127;
                rgb = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
            }
        }
        ProjectTreeButton b = new ProjectTreeButton(new ImageIcon(bi), style, treeView, mouseOverText);
        b.iconNotEnabled = new ImageIcon(bi);
        b.iconPureEnabled = new ImageIcon(biGreen);
        b.iconMixedEnabled = new ImageIcon(biYellow);
        b.iconDisabled = new ImageIcon(biDisabled);
        return b;
    }

    public boolean showMenu() {
        return menuEnabled;
    }

    /**
     * The button stays enabled as a Swing component in every state. DISABLED shows only through
     * its icon and by turning the menu off, and a state not listed here shows the off icon with no
     * menu.
     */
    public void setButtonState(Object3D.QuickStyleState d) {
        setOpaque(true);
        setEnabled(true);
        switch (d) {
            case DISABLED:
                setIcon(iconDisabled);
                menuEnabled = false;
                break;
            case OFF:
                setIcon(iconNotEnabled);
                menuEnabled = true;
                break;
            case ON:
                setIcon(iconPureEnabled);
                menuEnabled = true;
                break;
            case PARTIAL:
                setIcon(iconMixedEnabled);
                menuEnabled = true;
                break;
            default:
                setIcon(iconNotEnabled);
                menuEnabled = false;
                break;

        }
    }
}
