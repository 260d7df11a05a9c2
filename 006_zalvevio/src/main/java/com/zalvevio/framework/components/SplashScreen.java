/*
 * Shows an undecorated splash frame the size of a loaded image, centred on the screen under the
 * mouse pointer, with a version label, a progress bar and a status label stacked in a fixed column
 * over the image. The background panel paints the image, and a GridBagLayout pins the column at
 * fixed pixel offsets from the image's top and right edges. Callers construct it with the expected
 * step count and call showSplash. Each setMessage call then advances the bar by one step, logs the
 * text and repaints only the column area at once.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.ProductColors;
import com.zalvevio.api.free.gui.mouse.MousePositionGetter;
import com.zalvevio.api.free.util.ScreenUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class SplashScreen extends JFrame {
	/**
	 * Offsets and width in pixels define the text and progress column: it starts 538 px below the
	 * image top, is 190 px wide and ends 25 px from the right edge.
	 */
	private static final int OFFSET_FROM_TOP_EDGE = 538;
	private static final int OFFSET_FROM_RIGHT_EDGE = 25;
	private static final int PROGRESS_WIDTH = 190;


	private static final long serialVersionUID = -1158439092558312750L;
	private final JLabel status;
	private final JLabel version;
	private int currentProgress = 0;
	private final Color fgColor;
	private final Color productColor = ProductColors.bottom_bottom_Color();
	private final SplashProgressBar p;
	private final JPanel bgPanel;

	private final int imgW;
	private final int imgH;

	public SplashScreen(Frame owner, int nrOfSteps){
		this.fgColor = new Color(152, 193, 222);
		setBackground(productColor);
		String splashImg = "splashscreen.png";
		if (ProgramInfo.isBeta()) {
			splashImg="splashscreen_beta.png";
		}

		// The beta image is chosen instead of the normal one when the program reports itself as a
		// beta, and the frame takes that image's size.
		ImageIcon splashImageIcon = IconLoader.loadIcon(splashImg);
		imgW = splashImageIcon.getIconWidth();
		imgH = splashImageIcon.getIconHeight();
		final Image bgi = splashImageIcon.getImage();
		status = new JLabel("Preparing launch", JLabel.LEFT);
		Font font = status.getFont();
		font = font.deriveFont(11.0f);
		status.setFont(font);
		status.setForeground(fgColor);
		status.setOpaque(false);
		
		version = new JLabel("Version "+ProgramInfo.getShortVersionString());
		version.setFont(font);
		version.setForeground(fgColor);
		version.setOpaque(false);
		
		p = new SplashProgressBar(nrOfSteps, fgColor, ProductColors.bottom_top_Color());
		Dimension splashSize = new Dimension(imgW, imgH);

		setSize(splashSize);
		setUndecorated(true);
		setResizable(false);
		// Centring reads getWidth and getHeight, so it must come after setSize; called earlier it
		// would centre a zero-size frame.
		centerInPlatformWindow();

		bgPanel = new JPanel(){
			private static final long serialVersionUID = 5408149475156511880L;

			@Override
			public void paintComponent(Graphics g){
				super.paintComponent(g);
				if(g instanceof Graphics2D) { 
					Graphics2D g2 = (Graphics2D)g; 
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); 
				}
				g.drawImage(bgi, 0, 0, null);
			}
			
		};

		setContentPane(bgPanel);
		bgPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
		c.gridy++;
		// A left inset of imgW minus 215 plus a right inset of 25 leaves a 190 px band under
		// horizontal fill. For a 600 px image the left inset is 385, so the column spans x 385 to
		// 575.
		c.insets = new Insets(OFFSET_FROM_TOP_EDGE, imgW-OFFSET_FROM_RIGHT_EDGE-PROGRESS_WIDTH, 0, OFFSET_FROM_RIGHT_EDGE);	
		bgPanel.add(version, c);	
		c.gridy++;
		// GridBagLayout copies the constraints on each add, so changing the shared insets object
		// here affects only later rows: they keep the left and right margins but sit 2 px below
		// the row above.
		c.insets.top=2;
		bgPanel.add(p, c);		
		c.gridy++;
		bgPanel.add(status, c);
		
		c.gridy++;
		// This empty filler row takes all spare vertical space, so the three rows stay at the top
		// instead of being centred vertically.
		c.weighty=1.0;
		bgPanel.add(new JLabel(), c);
	}

	
	public void showSplash() {
		setVisible(true);
		toFront();
		// paintImmediately draws the whole frame synchronously rather than queueing a repaint.
		bgPanel.paintImmediately(getBounds());

	}

	public void setMessage(String msg) {
		ClcLogger.LifeCycle.info("Splash message: " + msg);
		// Every message counts as one step, with no upper limit, so more calls than nrOfSteps pass
		// step numbers beyond the bar's count.
		currentProgress++;
		
		status.setText(msg);
		p.setCurrentStep(currentProgress);
		// This repaints the column rectangle from its left x at the 538 px top offset down to the
		// image bottom, which covers the version, bar and status rows.
		bgPanel.paintImmediately(imgW-OFFSET_FROM_RIGHT_EDGE-PROGRESS_WIDTH, OFFSET_FROM_TOP_EDGE, PROGRESS_WIDTH, imgH-OFFSET_FROM_TOP_EDGE);
	}

	private final void centerInPlatformWindow() {
		// Make sure dimensions are set!!
        Point mouseLocationOnScreen = MousePositionGetter.getMousePosition();
        Rectangle screenBounds = ScreenUtil.getScreenBounds(mouseLocationOnScreen);
        // The frame is centred on the bounds of the screen containing the mouse. Example: screen x
        // 1920, width 1920, frame width 600 gives x = 1920 + 960 - 300 = 2580.
        int centeredX = screenBounds.x + screenBounds.width /2 - getWidth() / 2;
        int centeredY = screenBounds.y + screenBounds.height /2 - getHeight() / 2;
        setLocation(centeredX, centeredY);
        
	}

}
