/*
 * Produces image URLs relative to the web application, mostly by rendering Swing icons into cached
 * files under the icons-generated folder. Cache file names are the image name plus the writer
 * format chosen once by findWriterFormat, so getCacheFile and getCacheUrlPath agree on a path.
 * Lookups return the cached URL when the file exists; otherwise they first render the icon and
 * write it to disk. createServerImage instead stores uploaded bytes under a per-user subfolder.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.IconUtils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.swing.Icon;

import org.apache.commons.io.FileUtils;

public class ImageHelper {
    
    /**
     * The writer format is chosen on first use and reused for every later call.
     */
    private static String imageFormat = null;
    
    
    public static String getCreateServerImageFolderCacheURL(ServletContext context) {
        // The folder icon is loaded only when its cache file is absent.
        File folderIconFile = getCacheFile("foldericon", context);

        if (!folderIconFile.exists()) {
            Icon folderIcon = IconLoader.loadIcon("navigator/folder_closed_flat_16_n_p.png");
            return getCreateServerImageCacheURL("foldericon", folderIcon, context);
        }
        else {
            return getCacheUrlPath("foldericon");

        }
    }

    public static String createServerImage(byte[] imageBytes, String username, String imageName, ServletContext context) throws IOException {

        String realPath = context.getRealPath("icons-generated");

        File theDir = new File(realPath + File.separatorChar + username);
        File imageFile = new File(theDir, imageName);

        // Canonical paths resolve ".." and links, so a name such as "../x.png" is refused before
        // any folder or file is created.
        if (!isInside(new File(String.valueOf(realPath)), imageFile)) {
            throw new IOException("Image path is outside the icons-generated folder: " + username + "/" + imageName);
        }

        theDir.mkdirs();

        imageFile.createNewFile();

        FileUtils.writeByteArrayToFile(imageFile, imageBytes);

        // The returned path is relative to the web root, for example
        // "icons-generated/user1/a.png".
        return "icons-generated/" + username + "/" + imageName;

    }

    public static String getCreateServerImageCacheURL(String imagename, ServletContext context) {
        File cacheFile = getCacheFile(imagename, context);

        if (!cacheFile.exists()) {
            // Look up the icon for this file name's type
            Icon icon = IconUtils.file2Icon(imagename);

            return getCreateServerImageCacheURL(imagename, icon, context);
        }
        else {
            return getCacheUrlPath(imagename);
        }
    }

    public static String getCreateServerImageCacheURL(String imagename, Icon icon, ServletContext context) {
        File cacheFile = getCacheFile(imagename, context);        
        if (cacheFile.exists()) {
            return getCacheUrlPath(imagename);
        }
        // Without an icon, a generic placeholder path is returned and nothing is cached.
        if (icon == null)
        {
            return "holder/generic.png";                    
        }
        String realPath = context.getRealPath("icons-generated");
        try {
            File dir = new File(realPath);
            if (!dir.exists()) {
                dir.mkdir();                    
            }        
            // An unwritable folder returns a warning icon path instead of throwing.
            if (!dir.canWrite()) {
                System.err.println("ERROR: Server OS user has no write access to the folder '" + realPath
                        + "'. Please make sure that the server is being executed OS user consistently.");
                return "icons/messages/alert_or_warning_1_16_h_p.png";
            }
            // ARGB keeps the icon's transparency, and the image takes the icon's own width and
            // height.
            BufferedImage cacheImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);            
            Graphics graphics = cacheImage.createGraphics();
            icon.paintIcon(null, graphics, 0, 0);     
            ImageIO.write(cacheImage, findWriterFormat(), cacheFile);
            return getCacheUrlPath(imagename);            
        }
        catch (Exception e) {
            e.printStackTrace();
            return "icons/messages/alert_or_warning_1_16_h_p.png";
        }
    }

   

    private static boolean isInside(File baseDir, File file) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // A separator is appended so that a sibling folder such as "icons-generated2" does not
        // pass a plain prefix test.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static File getCacheFile(String imagename, ServletContext context) {
        String cacheFilename = context.getRealPath(getCacheUrlPath(imagename));
        File cacheFile = new File(cacheFilename);
        return cacheFile;
    }

    private static String getCacheUrlPath(String imageName) {
        String format = findWriterFormat();
        // For example, "foldericon" with png gives "icons-generated/foldericon.png".
        String cacheFilename = imageName + "." + format;
        String urlPath = "icons-generated/" + cacheFilename;
        return urlPath;
    }

    private static String findWriterFormat() {
        // Uses "png" if a writer supports it, otherwise the last available writer format
        if (imageFormat == null) {
            String[] availableImageFormats = ImageIO.getWriterFormatNames();
            // With no writers at all, the default "png" is kept.
            String format = "png";
            for (int nameCounter = 0; nameCounter < availableImageFormats.length; nameCounter++) {
                format = availableImageFormats[nameCounter];                
                if (format.equals("png")) {
                    break;
                }
            }
            imageFormat = format;
        }
        return imageFormat;
    }

}
