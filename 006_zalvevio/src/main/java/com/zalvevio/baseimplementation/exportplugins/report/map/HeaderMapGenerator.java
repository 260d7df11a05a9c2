/*
 * Builds the JSON 'header' part: the exporter version, fixed at 1.0, and a front_page array
 * holding the content of each front-page string element in report order. The array is empty when
 * the report has none. All other elements are skipped here, and the data part in turn skips
 * front-page strings.
 */
package com.zalvevio.baseimplementation.exportplugins.report.map;

import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HeaderMapGenerator
{
    public Map<String, Object> createHeader( Report report )
    {
        UniqueKeyMap result = new UniqueKeyMap();
        result.put( ExportJsonUtils.EXPORTER_VERSION, Double.valueOf( 1.0 ) );
        List<Serializable> frontPage = new ArrayList<>();
        Iterator<ReportElement> iterator = report.getReportElements().iterator();
        while (iterator.hasNext()){
            ReportElement next = iterator.next();
            if (!(next instanceof ReportFrontPageStringElement)) {
                continue; 
            }
            frontPage.add( ((ReportFrontPageStringElement) next).getContent() );
        }
        result.put( ExportJsonUtils.FRONT_PAGE, frontPage.toArray() );
        return result.getMap();
    }
}
