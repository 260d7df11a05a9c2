/*
 * Holds an ordered list of PageView pages that grows only by appending. getPage throws
 * IndexOutOfBoundsException outside 0 to getPageCount() - 1.
 */
package com.zalvevio.api.clc.graphics.framework.print;

import java.util.ArrayList;
import java.util.List;

public class PageCollection {
  private List<PageView> pages = new ArrayList<PageView>();

  public int getPageCount() {
    return pages.size();
  }

  public void addPage(PageView page) {
    pages.add(page);
  }

  public PageView getPage(int index) {
    return pages.get(index);
  }
}
