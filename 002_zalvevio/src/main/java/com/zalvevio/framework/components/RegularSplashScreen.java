package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.ProductColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import org.slf4j.Logger;

public class RegularSplashScreen extends SplashFrameBase {

    private final static Logger log = ClcLogger.getLogger(ClcLogger.Core, "RegularSplashScreen");
    private static final long serialVersionUID = -1158439092558312750L;
    private final JLabel titleLabel;
    private final JLabel versionLabel;
    private final JLabel copyrightLabel;
    private final JProgressBar progressBar;
    /**
     * Count of setMessage calls so far, used as the value of both bars.
     */
    private int progress = 0;
    private final JLabel splashLabel;
    private final JLabel logoLabel;
    private final Color backgroundColor;
    private final Color subtextColor;
    private final Color titleColor;
    private final Color barColor = ProductColors.bottom_bottom_Color();
    private final Color barBackgroundColor;
    private final ColorBar progressIndicator;

    public RegularSplashScreen(Frame parent, int numSteps) {
        this.backgroundColor = Color.BLACK;
        this.subtextColor = new Color(90, 94, 92);
        this.titleColor = new Color(239, 248, 241);
        this.barBackgroundColor = new Color(30, 30, 30);
        setBackground(backgroundColor);

        // Load image
        splashLabel = new JLabel(IconLoader.loadIcon(ProgramInfo.getSplashImagePath()));
        logoLabel = new JLabel(IconLoader.loadIcon(ProgramInfo.getLogoImagePath()));
        titleLabel = new JLabel("Preparing launch", SwingConstants.LEFT);
        Font font = titleLabel.getFont().deriveFont(11f);
        titleLabel.setFont(font.deriveFont(Font.BOLD));
        titleLabel.setForeground(titleColor);
        titleLabel.setOpaque(false);
        versionLabel = new JLabel("Version " + ProgramInfo.getShortVersionString());
        versionLabel.setFont(font);
        versionLabel.setForeground(subtextColor);
        versionLabel.setOpaque(false);
        copyrightLabel = new JLabel(ProgramInfo.getCopyright() + " " + ProgramInfo.getCompanyName());
        copyrightLabel.setFont(font);
        copyrightLabel.setForeground(subtextColor);
        copyrightLabel.setOpaque(false);
        progressBar = new JProgressBar();
        progressBar.setMaximum(numSteps);
        progressIndicator = new ColorBar(numSteps, barColor, barBackgroundColor);
        // Both sizes come from the labels' preferred sizes, which follow their icons.
        Dimension imageSize = splashLabel.getPreferredSize();
        Dimension logoImageSize = logoLabel.getPreferredSize();

        // The layout height is fixed, and only the width comes from the image.
        int heightBottom = 360;
        Dimension baseSize = new Dimension(imageSize.width, heightBottom);

        // The extra 2 px leave room for the 1 px line border on each side.
        setSize(new Dimension(baseSize.width + 2, baseSize.height + 2));
        setUndecorated(true);
        setResizable(false);
        centerOnScreen();
        getContentPane().setBackground(backgroundColor);
        JLayeredPane layeredPane = new JLayeredPane();
        layeredPane.setPreferredSize(new Dimension(baseSize.width + 2, baseSize.height + 2));
        layeredPane.setBackground(backgroundColor);
        // The image starts at (1, 1) inside the border.
        splashLabel.setBounds(1, 1, imageSize.width, imageSize.height);
        // Puts the logo at the bottom right, 1 px from the edge, e.g. a 100 by 40 logo in a 500 px
        // wide layout lands at (399, 320).
        logoLabel.setBounds(baseSize.width - (logoImageSize.width + 1), baseSize.height - logoImageSize.height, logoImageSize.width, logoImageSize.height);
        titleLabel.setBounds(25, 298, baseSize.width - 12, 25);
        progressBar.setBounds(15, 286, baseSize.width - 30, 2);
        // The indicator is a 1 px line with 15 px margins, and the title starts at y 288, just
        // below it.
        progressIndicator.setBounds(15, 286, baseSize.width - 30, 1);
        titleLabel.setBounds(20, 288, baseSize.width - 12, 25);
        versionLabel.setBounds(20, 322, baseSize.width - 12, 25);
        copyrightLabel.setBounds(20, 336, 200, 23);

        // Higher layer numbers paint above lower ones, so every element covers the splash image.
        layeredPane.add(splashLabel, new Integer(0));
        layeredPane.add(titleLabel, new Integer(2));
        layeredPane.add(versionLabel, new Integer(3));
        layeredPane.add(progressIndicator, new Integer(4));
        layeredPane.add(logoLabel, new Integer(6));
        layeredPane.add(copyrightLabel, new Integer(7));

        getContentPane().add(layeredPane);

        layeredPane.setBorder(new LineBorder(Color.DARK_GRAY));
    }

    /**
     * Shows the splash screen
     */
    @Override
    public void showSplash() {
        this.setVisible(true);
        this.toFront();
        // On Linux the frame is sent back right after being brought to front.
        if (Platform.getCurrentPlatform() == Platform.LINUX) {
            this.toBack();
        }
        // Paints the image now rather than waiting for the event queue.
        splashLabel.paintImmediately(getBounds());
    }

    /**
     * Sets the message to show on the splash-screen
     * 
     * @param message the message to set
     */
    @Override
    public void setMessage(String message) {
        // Each message is logged with the current date and time.
        log.info(new Date() + " " + message);
        progress++;
        titleLabel.setText(message);
        progressBar.setValue(progress);
        progressIndicator.setValue(progress);
        // The region is relative to the title at (20, 288). In pane coordinates it spans x 0 to
        // 580 and y -32 to 568, which includes the indicator at y 286.
        titleLabel.paintImmediately(-20, -320, 600, 600);

    }

}
