package com.zalvevio.api.clc.print.fo;

/**
 * Interface for table cells that return an SVG for printing.
 * 
 */
public interface TableCellSvgPrintable {

}
