/*
 * Contract for a cloning reaction. It exposes descriptive text, a score and a length, primary and
 * secondary site sets, left and right names, and site lists grouped by an integer index with
 * matching counts. AbstractCloningReaction implements the name, description, pattern and
 * site-group members, and leaves the rest to subclasses.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

import java.util.List;
import java.util.Set;

public abstract interface CloningReaction
{
  public abstract String getName();

  public abstract String getDescription();

  public abstract String getPattern();

  public abstract float getScore();

  public abstract int getLength();

  public abstract Set<RecombinationSite> getPrimarySites();

  public abstract Set<RecombinationSite> getSecondarySites();

  public abstract String getLeftName();

  public abstract String getRightName();

  /**
   * The int picks an index within a group. Each returned set holds whole lists of sites, one list
   * per label.
   */
  public abstract Set<List<RecombinationSite>> getFirstSites(int paramInt);

  public abstract Set<List<RecombinationSite>> getSecondSites(int paramInt);

  public abstract Set<List<RecombinationSite>> getThirdSites(int paramInt);

  public abstract Set<List<RecombinationSite>> getAllSites();

  public abstract int getFirstCount(int paramInt);

  public abstract int getSecondCount(int paramInt);
}
