/*
 * Wraps either a ready Swing icon or a resource path and produces variants of it for each size and
 * type, with optional overlay icons drawn on top. deriveIconVariant first checks a cache keyed by
 * size and type. On a miss it either loads an ImageIcon for animated variants, or renders a
 * BufferedImage, paints the overlays onto it and wraps it in an ImageIcon that draws with bicubic
 * interpolation. Path lookup tries platform- and size-specific file names before the bare path and
 * otherwise uses a fallback from IconLoader. Adding an overlay or changing the source clears the
 * cache, so variants are rebuilt on next use.
 */
package com.zalvevio.api.free.gui.icon;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.icon.InvalidIconPathException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.MapOfMaps;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.slf4j.Logger;

public final class DefaultClcIcon extends ClcIcon implements ChangeableIcon {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "Icon");
  
  /**
   * Each constructor sets one of these two fields, and changeIcon can later set the other. When
   * rendering to a BufferedImage, a non-null icon is used before the path.
   */
  private String iconPath = null;
  private Icon icon = null;

  final private static String CLC_ICON_PATH_PREFIX = "";
  private List<DefaultClcIcon> overLayIcons = new ArrayList<DefaultClcIcon>();
  /**
   * Variants already built, keyed by size and then type.
   */
  private MapOfMaps<ClcIconSize, ClcIconType, Icon> derivedIcons = MapOfMaps.createEmpty();

  public DefaultClcIcon(Icon icon) {
    this.icon = icon;
  }

  public DefaultClcIcon(String iconPath) {
    this.iconPath = iconPath;
  }

  /**
   * Null and duplicates (by equals) are ignored. A real addition clears the cache, because cached
   * variants were painted without the new overlay.
   */
  public final void addOverLayIcon(final DefaultClcIcon overLayIcon) {
    if (overLayIcon != null) {
      if (!overLayIcons.contains(overLayIcon)) {
        overLayIcons.add(overLayIcon);
        derivedIcons.clear();
      }
    }
  }

  public int getOverLayCnt() {
    return overLayIcons.size();
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  protected final List<DefaultClcIcon> getOverLayIcons() {
    return overLayIcons;
  }

  /**
   * Renders the source as an image. The direct-icon case and the final blank result use the square
   * size from size.getSize(), while an image read from a path keeps its stored dimensions. The
   * method never returns null; if it cannot paint or read anything, it returns a transparent
   * image.
   */
  private final BufferedImage getBufferedImage(final ClcIconSize size, final ClcIconType type) {
    // Paint an icon that was given directly instead of by path
    if (icon != null) {
      BufferedImage result = new BufferedImage(size.getSize(), size.getSize(),
          BufferedImage.TYPE_INT_ARGB);

      try {
        final Graphics g = result.createGraphics();
        // The icon paints at the origin at its own size, and anything beyond the canvas is
        // clipped.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
      } catch (Exception e) {
        // don't rely on icon.paintIcon in case it's not properly implemented
        LOGGER.warn("Could not paint icon of " + this);
      }

      return result;
    }

    if (iconPath != null) {
      URL resource = getResource(size, type);

      try (InputStream iconInputStream = resource.openStream()) {
        BufferedImage result =
            ImageIO.read(new MemoryCacheImageInputStream(iconInputStream));
        if (result != null) {
          return result;
        }
      } catch (IOException e) {
        LOGGER.warn("Could not read image: " + resource.toString(), e);
      }
    }

    LOGGER.warn("Got null image from " + this);
    return new BufferedImage(size.getSize(), size.getSize(), BufferedImage.TYPE_INT_ARGB);
  }

  private final ImageIcon getImageIcon(ClcIconSize size, ClcIconType type) {
    // A directly given ImageIcon is returned as is, whatever size and type are requested. A path
    // goes through the same resource lookup as rendering, which picks the .gif name for animated
    // types.
    if (icon instanceof ImageIcon) {
      return (ImageIcon) icon;
    } else if (iconPath != null) {
      URL resource = getResource(size, type);
      return new ImageIcon(resource);
    } else {
      return new ImageIcon(getBufferedImage(size, type));
    }
  }

  @Override
  public Icon deriveIconVariant(ClcIconSize size, ClcIconType type) {
    Icon cached = derivedIcons.get(size, type);

    if (cached == null) {
      // Animated variants skip the BufferedImage route, where ImageIO would read only one frame.
      // As a result they never get overlays.
      if (type == ClcIconType.ANIMATED) {
        cached = getImageIcon(size, type);
      } else {
        BufferedImage img = getBufferedImage(size, type);
        paintOverlays(size, type, img);

        cached = new ImageIcon(img) {

          // paints with bicubic interpolation
          private static final long serialVersionUID = 1L;

          // Sets the hint on the caller's Graphics before delegating; the hint stays set on that
          // Graphics afterwards.
          @Override
          public synchronized void paintIcon(Component c, Graphics g, int x,
              int y) {
            if (g instanceof Graphics2D) {
              final Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }
            super.paintIcon(c, g, x, y);
          }
        };
      }

      derivedIcons.put(size, type, cached);
    }

    return cached;
  }

  /**
   * Draws each overlay at the origin in insertion order, so later overlays end up on top. Each
   * overlay is rendered for the same size and type, so an overlay given by path loads its own
   * matching file.
   */
  private void paintOverlays(final ClcIconSize size, final ClcIconType type,
      final BufferedImage img) {
    // go through the overlay icons
    if (overLayIcons.isEmpty()) {
      return;
    }

    Graphics2D g2d = img.createGraphics();

    g2d.setComposite(AlphaComposite.getInstance(
        AlphaComposite.CLEAR, 0.0f));
    g2d.setComposite(AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER, 1.0f));

    for (DefaultClcIcon overlayIcon : overLayIcons) {
      BufferedImage overlayImage = overlayIcon.getBufferedImage(size, type);
      // the overlay images are assumed to be the same size as the main image

      // set alpha composite
      g2d.setComposite(AlphaComposite.getInstance(
          AlphaComposite.SRC_OVER,
          1.0f)
          );

      g2d.drawImage(overlayImage, null, null);
    }
  }

  /**
   * Tries names in order and returns the first hit. For example, with path a/b, size 16, a type
   * whose getType is x, non-animated and on a Mac, it tries a/b_16_x_p_m.png, then a/b_16_x_p.png,
   * then a/b_16_x.png, then a/b as a file or class-path resource, then the fallback.
   */
  private URL getResource(final ClcIconSize size, final ClcIconType type) {
    Objects.requireNonNull(iconPath);
    // Uses the plugin class loader when one is set, otherwise the thread's context loader, and
    // this class's own loader as the last resort.
    ClassLoader cl = ApplicationContext.PLUGIN_CLASS_LOADER != null ?
        ApplicationContext.PLUGIN_CLASS_LOADER :
        Thread.currentThread().getContextClassLoader();

    if (cl == null) {
      cl = getClass().getClassLoader();
    }

    String filename = null;
    URL resource = null;

    String _iconPath = CLC_ICON_PATH_PREFIX + iconPath;
    String fileExtension = (type == ClcIconType.ANIMATED ? ".gif" : ".png");

    // on a Macintosh first try platform suffix "_p_m", then "_p" on all platforms
    if (Platform.getCurrentPlatform() == Platform.MAC) {
      filename = _iconPath + "_" + String.valueOf(size.getSize()) +
          "_" + type.getType() + "_p_m" + fileExtension;
      resource = cl.getResource(filename);
    }

    if (resource == null) {
      filename = _iconPath + "_" + String.valueOf(size.getSize()) +
          "_" + type.getType() + "_p" + fileExtension;
      resource = cl.getResource(filename);
    }

    // lookup icon without platform suffix
    if (resource == null) {
      filename = _iconPath + "_" + String.valueOf(size.getSize()) +
          "_" + type.getType() + fileExtension;
      resource = cl.getResource(filename);
    }

    if (resource == null) {
      filename = _iconPath;
      // The bare path is tried as a file on disk first, relative to the working directory unless
      // it is absolute. If it is not found there, or its URL is malformed, it is looked up as a
      // class-path resource.
      File file = new File(iconPath);
      if (file.exists()) {
        try {
          resource = file.toURI().toURL();
        } catch (MalformedURLException e) {
          resource = cl.getResource(_iconPath);
        }
      } else {
        resource = cl.getResource(_iconPath);
      }
    }

    if (resource == null) {
      LOGGER.warn(
          "Failed to lookup icon from path '{}', type '{}'",
          iconPath, type.getType());
      resource = IconLoader.getFallBackIconResource(cl);
    }

    try {
      // Hands IconLoader the last name tried together with the resolved URL. If that pair is
      // rejected, the fallback resource replaces it.
      IconLoader.validateLookup(filename, resource);
    } catch (InvalidIconPathException e) {
      LOGGER.warn("Invalid icon path '" + iconPath + "'", e);
      resource = IconLoader.getFallBackIconResource(cl);
    }

    return resource;
  }

  @Override
  public void changeIcon(Icon icon) {
    this.icon = icon;
    derivedIcons.clear();
  }

  @Override
  public void changeIcon(String iconPath) {
    this.iconPath = iconPath;
    derivedIcons.clear();
  }

  @Override
  public String toString() {
    if (iconPath != null)
      return iconPath;
    else
      return "DefaultClcIcon[" + icon + "]";
  }

}
