/*
 * Static facade that creates tags holding database identifiers or expression values. It delegates
 * to two creator implementations loaded by class name while TagTools initializes, so every create
 * method depends on both loads having succeeded. Each kind of tag can start from either a name or
 * a prototype Tag.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Iterator;

public final class TagTools
{
	
	private static final String DATABASE_IDENTIFIER_TAG_PROPERTY = "com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools";
	private static final String EXPRESSION_DATA_TAG_PROPERTY = "com.zalvevio.datatypes.bioinformatics.experiment.ExpressionDataTagCreatorImpl";
	
	/**
	 * Static fields initialize in declaration order, and both class-name constants are declared
	 * above, so they are already set when getInstance runs here.
	 */
	private static final DatabaseIdentifierTagCreator DATABASE_IDENTIFIER_TAG_CREATOR = (DatabaseIdentifierTagCreator) getInstance(DATABASE_IDENTIFIER_TAG_PROPERTY);
	private static final ExpressionDataTagCreator EXPRESSION_DATA_TAG_CREATOR = (ExpressionDataTagCreator) getInstance(EXPRESSION_DATA_TAG_PROPERTY);
	
	private static Object getInstance(String ck)
	{
		try
		{
			// Unlike StatisticalComparisonTrackItemFactory, a failure is not logged and tolerated.
			// The AssertionError fails the initialization of TagTools, and later uses of the class
			// throw NoClassDefFoundError.
			return Class.forName(ck).getDeclaredConstructor().newInstance();
		}
		catch(ReflectiveOperationException | SecurityException | IllegalArgumentException e)
		{
			throw new AssertionError("", e);
		}
	}
		
  /**
   * Implemented by the class loaded into DATABASE_IDENTIFIER_TAG_CREATOR; both overloads consume
   * an iterator of key-value annotations.
   */
  public static interface DatabaseIdentifierTagCreator
	{
    public abstract Tag createTag(String name, Iterator<ClcKeyValue> annotations);
	  
	  public abstract Tag createTag(Tag prototype, Iterator<ClcKeyValue> annotations);
	}
  
  /**
   * Implemented by the class loaded into EXPRESSION_DATA_TAG_CREATOR; both overloads take the
   * expression value with total and unique counts.
   */
  public static interface ExpressionDataTagCreator
	{
		public abstract Tag createTagWithExpressionValue(String name, double expressionValue, double totalCounts, double uniqueCount);
	  
	  public abstract Tag createTagWithExpressionValue(Tag prototype, double expressionValue, double totalCounts, double uniqueCount);
	}

  public static Tag createTagWithDatabaseIdentifiers(String name, Iterator<ClcKeyValue> annotations)
  {
    return DATABASE_IDENTIFIER_TAG_CREATOR.createTag(name, annotations);
  }
  
  public static Tag createTagWithDatabaseIdentifiers(Tag prototype, Iterator<ClcKeyValue> annotations)
  {
    return DATABASE_IDENTIFIER_TAG_CREATOR.createTag(prototype, annotations);
  }
  
  public static Tag createTagWithExpressionValue(String name, double expressionValue, double totalCounts, double uniqueCount)
  {	
    return EXPRESSION_DATA_TAG_CREATOR.createTagWithExpressionValue(name, expressionValue, totalCounts, uniqueCount);
  }
  
  public static Tag createTagWithExpressionValue(Tag prototype, double expressionValue, double totalCounts, double uniqueCount)
  {
    return EXPRESSION_DATA_TAG_CREATOR.createTagWithExpressionValue(prototype, expressionValue, totalCounts, uniqueCount);
  }

}
