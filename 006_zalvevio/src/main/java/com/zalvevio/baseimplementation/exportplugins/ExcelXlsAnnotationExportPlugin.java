/*
 * Exports the annotations of sequence-accessible objects as an .xls workbook by reusing the
 * ExcelXlsExportPlugin machinery and supplying a feature table for each object. canExport and both
 * isTabular overloads accept only BasicSequenceAccessible types. getTableModel turns each such
 * object into a SequenceAccessibleFeatureTableModel built with the application context.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

public class ExcelXlsAnnotationExportPlugin extends ExcelExportPlugin.ExcelXlsExportPlugin
{

    @Override
    public boolean canExport(Class<?>[] objectTypes)
    {
        // An array that Null.isEmpty reports as empty is rejected. Otherwise every type must be
        // BasicSequenceAccessible, so one unsupported type rejects the whole selection.
        if(Null.isEmpty(objectTypes))
            return false;
        for(Class<?> klass : objectTypes)
        {
            if(!BasicSequenceAccessible.class.isAssignableFrom(klass))
                return false;
        }
        return true;
    }

    @Override
    protected ClcFileFilter createFileFilter()
    {
        return new ClcFileFilter(new String[]{"xls"}, "Annotation Excel 97-2007 (.xls)");
    }

    @Override
    public String getClassKey()
    {
        return "annotation_excel_1997_2007";
    }

    @Override
    public String getName()
    {
        return "Annotation Excel 97-2007";
    }

    @Override
    public String getDescription()
    {
        return "Export annotations on sequences in Excel format";
    }

    @Override
    protected boolean isTabular(Class<?> klass)
    {
        return BasicSequenceAccessible.class.isAssignableFrom(klass);
    }

    @Override
    protected boolean isTabular(ClcObject obj)
    {
        return obj instanceof BasicSequenceAccessible;
    }

    @Override
    public ChannelDescription<BasicSequenceAccessible> canExport()
    {
        return new ChannelDescription<BasicSequenceAccessible>("Basic Sequences", "Basic Sequences", BasicSequenceAccessible.class, "input-elements");
    }

    @Override
    public ClcTableModel getTableModel(ClcObject obj)
    {
        // The cast requires obj to be BasicSequenceAccessible, the same test isTabular applies;
        // any other object throws ClassCastException here.
        return new SequenceAccessibleFeatureTableModel(getApplicationContext(),
                (BasicSequenceAccessible) obj);
    }
}
