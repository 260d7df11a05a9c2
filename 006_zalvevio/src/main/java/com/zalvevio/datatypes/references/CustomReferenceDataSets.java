/*
 * Named container of CustomReferenceDataSet objects, kept in insertion order and looked up by id.
 * addDataSet rejects a duplicate id and marks the object dirty, while removeDataSet and
 * updateDataSet find the entry by id and throw when it is absent. Serialization goes through a
 * CustomReferenceDataSetsValue that holds the base-class state plus the shared list. getTableModel
 * returns an inner-class view that reads the live list, with one row per data set and five text
 * columns.
 */
package com.zalvevio.datatypes.references;

import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.referencedata.CustomReferenceDataSetsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomReferenceDataSets extends AbstractClcObject implements Tabular, Replaceable
{

  private static final long                 serialVersionUID = 1L;

  public static final String                NAME             = "Custom Data Sets";
  public static final String                TYPE_NAME        = "Custom Reference Data Sets";

  /**
   * Ids stay unique while entries are added through addDataSet; the list order is the table's row
   * order.
   */
  private List<CustomReferenceDataSet> dataSets = new ArrayList<CustomReferenceDataSet>();

  public CustomReferenceDataSets()
  {
    // This name is also the table's header text.
    setName(NAME);
  }

  @Override
  public String getClassKey()
  {
    return "com.zalvevio.datatypes.references.CustomReferenceDataSets";
  }

  public CustomReferenceDataSet findById(String id)
  {
    for (CustomReferenceDataSet each : dataSets)
    {
      // Calls equals on the argument, so a null id throws NullPointerException once the list is
      // non-empty. A data set whose own id is null never matches.
      if (id.equals(each.getId()))
      {
        return each;
      }
    }
    return null;
  }

  public void addDataSet(CustomReferenceDataSet ds)
  {
    String id = ds.getId();
    // With an empty list, findById returns null without comparing anything, so the first data set
    // is accepted whatever its id.
    CustomReferenceDataSet existing = findById(id);
    if (existing != null)
    {
      throw new IllegalArgumentException("Already had dataset with id " + id);
    }
    dataSets.add(ds);
    markDirty();
  }

  public Collection<CustomReferenceDataSet> getDataSets()
  {
    // Returns the live list, not a copy, so additions made through it skip the duplicate-id check.
    return this.dataSets;
  }

  public void removeDataSet(CustomReferenceDataSet ds)
  {
    // Removal goes by id, so a different instance with the same id removes the stored one.
    int index = findIndexByIdOrFail(ds.getId());
    dataSets.remove(index);
  }

  public void updateDataSet(CustomReferenceDataSet ds)
  {
    int index = findIndexByIdOrFail(ds.getId());
    // The replacement takes the old entry's position, so the table's row order stays the same.
    dataSets.set(index, ds);
  }

  private int findIndexByIdOrFail(String id)
  {
    for (int i = 0; i < dataSets.size(); ++i)
    {
      CustomReferenceDataSet ds = dataSets.get(i);
      if (id.equals(ds.getId()))
      {
        return i;
      }
    }
    throw new IllegalArgumentException("Failed to find dataset with id " + id);
  }

  private void markDirty()
  {
    setDirty(true);
  }

  @Override
  public String getTypeName()
  {
    return TYPE_NAME;
  }

  @Override
  public CustomReferenceDataSetsValue writeReplace() throws ObjectStreamException
  {
    CustomReferenceDataSetsValue value = new CustomReferenceDataSetsValue();
    // Base-class state is copied first through the shared helper; restoreState reads it back the
    // same way before taking the list.
    super.writeReplaceClcObject(value);
    value.dataSets = this.dataSets;
    return value;
  }

  @Override
  public void restoreState(Object value) throws ObjectStreamException
  {
    CustomReferenceDataSetsValue cast = (CustomReferenceDataSetsValue) value;
    super.restoreStateClcObject(cast);
    this.dataSets = cast.dataSets;
  }

  @Override
  protected boolean sameContentsAsInner(AbstractClcObject o)
  {
    if (!super.sameContentsAsInner(o))
    {
      return false;
    }
    // Runs only after the base comparison passes; the comparison is positional, so reordering the
    // data sets makes the contents differ.
    CustomReferenceDataSets that = (CustomReferenceDataSets) o;
    List<CustomReferenceDataSet> thatDataSets = that.dataSets;
    if (dataSets.size() != thatDataSets.size())
    {
      return false;
    }
    for (int i = 0; i < dataSets.size(); ++i)
    {
      CustomReferenceDataSet thisDs = dataSets.get(i);
      CustomReferenceDataSet thatDs = thatDataSets.get(i);
      if (!thisDs.sameContentsAs(thatDs))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public ClcTableModel getTableModel()
  {
    return new CustomReferenceDataSetsTableModel();
  }

  /**
   * Non-static, so it reads the outer dataSets on every call and its rows reflect later changes
   * without building a new model.
   */
  private class CustomReferenceDataSetsTableModel implements ClcTableModel
  {

    private static final int                NAME_COLUMN        = 0;
    private static final int                DESCRIPTION_COLUMN = 1;
    private static final int                ROLES_COLUMN       = 2;
    private static final int                ITEMS_COLUMN       = 3;
    private static final int                ID_COLUMN          = 4;

    /**
     * The column count is this map's size, which is five entries.
     */
    private final Map<Integer, String>      columnHeaders      = new HashMap<Integer, String>();

    public CustomReferenceDataSetsTableModel()
    {
      columnHeaders.put(NAME_COLUMN, "Name");
      columnHeaders.put(DESCRIPTION_COLUMN, "Description");
      columnHeaders.put(ROLES_COLUMN, "Roles");
      columnHeaders.put(ITEMS_COLUMN, "Items");
      columnHeaders.put(ID_COLUMN, "Id");
    }

    @Override
    public String getColumnName(int column)
    {
      // An index outside 0 to 4 returns null here, whereas getValueAt throws for it.
      return columnHeaders.get(column);
    }

    @Override
    public String getValueAt(int row, int column)
    {
      // The row is the list index; an index past the end throws IndexOutOfBoundsException from the
      // list.
      CustomReferenceDataSet ds = dataSets.get(row);
      switch (column)
      {
        case NAME_COLUMN:
          return ds.getName();
        case DESCRIPTION_COLUMN:
          return ds.getDescription();
        case ROLES_COLUMN:
          return ds.getRolesDescription();
        case ITEMS_COLUMN:
          return ds.getItemsDescription();
        case ID_COLUMN:
          return ds.getId();
        default:
          throw new IllegalArgumentException("Unexpected column " + column);
      }
    }

    @Override
    public int getRowCount()
    {
      return dataSets.size();
    }

    @Override
    public int getColumnCount()
    {
      return columnHeaders.size();
    }

    @Override
    public String getHeaderText()
    {
      // Qualified with the outer instance because the inner class has no getName of its own.
      return CustomReferenceDataSets.this.getName();
    }

  }

}
