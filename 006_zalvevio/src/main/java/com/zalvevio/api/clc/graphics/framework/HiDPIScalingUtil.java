package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utility methods for dealing with HiDPI screens.
 */
public class HiDPIScalingUtil {
	private HiDPIScalingUtil() {
		
	}
	/**
	 * 
	 * @param window if null, the default screen is used
	 * @return the scaling factor of the screen that displays the window
	 */
	public static double getScalingFactor(Window window) {
		double scale;

		GraphicsDevice device;
		if (window == null) {
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			device = env.getDefaultScreenDevice();			
		} else {
			device = window.getGraphicsConfiguration().getDevice();
		}
		scale = scaleFactoryFromGraphicsEnv(device);
		return scale;
	}

	private static double scaleFactoryFromGraphicsEnv(GraphicsDevice device) {
		// Only the horizontal factor of the device's default transform is read. For example, a
		// screen set to 200% gives 2.0, and an unscaled screen gives 1.0.
		return device.getDefaultConfiguration().getDefaultTransform().getScaleX();			
	}

	/**
	 * @param window if null, the default screen is used
	 * @return true if the screen has scaling. 
	 */
	public static boolean hasScaling(Window window){
		// This is an exact comparison, so any factor other than exactly 1.0 counts as scaling,
		// including 1.25.
		return getScalingFactor(window) != 1.0;
	}

	/**
	 * Gets a 16x16 icon whose underlying image is a 32x32.
	 * 
	 * @param iconPath path of the icon
	 * @param clcIconType type of the icon variant
	 * @return a 16x16 icon  whose underlying image is a 32x32. If the screen where 
	 * this method is called has scaling, the icon will display with twice the size. 
	 * Otherwise, it will return as the 16x16 it should.
	 */
	public static Icon getHiResIcon16from32(String iconPath, ClcIconType clcIconType) {
		DefaultClcIcon icon16 = new DefaultClcIcon(iconPath);
		Boolean scale;
		// With no display, looking up the local graphics environment throws HeadlessException.
		// That case is treated as unscaled so icons still load.
		try{
			scale = hasScaling(null);
		}catch(HeadlessException e){
			scale = false;
		}
		if(scale){

			// On a scaled screen the 32x32 image is painted into a 16x16 slot at factor 2.0, so
			// the screen shows it at full pixel density.
			ImageIcon icon32 = (ImageIcon) icon16.deriveIconVariant(ClcIconSize.size32, clcIconType);
			return new IconUtils.ScaledIcon(icon32.getImage(), ClcIconSize.size16, 2.0);
		}else{
			@SuppressWarnings("deprecation")
			Icon result = icon16.deriveIconVariant(ClcIconSize.size16, clcIconType);
			return result;
		}
	}

	/**
	 * Creates a 16x16 icon, whose underlying image is a 32x32. If the screen 
	 * has scaling, the icon will be displayed in double size. Otherwise, it will be displayed 
	 * at the 16x16 it should.
	 */
	public static final class ClcIcon16HiRes extends ClcIcon {

		private String iconPath;
		private ClcIconType clcIconType;
		private Icon icon;
		/**
		 * 
		 * @param iconPath - icon is NORMAL type icon
		 */
		@SuppressWarnings("deprecation")
		public ClcIcon16HiRes(String iconPath) {
			this(iconPath,ClcIconType.NORMAL);
		}
		
		public ClcIcon16HiRes(String iconPath, ClcIconType clcIconType) {
			this.iconPath = iconPath;
			this.clcIconType = clcIconType;
			this.icon = getHiResIcon16from32(iconPath,clcIconType);
		}

		@Override
		public Icon deriveIconVariant(ClcIconSize size, ClcIconType type) {
			// The icon is rebuilt only when the type changes. The size argument is ignored, so the
			// result is always the 16x16 icon.
			if(!this.clcIconType.equals(type)) {
				this.clcIconType = type;
				this.icon = getHiResIcon16from32(iconPath,clcIconType);
			}
			return icon;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Bicubic interpolation smooths the 32x32 image when it is drawn at 16x16.
			if(g instanceof java.awt.Graphics2D){
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			}
			deriveIconVariant(ClcIconSize.size16, this.clcIconType).paintIcon(c,g,x,y);			
		}
	}
}
