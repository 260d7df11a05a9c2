/*
 * Check box with three states, kept in its button model: NOT_SELECTED is unselected, SELECTED is
 * selected and not armed, and partial is selected, armed and pressed. TriButtonModel wraps the
 * model JCheckBox created, through ButtonModelAdapter, which forwards each ButtonModel call to it,
 * and adds setState and getState on top. setSelected is sent through setState, so a plain boolean
 * maps onto the two full states and clears the armed and pressed flags. The constructor is
 * package-private, so only classes in this package can create one.
 */
package com.zalvevio.api.structure.viewer.editors.tree;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.event.ChangeListener;

public class TripleStateCheckBox extends JCheckBox {

    private static final long serialVersionUID = 1L;

    public static enum State {

        NOT_SELECTED, PARTIAL_SELECTED, SELECTED
    }

    /**
     * Field initializers run after the JCheckBox constructor returns, so getModel() here yields
     * the default model that constructor installed, and that model becomes the delegate.
     */
    private final TriButtonModel model = new TriButtonModel(getModel());

    TripleStateCheckBox() {
        super("", null);

        setModel(model);
        // Every new box starts fully selected.
        setState(State.SELECTED);
    }

    @Override
    public void addMouseListener(MouseListener l) {
    }

    public void setState(State state) {
        model.setState(state);
    }

    @Override
    public void setSelected(boolean b) {
        // true maps to SELECTED and false to NOT_SELECTED, so callers using the boolean API never
        // produce the partial state.
        setState(b ? State.SELECTED : State.NOT_SELECTED);
    }

    private static class TriButtonModel extends ButtonModelAdapter {

        public TriButtonModel(ButtonModel wrappedButtonModel) {
            super(wrappedButtonModel);
        }

        void setState(State state) {
            if (state == State.NOT_SELECTED) {
                // Armed is the flag that tells partial from full selection, so both full states
                // must clear it along with pressed.
                setArmed(false);
                setPressed(false);
                setSelected(false);
            } else if (state == State.SELECTED) {
                setArmed(false);
                setPressed(false);
                setSelected(true);
            } else {
                // either "null" or PARTIAL means partially-selected
                setArmed(true);
                setPressed(true);
                setSelected(true);
            }
        }

        State getState() {
            // Only the selected and armed flags are read; pressed is ignored. An unselected model
            // reads as NOT_SELECTED whatever its armed flag says.
            if (isSelected() && !isArmed()) {
                return State.SELECTED;
            }
            if (isSelected() && isArmed()) {
                // selected and armed marks the partial state
                return State.PARTIAL_SELECTED;
            }
            return State.NOT_SELECTED;
        }
    }

    /**
     * Pure pass-through: each ButtonModel method calls the same method on the wrapped model, so
     * listeners, mnemonic and group all live in that model.
     */
    private static class ButtonModelAdapter implements ButtonModel {

        private ButtonModel delegate;

        public ButtonModelAdapter(ButtonModel wrappedButtonModel) {
            delegate = wrappedButtonModel;

        }

        @Override
        public Object[] getSelectedObjects() {
            return delegate.getSelectedObjects();
        }

        @Override
        public boolean isArmed() {
            return delegate.isArmed();
        }

        @Override
        public boolean isSelected() {
            return delegate.isSelected();
        }

        @Override
        public boolean isEnabled() {
            return delegate.isEnabled();
        }

        @Override
        public boolean isPressed() {
            return delegate.isPressed();
        }

        @Override
        public boolean isRollover() {
            return delegate.isRollover();
        }

        @Override
        public void setArmed(boolean b) {
            delegate.setArmed(b);
        }

        @Override
        public void setSelected(boolean b) {
            delegate.setSelected(b);
        }

        @Override
        public void setEnabled(boolean b) {
            delegate.setEnabled(b);
        }

        @Override
        public void setPressed(boolean b) {
            delegate.setPressed(b);
        }

        @Override
        public void setRollover(boolean b) {
            delegate.setRollover(b);
        }

        @Override
        public void setMnemonic(int key) {
            delegate.setMnemonic(key);
        }

        @Override
        public int getMnemonic() {
            return delegate.getMnemonic();
        }

        @Override
        public void setActionCommand(String s) {
            delegate.setActionCommand(s);
        }

        @Override
        public String getActionCommand() {
            return delegate.getActionCommand();
        }

        @Override
        public void setGroup(ButtonGroup group) {
            delegate.setGroup(group);
        }

        @Override
        public void addActionListener(ActionListener l) {
            delegate.addActionListener(l);
        }

        @Override
        public void removeActionListener(ActionListener l) {
            delegate.removeActionListener(l);
        }

        @Override
        public void addItemListener(ItemListener l) {
            delegate.addItemListener(l);
        }

        @Override
        public void removeItemListener(ItemListener l) {
            delegate.removeItemListener(l);
        }

        @Override
        public void addChangeListener(ChangeListener l) {
            delegate.addChangeListener(l);
        }

        @Override
        public void removeChangeListener(ChangeListener l) {
            delegate.removeChangeListener(l);
        }
    }
}
