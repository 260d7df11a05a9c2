/*
 * Splits a vertical span of a drawing into page-sized ranges that avoid cutting through nodes.
 * Both getVerticalPositionRanges overloads walk the nodes in the given order and build a list of
 * PageLimits segments between start and end: each node's extent, plus white space before the first
 * kept node and after the last. getRanges then merges neighbouring segments into ranges no taller
 * than maxHeight and flattens them with pageLimitsFromList.
 */
package com.zalvevio.api.clc.framework.print;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing.NodeContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintTools {
	
	/**
	 * Greedily merges consecutive segments. A segment joins the current range while its max minus
	 * the range's min stays within maxRange; otherwise the range is closed and the segment starts
	 * a new one. For segments [0,10], [10,30], [30,60] and maxRange 40, the result is [0,30] and
	 * [30,60]. A single segment taller than maxRange still forms its own range. Widening writes
	 * into the input PageLimits objects themselves.
	 */
	private static double[] getRanges(List<PageLimits> limits, double maxRange) {
		List<PageLimits> rangeList = new ArrayList<PageLimits>();
		PageLimits lastLimits = null;
		Iterator<PageLimits> i = limits.iterator();
		while(i.hasNext()) {
			PageLimits block = i.next();
			if(lastLimits==null) lastLimits = block;
			else {
				if((block.max-lastLimits.min)<=maxRange)
					lastLimits.max = block.max;
				else {
					rangeList.add(lastLimits);
					lastLimits = block;
				}
			}
		}
		// The loop never adds the last open range itself, so it is added here.
		if(lastLimits!=null) rangeList.add(lastLimits);
		return pageLimitsFromList(rangeList);
	}
	
	public static class PageLimits {
		
		public double min, max;
		
		public PageLimits(double min, double max) {
			this.min = min; this.max = max;
		}
		
		@Override
		public String toString() {
			return "PageLimits["+min+".."+max+"]";
		}
		
	}
	
	/**
	 * Each range's min goes at an even index and its max right after it, so the array is twice the
	 * list's size.
	 */
	public static double[] pageLimitsFromList(List<PageLimits> list) {
		double[] result = new double[list.size()*2];
		for(int i=0; i<list.size(); i++) {
			PageLimits pl = list.get(i);
			result[i*2] = pl.min;
			result[i*2+1] = pl.max;
		}
		return result;
	}
	         
	/**
	 * Any node other than SequentialChildNode or RootDrawingNode raises IllegalArgumentException.
	 * Until start is reached, nodes whose maxY is not greater than start are skipped. The first
	 * node reaching past start opens the list, with a white-space segment from start if the node
	 * begins after it. Later nodes are added whole until end falls before or inside one.
	 */
	public static double[] getVerticalPositionRanges(AbstractDrawingNode[] nodes, double start, double end, double maxHeight) {
		List<PageLimits> limitList = new ArrayList<PageLimits>();
		boolean startDone = false;
		double lastMaxY = start;
		for(int i=0; i<nodes.length; i++) {
			double minY = 0, maxY = 0;
			if((nodes[i] instanceof SequentialChildNode)) {
				SequentialChildNode node = (SequentialChildNode)nodes[i];  
				minY = node.getMinY() + node.getGlobalFullOffsetY();
				maxY = node.getMaxY() + node.getGlobalFullOffsetY();	
			}
			else if((nodes[i] instanceof RootDrawingNode)) {
				RootDrawingNode node = (RootDrawingNode)nodes[i];  
				minY = node.getMinY();
				maxY = node.getMaxY();
			}
			else
				throw new IllegalArgumentException("Only implemented SequentialChildNode and RootDrawingNode."); 
			
			if(!startDone) {
				if(start<minY) { 
					limitList.add(new PageLimits(start,minY));
					limitList.add(new PageLimits(minY,maxY));
					startDone = true;
				}
				else if(start<maxY){
					limitList.add(new PageLimits(start,maxY));
					startDone = true;
				}
					
			}
			else {
			    // When end falls in the gap before this node, the last segment runs from the
			    // previous node's maxY to end.
			    if(end<minY) {
			    	// ended up in white space 
					limitList.add(new PageLimits(lastMaxY,end));
					break;
				}
			    else if(end<maxY) {
				   limitList.add(new PageLimits(minY,end));
				   break;
			    }
				limitList.add(new PageLimits(minY,maxY));
			}
			lastMaxY = maxY;
		}
		if(lastMaxY<end) limitList.add(new PageLimits(lastMaxY,end));
		return getRanges(limitList,maxHeight);
	}
	
	/**
	 * Builds segments the same way as the array overload. Every node from the container is cast to
	 * SequentialChildNode, so any other type fails with ClassCastException.
	 */
	public static double[] getVerticalPositionRanges(NodeContainer nodeContainer, double start, double end, double maxHeight) {
		List<PageLimits> limitList = new ArrayList<PageLimits>();
		boolean startDone = false;
		double lastMaxY = start;
		double[] offsetHolder = new double[1];
		int n = nodeContainer.getNodeCount();
		for(int i=0; i<n; i++) {
			double minY = 0, maxY = 0;
			SequentialChildNode node = (SequentialChildNode)nodeContainer.getNode(i,offsetHolder);  
			minY = node.getMinY() + node.getGlobalFullOffsetY();
			maxY = node.getMaxY() + node.getGlobalFullOffsetY();	
			
			if(!startDone) {
				if(start<minY) { 
					limitList.add(new PageLimits(start,minY));
					limitList.add(new PageLimits(minY,maxY));
					startDone = true;
				}
				else if(start<maxY){
					limitList.add(new PageLimits(start,maxY));
					startDone = true;
				}
					
			}
			else {
			    if(end<minY) {
			    	// ended up in white space 
					limitList.add(new PageLimits(lastMaxY,end));
					break;
				}
			    else if(end<maxY) {
				   limitList.add(new PageLimits(minY,end));
				   break;
			    }
				limitList.add(new PageLimits(minY,maxY));
			}
			lastMaxY = maxY;
		}
		if(lastMaxY<end) limitList.add(new PageLimits(lastMaxY,end));
		return getRanges(limitList,maxHeight);
	}

}
