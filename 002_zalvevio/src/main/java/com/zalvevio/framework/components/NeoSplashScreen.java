/*
 * Builds an undecorated frame with a fully transparent background, sized to the splash image. Its
 * content panel stacks a version label, a progress bar and a message label in one column, offset
 * right and down by fixed insets. Each setMessage call logs the message, advances a step counter
 * by one and shows the text and bar value. It then starts a RepaintThread so the new state is
 * painted at once.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;

/**
 * A transparent splash frame sized to the splash image, with a progress bar and some labels
 */
public class NeoSplashScreen extends SplashFrameBase {

	final static Logger log = ClcLogger.getLogger(ClcLogger.Core, "NeoSplashScreen");

	private static final long serialVersionUID = -1158439092558312750L;
	private final JLabel messageLabel;
	private final JLabel versionLabel;
	private final JLabel copyrightLabel;
	/**
	 * Count of setMessage calls so far, used as the progress bar's value.
	 */
	private int step = 0;
	private final Color textColor;
	private final Color bottomColor;
	final ColorBar progressBar;
	final JPanel contentPanel;

	public NeoSplashScreen(final Frame parent, final int numSteps) {
		textColor = new Color(152, 185, 217);
		bottomColor = ProductColors.bottom_bottom_Color();
		// Remove borders
		setUndecorated(true);
		// Alpha 0 makes the frame background transparent.
		setBackground(new Color(0, 0, 0, 0));

		// Load image
		String fileName = "splashscreen_neo.png";
		if (ProgramInfo.isBeta()) {
			fileName = "splashscreen_neo.png";
		}
		final ImageIcon splashImage = IconLoader.loadIcon(fileName);
		// The image only supplies the frame's width and height.
		final Image splashImageBase = splashImage.getImage();

		// Add labels
		messageLabel = new JLabel("Preparing launch", SwingConstants.LEFT);
		Font font = messageLabel.getFont().deriveFont(11f);

		messageLabel.setFont(font);
		messageLabel.setForeground(textColor);
		messageLabel.setOpaque(false);

		versionLabel = new JLabel("Version " + ProgramInfo.getShortVersionString());
		versionLabel.setFont(font);
		versionLabel.setForeground(textColor);
		versionLabel.setOpaque(false);

		copyrightLabel = new JLabel(ProgramInfo.getCopyright() + " " + ProgramInfo.getCompanyName());
		copyrightLabel.setFont(font);
		copyrightLabel.setForeground(textColor);
		copyrightLabel.setOpaque(false);

		// The bar receives numSteps together with textColor and the bottom-top product color.
		progressBar = new ColorBar(numSteps, textColor, ProductColors.bottom_top_Color());

		// Create size
		setSize(new Dimension(splashImageBase.getWidth(null), splashImageBase.getHeight(null)));
		setResizable(false);
		centerOnScreen();

		// Transparent content panel holding the labels and the progress bar
		contentPanel = new JPanel() {
			private static final long serialVersionUID = 5408149475156511880L;
		};

		setContentPane(contentPanel);
		contentPanel.setLayout(new GridBagLayout());
		contentPanel.setOpaque(false);

		// gridy is incremented before each add, so the rows used are 1 to 4.
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

		constraints.gridy++;
		// All three rows share the 642 px left inset so they line up, and the bar's right inset of
		// 460 makes it 60 px narrower than the labels.
		constraints.insets = new Insets(225 + 4, 626 + 16, 0, 400);
		contentPanel.add(versionLabel, constraints);

		constraints.gridy++;
		constraints.insets = new Insets(2, 626 + 16, 0, 460);
		contentPanel.add(progressBar, constraints);

		constraints.gridy++;
		constraints.insets = new Insets(2, 626 + 16, 0, 400);
		contentPanel.add(messageLabel, constraints);

		constraints.gridy++;
		// The empty last row takes all extra height, keeping the rows above packed at the top.
		constraints.weighty = 1;
		contentPanel.add(new JLabel(), constraints);

	}

	/**
	 * Shows the splash screen
	 */
	@Override
	public void showSplash() {
		setVisible(true);
	}

	/**
	 * Sets the message to show on the splash-screen
	 * 
	 * @param message the message to set
	 */
	@Override
	public void setMessage(final String message) {
		ClcLogger.LifeCycle.info("Splash message: " + message);
		// E.g. after the third message the bar shows 3.
		step++;
		messageLabel.setText(message);
		progressBar.setValue(step);

		new RepaintThread(this).start();
	}
}
