package com.zalvevio.api.free.gui.icon;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.icon.InvalidIconPathException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.MapOfMaps;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;

/**
 * <p>
 * The {@link ClcIcon} used to retrieve icons from a resource or file, or based on an existing {@link Icon}. When looking up by path, the size and type of the icon are appended before {@code .png} ({@code .gif} for animated icons), trying in turn:
 * <ul>
 * <li>{@code IconPath_IconSize_IconType_p_m} (on Mac only)</li>
 * <li>{@code IconPath_IconSize_IconType_p}</li>
 * <li>{@code IconPath_IconSize_IconType}</li>
 * <li>the icon path itself as a file or resource</li>
 * </ul>
 *
 * Overlay icons may be drawn on top of the derived images.
 * </p>
 */
public final class DefaultClcIcon extends ClcIcon implements ChangeableIcon {
  /**
   * Logger, initialiazed to the value peculiar to the class.
   */
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "Icon");

  /**
   * If both a path and an icon are set, the wrapped icon wins in getBufferedImage.
   */
  private String iconPath = null;
  private Icon icon;

  private static final String CLC_ICON_PATH_PREFIX = "";

  private List<DefaultClcIcon> overLayIcons = new ArrayList<DefaultClcIcon>();

  /**
   * Cache of the derived icons by size and type.
   */
  private MapOfMaps<ClcIconSize, ClcIconType, Icon> derivedIcons = MapOfMaps.createEmpty();

  /**
   * Create a new {@link DefaultClcIcon} with this icon as base for all others.
   * 
   * @param icon This icon will be base for all the derived types and sizes.
   */
  public DefaultClcIcon(Icon icon) {
    this.icon = icon;
  }

  /**
   * Create a new {@link DefaultClcIcon} with this path for file lookup.
   * 
   * @param iconPath Can be of the form 'icons/WizardLeft' to specify a path, the full path of icon or a saved absolute filename.
   */
  public DefaultClcIcon(String iconPath) {
    this.iconPath = iconPath;
  }

  /**
   * Add an icon to the list of icons drawn on top of the current one.
   * 
   * @param ov The {@link DefaultClcIcon} to show on top of the current
   */
  public final void addOverLayIcon(DefaultClcIcon ov) {
    // Null and an icon already in the list are ignored. Clearing the cache makes the new overlay
    // appear in the next derived variants.
    if (ov != null && !this.overLayIcons.contains(ov)) {
      this.overLayIcons.add(ov);
      derivedIcons.clear();
    }
  }

  /**
   * Get the number of overlay icons.
   * 
   * @return Number of icons drawn on top of this one
   */
  public int getOverLayCnt() {
    return overLayIcons.size();
  }

  /**
   * Retrieve list of {@link DefaultClcIcon} drawn over its self.
   * 
   * @return List of Icons drawn over itself
   */
  protected final List<DefaultClcIcon> getOverLayIcons() {
    // Returns the live list. Adding to it directly does not clear the cached variants.
    return this.overLayIcons;
  }

  /**
   * Creates a BufferedImage of this icon in the given size and type.
   *
   * @param size {@link ClcIconSize}
   * @param type {@link ClcIconType}
   * @return bufMap a BufferedImage, an empty image if none could be created
   */
  private final BufferedImage getBufferedImage(ClcIconSize size, ClcIconType type) {
    BufferedImage bufMap = null;

    if (this.icon != null) {
      // The wrapped icon is painted at the top-left of a transparent size-by-size canvas. It is
      // neither scaled nor centred, so a larger icon is cropped.
      bufMap = new BufferedImage(size.getSize(), size.getSize(), BufferedImage.TYPE_INT_ARGB);
      try {
        Graphics g = bufMap.createGraphics();
        this.icon.paintIcon(null, g, 0, 0);
        g.dispose();
      } catch (Exception ex) {
        LOGGER.warn("Could not paint icon of " + this);
      }
    } else if (this.iconPath != null) {
      URL url = getResource(size, type);

      try {
        // ImageIO returns the image at its stored size, which may differ from the requested size.
        // It returns null when no reader fits.
        bufMap = ImageIO.read(url);
      } catch (IOException e) {
        LOGGER.warn("Could not read image: " + url.toString(), e);
      }
    }

    if (bufMap == null) {
      LOGGER.warn("Got null image from " + this);
      // A blank transparent image means callers never receive null.
      bufMap = new BufferedImage(size.getSize(), size.getSize(), BufferedImage.TYPE_INT_ARGB);
    }

    return bufMap;
  }

  /**
   * Create an {@link ImageIcon} from this {@link ClcIcon}.
   * 
   * @param size {@link ClcIconSize}
   * @param type {@link ClcIconType}
   * @return {@link ImageIcon} constructed from the {@link BufferedImage} of the {@link ClcIcon}
   */
  private final ImageIcon getImageIcon(ClcIconSize size, ClcIconType type) {

    // Animated variants go through ImageIcon so that the GIF frames are kept; a BufferedImage
    // would hold only one frame. A wrapped ImageIcon is returned as it is, whatever size is asked
    // for.
    if (this.icon instanceof ImageIcon) {
      return (ImageIcon) this.icon;
    } else if (this.iconPath != null) {
      URL url = getResource(size, type);
      return new ImageIcon(url);
    } else {
      return new ImageIcon(getBufferedImage(size, type));
    }
  }

  @Override
  public Icon deriveIconVariant(ClcIconSize size, ClcIconType type) {
    // Variants are cached per size and type until changeIcon or addOverLayIcon clears the cache.
    // Animated variants get no overlays.
    Icon derived = this.derivedIcons.get(size, type);
    if (derived == null) {
      if (type == ClcIconType.ANIMATED) {
        derived = getImageIcon(size, type);
      } else {
        BufferedImage bufMap = getBufferedImage(size, type);

        paintOverlays(size, type, bufMap);
        derived = new ImageIcon(bufMap);
      }
      this.derivedIcons.put(size, type, derived);
    }
    return derived;
  }

  /**
   * Overlay the overlaylist on the input
   */
  private void paintOverlays(ClcIconSize size, ClcIconType type, BufferedImage input) {
    if (overLayIcons.isEmpty()) {
      return;
    } else {
      final Graphics2D g = input.createGraphics();
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));

      // the list of overlays
      for (DefaultClcIcon overLayIcon : this.overLayIcons) {
        // Each overlay is drawn at the top-left in the same size and type, in insertion order, so
        // later overlays lie on top.
        final BufferedImage bufIM = overLayIcon.getBufferedImage(size, type);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
        g.drawImage(bufIM, null, null);
      }
    }
  }

  @SuppressWarnings({"all"})
  private URL getResource(ClcIconSize size, ClcIconType type) {
    Objects.requireNonNull(this.iconPath);

    // Class loaders are tried in order: the plugin loader, then the thread's context loader, then
    // this class's loader.
    ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER;
    if (cl == null) {
      cl = Thread.currentThread().getContextClassLoader();
    }

    if (cl == null) {
      cl = getClass().getClassLoader();
    }

    URL url = null;
    String filename = null;
    String imagetype = type == ClcIconType.ANIMATED ? ".gif" : ".png";

    // The most specific name is tried first. Example for size 24, hot type: names ending
    // "_24_h_p_m.png" (Mac only), then "_24_h_p.png", then "_24_h.png".
    if (Platform.getCurrentPlatform() == Platform.MAC) {
      filename = CLC_ICON_PATH_PREFIX + iconPath + "_" + size.getSize() + "_" + (type.getType()) + "_p_m" + imagetype;
      url = cl.getResource(filename);
    }

    if (url == null) {
      filename = CLC_ICON_PATH_PREFIX + iconPath + "_" + size.getSize() + "_" + (type.getType()) + "_p" + imagetype;
      url = cl.getResource(filename);
    }

    if (url == null) {
      filename = CLC_ICON_PATH_PREFIX + iconPath + "_" + size.getSize() + "_" + (type.getType()) + imagetype;
      url = cl.getResource(filename);
    }

    // The last try uses the path as given: first as an existing file, then as a resource.
    if (url == null) {
      filename = iconPath;
      File absFile = new File(iconPath);
      if (absFile.exists()) {
        try {
          url = absFile.toURI().toURL();
        } catch (MalformedURLException e1) {
          url = cl.getResource(iconPath);
        }
      } else {
        url = cl.getResource(iconPath);
      }
    }

    if (url == null) {
      LOGGER.warn("Failed to lookup icon from path '{}', type '{}'",iconPath,type.getType());
      // A path that matches nothing is replaced by the fallback icon resource.
      url = IconLoader.getFallBackIconResource(cl);
    }
    try {
      // A URL that fails validation is also replaced by the fallback resource.
      IconLoader.validateLookup(filename, url);
    } catch (InvalidIconPathException e) {
      LOGGER.warn("Invalid icon path '" + iconPath + "'", e);
      url = IconLoader.getFallBackIconResource(cl);
    }
    return url;
  }

  @Override
  public void changeIcon(String file) {
    // Only the path is replaced. A wrapped icon set earlier is kept and still takes precedence in
    // getBufferedImage. Clearing the cache makes the next derive reload.
    this.iconPath = file;
    this.derivedIcons.clear();
  }

  @Override
  public void changeIcon(Icon newIcon) {
    // Clearing the cache makes the next derive paint from the new icon.
    this.icon = newIcon;
    this.derivedIcons.clear();
  }

  @Override
  public String toString() {
    if (iconPath != null) {
      return this.iconPath;
    } else {
      return "DefaultClcIcon[" + this.icon + ']';
    }
  };
}
