/*
 * Orders installable descriptors by ascending load order, so a sort puts lower numbers first and
 * equal load orders compare as zero.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.framework.installables.InstallableDescriptor;

import java.util.Comparator;

final class LoadOrderComparator implements Comparator<InstallableDescriptor> {
	  /**
	   * Lowest number is loaded first
	   */
	  @Override
	  public int compare(InstallableDescriptor o1, InstallableDescriptor o2) {
	      return o1.getLoadOrder() - o2.getLoadOrder();
	  }
}
