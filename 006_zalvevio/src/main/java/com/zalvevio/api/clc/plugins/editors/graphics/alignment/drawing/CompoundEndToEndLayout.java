/*
 * Lays out large numbers of nodes in two levels: nodes are grouped into tabs of nodesPerTab, each
 * tab is its own layout, and tabLayout holds one entry per tab sized to that tab's total. Until a
 * size differs from the default, no layouts exist and positions are computed arithmetically. Each
 * query first finds the tab, then passes the index or location relative to that tab on to the
 * tab's layout and adds the tab's start back.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

import com.zalvevio.api.base.math.misc.ModulusTools;

class CompoundEndToEndLayout extends AbstractEndToEndLayout {

    private final int nodeCount;
    private final double defaultSize;
    private final int nodesPerTab;
    
    private EndToEndLayout tabLayout;
    private EndToEndLayout[] tabs;
    
    CompoundEndToEndLayout(int nodeCount, double defaultSize, int maxFanOut, int maxChildSize) {
        this.nodeCount = nodeCount;
        this.defaultSize = defaultSize;
        // Tabs hold at least maxChildSize nodes, and more when needed to keep the tab count near
        // maxFanOut: 5,000,000 nodes with fan-out 1000 give 5000 per tab, while 2000 nodes give
        // 1000.
        this.nodesPerTab = Math.max(maxChildSize, nodeCount / maxFanOut);
    }

    @Override
    public int getNodeCount() {
        return nodeCount;
    }

    @Override
    public double getTotalSize() {
        if (tabLayout == null) {
            return nodeCount * defaultSize;
        }
        return tabLayout.getTotalSize();
    }

    @Override
    public int getIndexAt(double location) {
        if (location < 0) {
            return -1;
        }
        if (getTotalSize() <= location) {
            return nodeCount;
        }
        if (tabLayout == null) {
            return (int) (location / defaultSize);
        }
        int tabIndex = tabLayout.getIndexAt(location);
        if (tabIndex < 0) {
            return -1;
        }
        // A tab index past the last tab means the location lies beyond every node.
        if (tabs.length <= tabIndex) {
            return nodeCount;
        }
        double tabOffset = tabLayout.getLocationAt(tabIndex);
        // The location inside the tab is found by subtracting the tab's start, and the tab's local
        // index is then offset by the number of nodes in earlier tabs.
        return tabIndex * nodesPerTab + tabs[tabIndex].getIndexAt(location - tabOffset);
    }

    @Override
    public double getLocationAt(int index) {
        if (tabLayout == null) {
            return index * defaultSize;
        }
        int tabIndex = index / nodesPerTab;
        EndToEndLayout tab = tabs[tabIndex];
        return tabLayout.getLocationAt(tabIndex) + tab.getLocationAt(index - tabIndex * nodesPerTab);
    }

    @Override
    public boolean resetSizeAt(int index, double newSize) {
        if (tabLayout == null) {
            if (newSize == defaultSize) {
                return false;
            }
            int tabCount = ModulusTools.bucketCount(nodeCount, nodesPerTab);
            tabLayout = EndToEndLayoutFactory.create(tabCount, defaultSize * nodesPerTab);
            // All tabs but the last are full; the last holds the remainder, so with 2500 nodes in
            // three tabs of 1000 it holds 500 and its tabLayout entry is shrunk to 500 ×
            // defaultSize.
            tabs = new EndToEndLayout[tabCount]; 
            for (int i = 0; i < tabs.length - 1; i++) {
                tabs[i] = EndToEndLayoutFactory.create(nodesPerTab, defaultSize);
            }
            if (0 < tabCount) {
                int lastTabSize = nodeCount - nodesPerTab * (tabCount - 1);
                tabs[tabs.length - 1] = EndToEndLayoutFactory.create(lastTabSize, defaultSize);
                if (lastTabSize < nodesPerTab) {
                    tabLayout.resetSizeAt(tabCount - 1, lastTabSize * defaultSize);
                }
            }
        }
        int tabIndex = index / nodesPerTab;
        EndToEndLayout tab = tabs[tabIndex];
        boolean changed = tab.resetSizeAt(index - tabIndex * nodesPerTab, newSize);
        // Pushing the tab's new total into tabLayout keeps the start of every later tab correct.
        if (changed) {
            tabLayout.resetSizeAt(tabIndex, tab.getTotalSize());
        }
        return changed;
    }

}
