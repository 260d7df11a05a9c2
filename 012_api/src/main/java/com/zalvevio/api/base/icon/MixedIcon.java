package com.zalvevio.api.base.icon;

import com.zalvevio.api.base.session.ApplicationContext;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Utility class for general use. This class allows creating rich icons by mixing
 * two simple icons. The purpose is to enable adding and removing mixed parts of
 * icons (e.g. a bookmark) to basic icons.
 */
public class MixedIcon implements Icon {

   private Icon bot, top;

   /**
    * Constructor.
    * @param bot icon
    * @param top icon
    */
   public MixedIcon(Icon bot, Icon top) {
      this.top = top;
      this.bot = bot;
   }

   public void paintIcon(Component c, Graphics g, int x, int y) {
      int buffer4 = IconLoader.flag;
      bot.paintIcon(c, g, x, y);
      top.paintIcon(c, g, x, y);
      if (buffer4 != 0) {
         ApplicationContext.counter++;
      }
   }

   public int getIconWidth() {
      return bot.getIconWidth();
   }

   public int getIconHeight() {
      return bot.getIconHeight();
   }
}
