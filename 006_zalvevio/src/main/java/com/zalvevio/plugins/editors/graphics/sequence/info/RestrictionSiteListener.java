package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;

import java.awt.event.MouseEvent;

/** Listener than can respond to events from {@link RestrictionSiteNode}s. */
public interface RestrictionSiteListener {

  /** Occurs when the mouse moves over a restriction site
   * @param source may be the node, but may be something else depending on the calling code
   * @param site the site being hit
   * @param e mouse event */
  void siteEntered(Object source, RestrictionSite site, MouseEvent e);

  /** Occurs when the mouse moves from over a restriction site to somewhere else.
   * @param source may be the node, but may be something else depending on the calling code */
  void siteExited(Object source);

  /** Occurs when a popup-trigger is encountered.
   * @param site the site being hit, or null for non-sites
   * @param e mouse event */
  void sitePopup(RestrictionSite site, MouseEvent e);

}
