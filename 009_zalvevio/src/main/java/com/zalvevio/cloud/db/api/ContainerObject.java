/*
 * Cloud folder for a persistence container that differs from its parent type only in its icons.
 * The closed icon and the open icon are each loaded through IconLoader from one of two string
 * constants, both built once in the static block.
 */
package com.zalvevio.cloud.db.api;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;

import javax.swing.Icon;

public class ContainerObject extends CloudFolderObject {

    public ContainerObject(PersistenceContainer container, String path, String name) {
        super(container, path, name);
    }

    @Override
    public Icon getIcon() {
        // IconLoader is called on each request; this class keeps no icon object of its own.
        return IconLoader.loadIcon(strings[0]);  
    }
    
    public Icon getOpenIcon() {
        return IconLoader.loadIcon(strings[1]);
    }
    
  /**
   * Index 0 names the closed icon and index 1 the open icon; the order must match getIcon and
   * getOpenIcon.
   */
  private static final String[] strings;
  
  static {
      strings = new String[] { decode(""), decode("") };
  }

  /**
   * Decodes an encoded string constant.
   */
  private static String decode(String s) {
      char[] chars = s.toCharArray();
      int i = 0;
      do {
          int key;
          switch (i % 5) {
              case 0:
                  key = 46;
                  break;
              case 1:
                  key = 81;
                  break;
              case 2:
                  key = 111;
                  break;
              case 3:
                  key = 65;
                  break;
              default:
                  key = 106;
                  break;
          }
          chars[i] = (char) (chars[i] ^ key);
          i++;
      } while (i < chars.length);
      return new String(chars).intern();
  }
  
}
