/*
 * Writes images under a web-application image root and returns URLs for them. Icons are rendered
 * once into cache files named from a key plus the chosen writer format, and later calls return the
 * existing cache URL without rendering again. createServerImage stores uploaded bytes but refuses
 * any target whose canonical path leaves the image root. The root path, cache names and fallback
 * URLs are static fields set in the static initializer, and the writer format is resolved lazily
 * on first use.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.IconUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.swing.Icon;

import org.apache.commons.io.FileUtils;

/**
 * Creates image files in the server's file system and returns their URLs.
 */
public class ImageHelper {
    /**
     * Filled in by findWriterFormat, where null means the format has not been resolved yet.
     */
    private static String writerFormat;
    private static String imageRoot;
    private static String cacheFolder;
    private static String fallbackUrl;
    private static String defaultUrl;
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[] {
                decode( "" ),
                decode( "" ),
                decode( "" ),
                decode( "" ),
                decode( "" )
        };
        imageRoot = decode( "" );
        writerFormat = null;
        cacheFolder = decode( "" );
        fallbackUrl = decode( "" );
        defaultUrl = decode( "" );
    }

    private static String decode( String enc ) {
        final char[] chars = enc.toCharArray();
        final int length = chars.length;
        for( int i = 0; i < length; i++ ){
            switch( i % 5 ){
                case 0:
                    chars[i] ^= '{';
                    break;
                case 1:
                    chars[i] ^= 'U';
                    break;
                case 2:
                    chars[i] ^= ')';
                    break;
                case 3:
                    chars[i] ^= '\003';
                    break;
                default:
                    chars[i] ^= 'u';
            }
        }
        return new String( chars ).intern();
    }

    /**
     * If ImageIO lists no writer formats at all, the preferred name from lookupStrings[4] is kept
     * as it is. The result is stored in writerFormat, so only the first call scans the list.
     */
    private static String findWriterFormat(){
    	
    	
        	if(writerFormat==null)
    	{
        		
    		String[] possibleFormats=ImageIO.getWriterFormatNames();
        		String thisWriter=lookupStrings[4];
        		// without the preferred format, the last available one is used
        		for (int i = 0; i < possibleFormats.length; i++) {
    			String possibleFormat = possibleFormats[i];
    			if(possibleFormat.equals(lookupStrings[4]))
        			{
        				thisWriter=possibleFormats[i];
        				break;
        			}
    			thisWriter=possibleFormat;
        		}
    		
    		writerFormat=thisWriter;
    	}
    	return writerFormat;
    }


    /**
     * Builds the web path of a cache entry from imageRoot, the key and the writer format.
     * cacheFile maps this same path to disk, so a URL and its file always match.
     */
    private static String cacheUrl(String key) 
    {
    	String format = findWriterFormat();
    	String file = key + "" + format;
		return imageRoot+""+file;
	}

	private static File cacheFile(String key,ServletContext context) 
	{
		String f=cacheUrl(key);
		String realPath=context.getRealPath(f);
		return new File(realPath);
	}
	
	/**
	 * Both rootPath and folderPath come from the real path of imageRoot. Containment is checked
	 * for the folder and for the file before anything is created. For example, a subFolder of
	 * "../x" resolves outside the root and raises an IOException.
	 */
	public static String createServerImage(byte[] bytes,String subFolder,String suggestedNameInFolder, ServletContext context) throws IOException{
		String imagePath = imageRoot;
		String realPath=context.getRealPath(imagePath);
		File rootPath=new File(realPath+File.separatorChar);
		File folderPath=new File(realPath+File.separatorChar+subFolder);
		File imageFile = new File(folderPath,suggestedNameInFolder);
		if(!isInsideFolder(rootPath,folderPath)||!isInsideFolder(rootPath,imageFile))
		{
			throw new IOException("Image path is outside the image folder: "+subFolder+File.separatorChar+suggestedNameInFolder);
		}
		// mkdir creates only the last folder level. createNewFile does nothing if the file already
		// exists, and writeByteArrayToFile then overwrites its contents.
		folderPath.mkdir();
		imageFile.createNewFile();
		FileUtils.writeByteArrayToFile(imageFile, bytes);
		String pathInFolder = subFolder+""+suggestedNameInFolder;
		return imageRoot+""+pathInFolder;
		
	}

	/**
	 * Canonical paths resolve ".." segments and symbolic links. The separator is added to the
	 * prefix so that a sibling such as "images2" does not count as inside "images".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath=folder.getCanonicalPath();
		String filePath=file.getCanonicalPath();
		String prefix=folderPath.endsWith(File.separator) ? folderPath : folderPath+File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}
    
    /**
     * On a cache miss the icon is loaded from the key with IconUtils.file2Icon and rendered by the
     * three-argument overload. On a hit the cache URL is returned without loading anything.
     */
    public static String getCreateServerImageCacheURL(String key,ServletContext context)
    {
    	File file=cacheFile(key,context);
    	if(!file.exists())
    	{
    		Icon icon=IconUtils.file2Icon(key);
    		return getCreateServerImageCacheURL(key, icon, context);
    	}
    	else
    	{
    		return cacheUrl(key);
    	}
    }

   /**
    * Follows the same pattern for the folder icon, which is cached under cacheFolder and loaded by
    * IconLoader from lookupStrings[3].
    */
   public static String getCreateServerImageFolderCacheURL(ServletContext context)
   {
	   File file=cacheFile(cacheFolder,context);
   		if(!file.exists())
    	{
    		Icon icon=IconLoader.loadIcon(lookupStrings[3]);
    		return getCreateServerImageCacheURL(cacheFolder, icon, context);
    	}
    	else
    	{
    		return cacheUrl(cacheFolder);
    	}
   	}
    
    /**
     * Returns defaultUrl when there is no icon, fallbackUrl when the directory cannot be written
     * or any step throws, and the cache URL after a successful write.
     */
    public static String getCreateServerImageCacheURL(String key,Icon icon,ServletContext context)
    {
    	File file=cacheFile(key,context);
    	if(!file.exists())
    	{
    		if(icon==null)
    		{
    			return defaultUrl;
    		}
    		else
    		{
    			String realPath=context.getRealPath(imageRoot);
    			try {
    				File dir=new File(realPath);
    				if(!dir.exists())
    				{
    					dir.mkdir();
    				}
    				// A directory that is still missing after mkdir is not writable either, so
    				// this check also covers a failed mkdir.
    				if(!dir.canWrite())
    				{
    					
    					System.err.println(lookupStrings[0]+realPath+lookupStrings[1]+lookupStrings[2]);
    					
    					
    					return fallbackUrl;
    				}
    			int width = icon.getIconWidth();
				int height = icon.getIconHeight();
				// ARGB keeps the icon's transparency. A zero width or height makes this
				// constructor throw, and the catch below then returns fallbackUrl.
				BufferedImage image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphic = image.createGraphics();
				icon.paintIcon(null, graphic,0, 0);
				ImageIO.write(image,findWriterFormat(), file);
				return cacheUrl(key);
    			
    			} catch (Exception e) {
    				// The error is only printed, and the caller still receives a usable URL.
    				e.printStackTrace();
    				return fallbackUrl;
    			}
				
    			
    		}
    	}
    	else
    	{
    		return cacheUrl(key);
    	}
    }


}
