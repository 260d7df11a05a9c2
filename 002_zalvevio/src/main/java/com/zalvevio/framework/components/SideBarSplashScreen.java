/*
 * Startup splash frame whose size follows its background image. The version, the progress bar and
 * the status text are stacked in a strip at the image's right side. setMessage logs each startup
 * message, shows it, advances the bar one step per call and paints the strip at once. The beta
 * flag selects a different image file.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.ProductColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SideBarSplashScreen extends SplashFrameBase {

	private static final long serialVersionUID = -1158439092558312750L;
	private final JLabel statusLabel, versionLabel, copyrightLabel;
	private int messageCount = 0;
	private final Color textColor, backgroundColor;
	private final ColorBar progressBar;
	private final JPanel contentPanel;
	/**
	 * The image dimensions set the frame size, and the strip is the last 211 pixels of the image
	 * width.
	 */
	private final int imageWidth;
	private final int imageHeight;

	public SideBarSplashScreen(Frame parent, int step_count) {
		textColor = new Color(152, 193, 222);
		backgroundColor = ProductColors.bottom_bottom_Color();
		setBackground(backgroundColor);

		String imagePath = "splashscreen.png";
		if (ProgramInfo.isBeta()) {
			imagePath = "splashscreen_beta.png";
		}
		final ImageIcon imageIcon = IconLoader.loadIcon(imagePath);

		imageWidth = imageIcon.getIconWidth();
		imageHeight = imageIcon.getIconHeight();
		final Image bgi = imageIcon.getImage();
		statusLabel = new JLabel("Preparing launch", SwingConstants.LEFT);
		Font notSoSmallFont = statusLabel.getFont().deriveFont(11.0F);
		statusLabel.setFont(notSoSmallFont);
		statusLabel.setForeground(textColor);
		statusLabel.setOpaque(false);
		versionLabel = new JLabel("Version " + ProgramInfo.getShortVersionString());
		versionLabel.setFont(notSoSmallFont);
		versionLabel.setForeground(textColor);
		versionLabel.setOpaque(false);

		copyrightLabel = new JLabel(ProgramInfo.getCopyright() + " " + ProgramInfo.getCompanyName());
		copyrightLabel.setFont(notSoSmallFont);
		copyrightLabel.setForeground(textColor);
		copyrightLabel.setOpaque(false);

		progressBar = new ColorBar(step_count, textColor, ProductColors.bottom_top_Color());

		// The size is set before centerOnScreen, which centers the frame using its current width
		// and height.
		setSize(new Dimension(imageWidth, imageHeight));
		setUndecorated(true);
		setResizable(false);
		centerOnScreen();

		contentPanel = new JPanel() {

			private static final long serialVersionUID = 5408149475156511880L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The image is drawn after the default background fill, at the panel origin, so it
				// covers the frame.
				g.drawImage(bgi, 0, 0, null);

			}
		};
		setContentPane(contentPanel);

		contentPanel.setLayout(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

		constraints.gridy++;
		// A left inset of imageWidth - 211 and a right inset of 20 place the rows in the strip.
		// For a 600-pixel image they start at x 389 and are at most 191 wide. The version line
		// sits 41 pixels from the top.
		constraints.insets = new Insets(41, imageWidth - 211, 0, 20);
		contentPanel.add(versionLabel, constraints);

		constraints.gridy++;
		constraints.insets = new Insets(2, imageWidth - 211, 0, 20);
		contentPanel.add(progressBar, constraints);

		constraints.gridy++;
		constraints.insets = new Insets(2, imageWidth - 211, 0, 20);
		contentPanel.add(statusLabel, constraints);

		constraints.gridy++;
		// A filler row that takes all the vertical weight pushes the three rows up against the
		// top.
		constraints.weighty = 1;
		contentPanel.add(new JLabel(), constraints);

	}

	@Override
	public void showSplash() {
		setVisible(true);
		toFront();
		contentPanel.paintImmediately(getBounds());
	}

	@Override
	public void setMessage(String msg) {
		ClcLogger.LifeCycle.info("Splash message: " + msg);
		messageCount++;
		statusLabel.setText(msg);
		// The bar value is the count of messages so far: the third message sets it to 3.
		progressBar.setValue(messageCount);
		// Paints only the 211-pixel strip over the full height, and does so synchronously rather
		// than waiting for a queued repaint.
		contentPanel.paintImmediately(imageWidth - 211, 0, 211, imageHeight);
	}

}
