package com.zalvevio.api.free.gui.icon;

import javax.swing.Icon;

/**
 * <p>
 * Interface for {@link ChangeableIcon}'s. It permits to change the state
 * of the {@link Icon} dynamically after having initialized.
 * </p>
 */
public interface ChangeableIcon {

   /**
   * Changes the Icon with respect to the given path
   * 
   * @param fileName of the Icon to be changed.
   */
  void changeIcon(String fileName);
  
  
  /**
   * Changes the Icon with respect to the icon specified.
   * 
   * @param newIcon the new icon for this object
   */
  void changeIcon(Icon newIcon);

}
