package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.main.base.data.experiment.Column;
import com.zalvevio.plugins.microarray.object.value.LazyColumnValue;

import java.io.ObjectStreamException;
import java.util.Iterator;

/**
  * Implementation of generic {@link Column}. The column is immutable.
  *
  * @param <T> the element type of the column
  */
final class LazyColumn<T> extends AbstractLazyColumn<T,T>
{
	/* Instance Methods */
  /**
   * Creates an empty lazy column.
   *
   * @param ref
   *          a record of where the IoLists are to be stored
   * @param size
   *          the length of the column
   */
	public LazyColumn(LazyReference<?> ref, int size) {
		super(ref, 10000, size);
	}

	static <T> LazyColumn<T> createFromIterator(LazyReference<?> ref, Iterator<? extends T> it, int size) {
		LazyColumn<T> col = new LazyColumn<T>(ref, size);
		// The list is checked out, written and checked in again before the column is returned.
		IoList<T> list = col.checkOutList();
		// Writes all size elements from the iterator into the empty list in a single replace.
		list.replace(0, 0, size, it, null);
		col.checkInList(list);
		return col;
	}

	static <T> LazyColumn<T> createFromColumn(LazyReference<?> ref, Column<? extends T> col) {
		// The length is taken from the source column, so the size given matches what its iterator
		// yields.
		return LazyColumn.createFromIterator(ref, col.getMovableObjectIterator(), col.getLength());
	}
	
  @Override
  public MovableObjectIterator<T> getMovableObjectIterator() {
    // Iteration always starts at position 0.
    return checkOutList().movableIterator(0);
  }
  
	@Override
	public String toString() {
		return "LazyColumn[" + getLength() + "]";
	}
  
	/**
	 * Creates empty column. Used for deserialisation.
	 */
	LazyColumn() {}

  @Override
  public void restoreState(Object val) throws ObjectStreamException
  {
    super.restoreStateAbstractLazyColumn((LazyColumnValue) val);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException
  {
    LazyColumnValue value = new LazyColumnValue();
    super.writeReplaceAbstractLazyColumn(value);
    return value;
  }
}
