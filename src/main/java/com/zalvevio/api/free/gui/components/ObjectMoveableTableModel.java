package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.math.permutation.Permutation;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * A table model whose selected rows the user can move up and down. The order reached is read and
 * set as a {@link Permutation} of the rows the model was made with.
 *
 * @see AbstractObjectMovableTableModel
 */
public interface ObjectMoveableTableModel extends TableModel, ObjectMoveable {

    /**
     * @return the selection the moves act on
     */
    public ListSelectionModel getRowSelectionModel();

    /**
     * @return for each original row, the view index it has now
     */
    public Permutation getPermutation();

    /**
     * Puts the rows in the given order, which becomes the new starting order.
     */
    public void setPermutation(Permutation permutation);
}
