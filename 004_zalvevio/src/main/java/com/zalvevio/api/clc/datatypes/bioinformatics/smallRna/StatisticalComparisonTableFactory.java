/*
 * Provides one shared factory, created when the class initializes by reflectively instantiating an
 * implementation class named by a fixed string. Callers use INSTANCE to start building statistical
 * comparison tables.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.smallRna;

public abstract class StatisticalComparisonTableFactory {
    
    private static final String IMPL_CLASS = "com.zalvevio.datatypes.bioinformatics.expression.StatisticalComparisonTableFactoryImpl";
    
    public static final StatisticalComparisonTableFactory INSTANCE = createInstance();
    
    private static final StatisticalComparisonTableFactory createInstance() {
        try {
            return (StatisticalComparisonTableFactory) Class.forName(IMPL_CLASS).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException reflectiveOperationException) {
            // Any reflection failure is rethrown as an error, so class initialization fails
            // instead of leaving INSTANCE null.
            throw new AssertionError(reflectiveOperationException);
        }
    }
    
    public abstract StatisticalComparisonTableBuilder createStatisticalComparisonTable();
}
