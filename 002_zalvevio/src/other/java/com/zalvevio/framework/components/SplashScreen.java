/*
 * Startup splash frame with a fixed size of 520 by 280, a background image chosen by the beta
 * flag, and the version, progress bar and status text stacked near the bottom left. setMessage
 * logs and shows each startup message, advances the bar one step per call and repaints the whole
 * panel at once.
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

public class SplashScreen extends SplashFrameBase {

	private static final long serialVersionUID = -1158439092558312750L;
	private final JLabel statusLabel, versionLabel, copyrightLabel;
	private int messageCount = 0;
	private final Color textColor, backgroundColor;
	private final ColorBar progressBar;
	private final JPanel contentPanel;

	public SplashScreen(Frame parent, int step_count) {
		textColor = new Color(90, 94, 92);
		backgroundColor = ProductColors.bottom_bottom_Color();
		setBackground(backgroundColor);

		String imagePath = "splashscreen.png";
		if (ProgramInfo.isBeta()) {
			imagePath = "splashscreen_beta.png";
		}
		final ImageIcon imageIcon = IconLoader.loadIcon(imagePath);
		final Image bgi = imageIcon.getImage();

		statusLabel = new JLabel("Preparing launch", SwingConstants.LEFT);
		Font notSoSmallFont = statusLabel.getFont().deriveFont(11.0F);
		statusLabel.setFont(notSoSmallFont);
		statusLabel.setForeground(Color.WHITE);
		statusLabel.setOpaque(false);
		versionLabel = new JLabel("Version " + ProgramInfo.getShortVersionString());
		versionLabel.setFont(notSoSmallFont);
		versionLabel.setForeground(Color.WHITE);
		versionLabel.setOpaque(false);

		copyrightLabel = new JLabel(ProgramInfo.getCopyright() + " " + ProgramInfo.getCompanyName());
		copyrightLabel.setFont(notSoSmallFont);
		copyrightLabel.setForeground(textColor);
		copyrightLabel.setOpaque(false);

		progressBar = new ColorBar(step_count, Color.white, ProductColors.bottom_top_Color());

		// The fixed size is set before centerOnScreen, which needs the final width and height.
		setSize(new Dimension(520, 280));
		setUndecorated(true);
		setResizable(false);
		centerOnScreen();

		contentPanel = new JPanel() {

			private static final long serialVersionUID = 5408149475156511880L;

			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				// The image is drawn at the origin after the default fill, so it forms the
				// background.
				g.drawImage(bgi, 0, 0, null);

			}
		};
		setContentPane(contentPanel);

		contentPanel.setLayout(new GridBagLayout());
		final GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

		constraints.gridy++;
		// A top inset of 220 puts the version line in the lower part of the 280-pixel frame, 40
		// pixels from the left.
		constraints.insets = new Insets(220, 40, 0, 50);
		contentPanel.add(versionLabel, constraints);

		constraints.gridy++;
		// The right inset of 170 makes the bar narrower than the text rows: at most 520 - 40 - 170
		// = 310 pixels.
		constraints.insets = new Insets(4, 40, 0, 170);
		contentPanel.add(progressBar, constraints);

		constraints.gridy++;
		constraints.insets = new Insets(4, 40, 0, 50);
		contentPanel.add(statusLabel, constraints);

		constraints.gridy++;
		// The empty filler row takes all the vertical weight, so the rows above keep their offsets
		// from the top.
		constraints.weighty = 1;
		contentPanel.add(new JLabel(), constraints);

	}

	@Override
	public void showSplash() {
		setVisible(true);
		toFront();
		// Paints at once instead of queueing a repaint, so the image appears as soon as the frame
		// is visible.
		contentPanel.paintImmediately(getBounds());
	}

	@Override
	public void setMessage(String msg) {
		ClcLogger.LifeCycle.info("Splash message: " + msg);
		messageCount++;
		statusLabel.setText(msg);
		// Each message moves the bar one step, so the fifth call sets it to 5.
		progressBar.setValue(messageCount);
		// The rectangle spans x from -20 to 580 and y from -320 to 280, which covers the whole 520
		// by 280 panel, and it is painted synchronously.
		contentPanel.paintImmediately(-20, -320, 600, 600);
	}

}
