package com.zalvevio.api.free.gui.components;

/**
* Helper for moving the selected items of a list up or down.
* It takes care of maintaining the selection state, as well as
* moving the objects.
* 
*/

public abstract class MoveListItemsHelper
{

/**
 * Returns the current selection.
 * 
 * @return an array with the current selection
 */
protected abstract int[] getSelectedRows();

/**
 * Returns the count of rows in the list.
 * 
 * @return the count
 */
 protected abstract int getRowCount();
 
/**
 * Move a row to a new position.
 * 
 * @param oldIndex the old index of the row that should be moved
 * @param newIndex the new index of the row
 */
protected abstract void moveRow(int oldIndex, int newIndex);

/**
 * Set the selection to a new set of rows.
 * 
 * @param newRows the array with the new set of rows that should be selected
 */
protected abstract void selectNewRows(int[] newRows);

/**
 * Hooks called around each batch of moves, empty by default; the new selection is applied only
 * after endMovingRows.
 */
protected void beginMovingRows() {}
protected void endMovingRows() {}

/**
 * Expects the selected rows in ascending order. If the first selected row is already row 0,
 * nothing moves: {0,2} stays as is, {1,3} becomes {0,2}.
 */
public void moveSelectedUp()
{
  int[] rows = getSelectedRows();
  int[] newRows = new int[rows.length];
  beginMovingRows();
  boolean firstMoved = false;
  for(int i = 0; i < rows.length; i++)
  {
    final int row = rows[i];
    newRows[i] = rows[i];
    if(row > 0 && i==0)
    {
      firstMoved = true;
    }
    if(row > 0 && firstMoved)
    {
        newRows[i]--;
        moveRow(row, row-1);
    }
  }
  endMovingRows();
  selectNewRows(newRows);
}

/**
 * Mirror of moveSelectedUp, walking from the last selected row; if that row is already the last
 * one, nothing moves. An empty selection still calls both hooks and selects an empty array.
 */
public void moveSelectedDown()
{
  int[] rows = getSelectedRows();
  int[] newRows = new int[rows.length];
  beginMovingRows();
  boolean firstMoved = false;
  for(int i = rows.length-1; i >= 0; i--)
  {
    final int row = rows[i];
    newRows[i] = rows[i];
    if(row < getRowCount()-1 && i == rows.length-1)
    {
      firstMoved = true;
    }
    if(firstMoved && row >= 0 && row < getRowCount()-1)
    {
        newRows[i]++;
        moveRow(row, row+1);
    }
  }

  endMovingRows();
  selectNewRows(newRows);
}
}
