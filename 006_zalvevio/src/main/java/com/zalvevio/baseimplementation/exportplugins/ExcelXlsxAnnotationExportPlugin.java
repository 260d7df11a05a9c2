/*
 * Exports the annotations of sequence-accessible objects as an .xlsx workbook on top of
 * ExcelXlsxExportPlugin, building one feature table per object. canExport and both isTabular
 * overloads accept only BasicSequenceAccessible types. getTableModel wraps each such object in a
 * SequenceAccessibleFeatureTableModel with the application context. getClassKey is final, so
 * subclasses cannot change the key.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.tabular.feature.SequenceAccessibleFeatureTableModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

public class ExcelXlsxAnnotationExportPlugin extends ExcelExportPlugin.ExcelXlsxExportPlugin
{
    public ExcelXlsxAnnotationExportPlugin()
    {
    }

    @Override
    public boolean canExport(Class<?>[] objectTypes)
    {
        // An array that Null.isEmpty reports as empty is rejected, and a single type that is not
        // BasicSequenceAccessible rejects the whole selection.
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
        return new ClcFileFilter(new String[]{"xlsx"}, "Annotation Excel 2010 (.xlsx)");
    }

    @Override
    public final String getClassKey()
    {
        return "annotation_excel_exporter_2010";
    }

    @Override
    public String getName()
    {
        return "Annotation Excel 2010";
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
        // Only objects passing the isTabular instance test can be cast here; anything else throws
        // ClassCastException.
        return new SequenceAccessibleFeatureTableModel(getApplicationContext(),
                (BasicSequenceAccessible) obj);
    }
}
