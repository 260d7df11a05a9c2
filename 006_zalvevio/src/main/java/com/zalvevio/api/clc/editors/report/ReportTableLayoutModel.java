/*
 * Gives report table layouts their own subtype of the default table layout model.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.graphics.components.TableNode;

public class ReportTableLayoutModel extends TableNode.DefaultTableLayoutModel {

}
