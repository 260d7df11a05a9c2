/*
 * Looks up Swing icons for workbench objects, files and file extensions, and memoizes every result
 * in one static map keyed by class key, file name or a synthetic "clc_tmp_file.<ext>" name. For an
 * extension, file2Icon first tries the Linux mimetype icon theme. It then creates a temporary file
 * with that extension and asks macOS for its image through reflection, and finally falls back to a
 * lazily created JFileChooser. Platform images are 32x32 and are wrapped in ScaledIcon, or in a
 * plain ImageIcon when serverContext is set. Cached entries are never removed, so the first result
 * for a key is kept for the life of the JVM.
 */
package com.zalvevio.api.base.persistence;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.gui.icon.ClcIconSize;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import org.apache.commons.lang3.StringUtils;

/** Utility methods for Icons not ncessarily related to NavigatorElements. */
public final class IconUtils {

	/**
	 * Theme directory name used to build the icon path under /usr/share/icons in getIconLinux.
	 */
	private static final String DEFAULT_GNOME_THEME = "Adwaita";

	private static final Logger LOGGER = Logger.getLogger("com.zalvevio.api.free.persistence.NavigatorUtils"); //$NON-NLS-1$
	/**
	 * Cache shared by getIcon and both file2Icon overloads; keys from all three sources live in
	 * the same map.
	 */
	private static Map<String, Icon> icons = new HashMap<String, Icon>();
	private static JFileChooser dummyChooser;
	/**
	 * Built on the first Linux lookup; an empty map, which is also used when the file cannot be
	 * read, turns off the Linux path for every later call.
	 */
	private static Map<String, String> mimetypeToIconName;

	static final String EXPANDED_STRING = ".expanded"; //$NON-NLS-1$

	private IconUtils() { /* ... */
	}

	public static Icon getIcon(ClcObject obj) {
		if (obj instanceof FileObject) {
			// File objects are looked up by their file type through the extension path instead of
			// by class key.
			return file2Icon(((FileObject) obj).getFileType());
		} else if (obj != null) { 			// Use ClcObject implementation
			Icon icon = icons.get(obj.getClassKey()); 			// first look in local registry
			if (icon == null) {
				try {
					// If fetchIcon throws NullPointerException, nothing is cached and null is
					// returned, so the next call tries again and logs again.
					icon = IconFetcher.fetchIcon(obj.getClassKey());
					icons.put(obj.getClassKey(), icon);
				} catch (NullPointerException e1) {
					LOGGER.log(Level.WARNING, "Could not find icon for object '" + obj.getClassKey() + "'");
				}
			}
			return icon;
		} else {
			return IconLoader.loadIcon(null);
		}
	}

