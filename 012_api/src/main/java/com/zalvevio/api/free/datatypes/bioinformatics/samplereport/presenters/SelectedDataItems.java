package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;

import java.util.List;

/**
 * Provides access to sets of SampleReportDataItem's, organized in a hierarchical way.
 *
 */
public interface SelectedDataItems {

	/**
	 * If is the data item set is empty.
	 *
	 * @return If is the data item set is empty.
	 */
	boolean isEmpty();

	/**
	 * Get group definitions.
	 *
	 * @return the group definitions
	 */
	List<GroupDefinition> getGroupDefinitions();

	/**
	 * Get a data item.
	 *
	 * @param itemType Item type
	 * @return Data item
	 * @throws NoItemsFoundException
	 * @throws TooManyItemsFoundException
	 */
	SampleReportDataItem getDataItem(SampleReportItemType itemType) throws NoItemsFoundException, TooManyItemsFoundException;

	/**
	 * Get a list of data items.
	 *
	 * @param itemType Item type
	 * @return Data items
	 * @throws NoItemsFoundException
	 */
	List<SampleReportDataItem> getDataItems(SampleReportItemType itemType) throws NoItemsFoundException;

	/**
	 * Find the specific SampleReportDataItem from a given data type
	 *
	 * @param dataType Data type.
	 * @return Data.
	 * @throws NoItemsFoundException
	 * @throws TooManyItemsFoundException
	 */
	SampleReportDataItem getDataItemFromDataType(Class<?> dataType) throws NoItemsFoundException, TooManyItemsFoundException;

	/**
	 * Get a single data item
	 *
	 * @param itemType Item type.
	 * @param dataType Data type.
	 * @return Data.
	 * @throws NoItemsFoundException
	 * @throws TooManyItemsFoundException
	 */
	<T> T getData(SampleReportItemType itemType, Class<T> dataType) throws NoItemsFoundException, TooManyItemsFoundException;
		
	/**
	 * Get a single data item from the default item for a given data type. 
	 *
	 * @param dataType Data type.
	 * @return Data.
	 * @throws NoItemsFoundException
	 * @throws TooManyItemsFoundException
	 */
	<T> T getData(Class<T> dataType) throws NoItemsFoundException, TooManyItemsFoundException;

	/**
	 * Declared by every lookup in this interface, including getDataItems, which returns a list.
	 */
	public static class NoItemsFoundException extends Exception {
		/**
		 * Fixed serial version. Changing it stops earlier serialized instances from being read.
		 */
		private static final long serialVersionUID = -6593164922356991820L;

		/**
		 * The message is the only detail carried, so it should name what was looked up.
		 */
		public NoItemsFoundException(String msg) {
			super(msg);
		}

	}

	/**
	 * Declared only by lookups that return a single item. getDataItems, which returns a list, does
	 * not declare it.
	 */
	public static class TooManyItemsFoundException extends Exception {
		/**
		 * Fixed serial version. Changing it stops earlier serialized instances from being read.
		 */
		private static final long serialVersionUID = -4089668751780342428L;

		/**
		 * The message is the only detail carried, so it should name what was looked up.
		 */
		public TooManyItemsFoundException(String msg) {
			super(msg);
		}

	}

}
