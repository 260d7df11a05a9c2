package com.zalvevio.gene.editors.primer.info;

/**
 * Adds an enabled flag to a binary lazy data provider.
 */
public interface DisableAbleBinaryLazyDataProvider extends BinaryLazyDataProvider {
  /**
   * 
   * @return whether this lazy data provider is enabled
   */
  public boolean isEnabled();
}