	public static Icon file2Icon(File file) {
		// The cache key is the bare file name, so two files with the same name in different
		// folders share the first icon found.
		if (icons.containsKey(file.getName()))
			return icons.get(file.getName());

		Icon icon = null;
		if (file.exists()) {
			try {
				icon = getFileChooser().getIcon(file);
			} catch (Exception e) {
				// A blank 16x16 icon is used as the fallback so callers still get an icon with a
				// usable size.
				icon = new Icon() {
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) {
					}

					@Override
					public int getIconWidth() {
						return 16;
					}

					@Override
					public int getIconHeight() {
						return 16;
					}
				};
			}
		} else {
			icon = new Icon() {
				@Override
				public void paintIcon(Component c, Graphics g, int x, int y) {
				}

				@Override
				public int getIconWidth() {
					return 16;
				}

				@Override
				public int getIconHeight() {
					return 16;
				}
			};
		}
		// Blank icons are cached too, so a file that did not exist keeps its blank icon even after
		// it is created.
		icons.put(file.getName(), icon);
		return icon;
	}

	public static Icon file2Icon(String fileExtension) {
		return file2Icon(fileExtension, false);
	}

	public static Icon file2Icon(String fileExtension, boolean serverContext) {
		// For example "pdf" becomes "clc_tmp_file.pdf". The name is both the cache key and the
		// temporary file name, so platform lookups see a real extension.
		String filename = "clc_tmp_file." + fileExtension; //$NON-NLS-1$

		try {
			if (icons.containsKey(filename)) {
				return icons.get(filename);
			}			

			// For linux first try and get the mimetype icon directly as this will always give nicer icons
			Icon icon = getIconLinux(filename, serverContext);
			if (icon != null) {
				icons.put(filename, icon);
				return icon;
			}

			File tmpFile = new File(System.getProperty("java.io.tmpdir") + File.separatorChar + filename); //$NON-NLS-1$
			// This records whether the file was already there, so only a file created by this call
			// is deleted afterwards.
			boolean fileAlreadyExists = tmpFile.exists();
			if (!fileAlreadyExists) {
				Files.createFile(tmpFile.toPath());
			}

			// MacOS support for extension icon lookup
			icon = getIconMac(tmpFile, serverContext);

			// Else use the default file chooser and return whatever icon it can find
			if (icon == null) {
				icon = getFileChooser().getIcon(tmpFile);
			}

			// The icon is cached before the temporary file is deleted; if the delete throws, this
			// call returns null but later calls hit the cache.
			icons.put(filename, icon);

			if (!fileAlreadyExists) {
				Files.delete(tmpFile.toPath());
			}

			return icon;

		} catch (RuntimeException e) {
			// Failures are logged and give null without caching, so the next call runs the whole
			// lookup again.
			LOGGER.log(Level.WARNING, "Could not find icon for object '" + filename + "'");
			return null;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not find icon for object '" + filename + "'");
			return null;
		}

	}

	private static Icon getIconLinux(final String filename, boolean serverContext) {
		if (!Platform.isLinux())
			return null;

		if (mimetypeToIconName == null) {
			// On linux get the icon using the Gnome & xdg mimetype data
			try {
				// e.g. "/usr/share/mime/generic-icons"
				final List<String> mimetypes = Files.readAllLines(Path.of("/usr/share/mime/", "generic-icons")); //$NON-NLS-1$//$NON-NLS-2$
				// Each line has the form "mimetype:iconname"; lines that do not split into exactly
				// two parts are skipped. A duplicate mimetype makes toMap throw, which leaves the
				// map null and ends in file2Icon's RuntimeException handler.
				mimetypeToIconName = mimetypes.stream()
						.map((String s) -> StringUtils.split(s, ':'))
						.filter(parts -> parts.length == 2)
						.collect(Collectors.toMap(parts -> parts[0], parts -> parts[1]));
			} catch (IOException e) {
				mimetypeToIconName = Map.of();
			}
		}

		if (mimetypeToIconName.isEmpty())
			return null;

		try {
			// The path does not need to exist. If the content type is unknown it is null, and no
			// icon name matches it.
			final String contentType = Files.probeContentType(new File(filename).toPath());
			final String iconName = mimetypeToIconName.get(contentType);
			if (iconName != null) {
				// For example, icon name "text-x-generic" resolves to
				// /usr/share/icons/Adwaita/32x32/mimetypes/text-x-generic.png.
				final File iconPath = new File(String.format("/usr/share/icons/%s/32x32/mimetypes/%s.png", DEFAULT_GNOME_THEME, iconName));
				if (iconPath.exists()) {
					// Use default installed icon theme
					try (InputStream iconInputStream = new BufferedInputStream(new FileInputStream(iconPath), 4096)) {
						BufferedImage image = ImageIO.read(new MemoryCacheImageInputStream(iconInputStream));
						// An image that cannot be decoded gives null, so file2Icon goes on to its
						// other lookups.
						if (image == null)
							return null;

						if (serverContext) {
							// We don't use the ScaledIcon approach because when we display these icons in the web server scaling them
							// using AffineTransform does not work well.
							ImageIcon icon = new ImageIcon();
							icon.setImage(image);
							return icon;
						}

						// The 32x32 image is drawn at half scale as a 16x16 icon so it looks sharper
						return new ScaledIcon(image, ClcIconSize.size16, 2);
					}
				}
			}
		} catch (IOException e) {
		}

		// Every miss, and any swallowed read failure, ends here so file2Icon can fall back.
		return null;

	}

	private static Icon getIconMac(final File tmpFile, boolean serverContext) {
		if (!Platform.isMacOSX())
			return null;

		try {
			// CImage is an internal JDK class reached by reflection; if it or its method is
			// missing or not accessible, the caught exceptions lead to null.
			Class<?> cImageClass = Class.forName("sun.lwawt.macosx.CImage"); //$NON-NLS-1$
			Method createImageOfFileMethod = cImageClass.getMethod("createImageOfFile", String.class, int.class, int.class); //$NON-NLS-1$
			// The method is static, so the receiver is null; it returns the system icon of the
			// temporary file at 32x32.
			Object image = createImageOfFileMethod.invoke(null, tmpFile.getAbsolutePath(), 32, 32);
			// A null or non-Image result gives null.
			if (!(image instanceof Image))
				return null;

			Image img = (Image) image;
			if (serverContext) {
				// We don't use the ScaledIcon approach because when we display these icons in the web server scaling them
				// using AffineTransform does not work well.
				ImageIcon icon = new ImageIcon();
				icon.setImage(img);
				return icon;
			}

			// The 32x32 image is drawn at half scale as a 16x16 icon so it looks sharper
			return new ScaledIcon(img, ClcIconSize.size16, 2);
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return null;
	}

	/**
	 * One chooser is created lazily and reused for every fallback lookup.
	 */
	private final static JFileChooser getFileChooser() {
		if (dummyChooser == null) {
			dummyChooser = new JFileChooser();
		}
		return dummyChooser;
	}


	/**
	 * Reports a logical width and height but paints a larger image shrunk by 1/scale. For example,
	 * a 32x32 image with scale 2 fills a 16x16 area.
	 */
	public static final class ScaledIcon implements Icon {

		private final Image image;
		private final int width;
		private final int height;
		private final double scale;

		public ScaledIcon(Image image, ClcIconSize size, double scale) {
			this(image, size.getSize(), size.getSize(), scale);
		}

		public ScaledIcon(Image image, int width, int height, double scale) {
			this.image = image;
			this.width = width;
			this.height = height;
			this.scale = scale;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			if (g instanceof Graphics2D) {
				Graphics2D g2d = (Graphics2D) g;
				// The transform is saved and restored so the scaling does not affect later
				// painting on the shared Graphics.
				AffineTransform transform = g2d.getTransform();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.scale(1 / scale, 1 / scale);
				// Scaling by 1/scale also shrinks the origin, so x and y are multiplied by scale.
				// For example, x=10 with scale 2 is drawn at 20 in scaled space, which is 10 on
				// screen. A Graphics that is not a Graphics2D paints nothing.
				g2d.drawImage(image, (int) (x * scale), (int) (y * scale), c);
				g2d.setTransform(transform);
			}
		}

		@Override
		public int getIconWidth() {
			return width;
		}

		@Override
		public int getIconHeight() {
			return height;
		}

		public double getScale() {
			return scale;
		}

	}
}
