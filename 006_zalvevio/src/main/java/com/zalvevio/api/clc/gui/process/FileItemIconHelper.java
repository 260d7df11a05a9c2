/*
 * Picks a small icon for a file item: folders get a fixed folder icon, and other items are looked
 * up first by content type and then by file-name extension. Content types listed in the S3
 * facade's icon path map come from a table built once when the class loads. Any other content type
 * is parsed into two parts and passed to the icon fetcher.
 */
package com.zalvevio.api.clc.gui.process;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.IconUtils;
import com.zalvevio.api.clc.base.transfer.cloud.s3.SafeFileS3Facade;
import com.zalvevio.api.clc.graphics.framework.HiDPIScalingUtil;
import com.zalvevio.api.free.gui.components.fileselector.FileItem;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.io.FilenameUtils;

public class FileItemIconHelper {

  private static final Map<String, Icon> MIME_TYPE_ICON_MAP = createMimeTypeIconMap();
  private static final Icon FOLDER_ICON = new HiDPIScalingUtil.ClcIcon16HiRes("navigator/folder_closed_flat");

  /**
   * Each icon path in the facade's map becomes one hi-DPI icon stored under the same content-type
   * key; after class load the table is only read.
   */
  private static Map<String, Icon> createMimeTypeIconMap() {
    Map<String, Icon> mimeTypeIconMap = new HashMap<>();
    for (Map.Entry<String, String> cgcAppIcon : SafeFileS3Facade.CGC_APP_MIME_TYPE_ICON_PATH_MAP.entrySet()) {
      Icon mimeTypeIcon = new HiDPIScalingUtil.ClcIcon16HiRes(cgcAppIcon.getValue());
      mimeTypeIconMap.put(cgcAppIcon.getKey(), mimeTypeIcon);
    }
    return mimeTypeIconMap;
  }

  public static Icon getIconFromContentType(String contentTypeStr) {
    try {
      if (MIME_TYPE_ICON_MAP.containsKey(contentTypeStr)) {
        return MIME_TYPE_ICON_MAP.get(contentTypeStr);
      }

      Pair<String, String> clcTypes = SafeFileS3Facade.parseClcMimeType(contentTypeStr);

      return IconFetcher.fetchIcon(clcTypes.left(), clcTypes.right());
    }
    catch (Exception e) {
      return null;
    }
  }

  public static Icon getIconFromFileItem(FileItem fileItem) {
    Icon icon;
    if (fileItem.isDirectory()) {
      icon = FOLDER_ICON;
    } else {
      icon = getIconFromContentType(fileItem.getContentType());
      if (icon == null) {
        // For "data.tar.gz" the extension is "gz", and a name without a dot gives an empty
        // extension.
        String extension = FilenameUtils.getExtension(fileItem.getFileName());
        icon = IconUtils.file2Icon(extension);
      }
    }
    return icon;
  }

}
