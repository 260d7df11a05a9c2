/*
 * Handles a help viewer's activation by passing the viewer's content to a static openURL(String)
 * method on a BrowserLauncher class. That class is found and called by reflection through the
 * thread's context class loader instead of by a compile-time reference. Any failure while looking
 * up or invoking it is shown to the user in an error dialog instead of propagating.
 */
package com.zalvevio.api.common.help;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.sun.java.help.impl.JHSecondaryViewer;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HelpSecondaryViewer extends JHSecondaryViewer {

  /**
   * Opens the content with our own BrowserLauncher, loaded by reflection.
   */
  public void actionPerformed(ActionEvent aEvent) {
    try {
      // The context class loader may differ from the loader that loaded this class, so the
      // launcher is looked up through it.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Class cls = cl.loadClass("com.zalvevio.api.free.util.BrowserLauncher");
      Class[] argTypes = new Class[1];
      argTypes[0] = forName("java.lang.String");
      Method meth = cls.getDeclaredMethod("openURL", argTypes);
      Object[] args = new Object[1];
      args[0] = this.getContent();
      // A null target works only because openURL is expected to be static; getContent() supplies
      // its single argument.
      meth.invoke(null, args);
    } catch (ClassNotFoundException e) {
      ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
    } catch (IllegalAccessException e) {
      ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
    } catch (IllegalArgumentException e) {
      ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
    } catch (InvocationTargetException e) {
      // This wraps whatever openURL itself threw.
      ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
    } catch (NoSuchMethodException e) {
      ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
    } catch (SecurityException e) {
      ClcMessages.showError(null, "Launch error", "Couldn't launch browser", e, null);
    }
  }

  private static final long serialVersionUID = -207266876104951253L;

  // ----------------------
  //
  //  Private methods
  //
  // -----------------------

  private static Class forName(String aString) {
    // The first call loads the class and stores it in stringClass; later calls return the stored
    // class, whatever name is passed.
    Class cls = stringClass;
    if (cls == null) {
      try {
        cls = Class.forName(aString);
      } catch (ClassNotFoundException e) {
        // Rethrowing as an Error keeps the checked exception out of callers' signatures.
        throw new NoClassDefFoundError(e.getMessage());
      }
      stringClass = cls;
    }
    return cls;
  }

  // -----------------------
  //
  //  Private fields
  //
  // -----------------------

  static Class stringClass; // Cached String class, set by forName
}
