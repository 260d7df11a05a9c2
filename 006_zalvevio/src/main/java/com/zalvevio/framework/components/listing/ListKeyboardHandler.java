/*
 * Binds the plain arrow keys, Ctrl+Home, Ctrl+End and the letters A to Z on a root pane to Swing
 * actions that move the selection in a GroupedStyledList. setup writes each binding into the root
 * pane's WHEN_FOCUSED input map and its action map. teardown reads each action name back from the
 * input map and removes both entries, so it only undoes bindings that are present. Each action
 * first passes the isEnabled guard in AbstractKeyAction, then asks listSource for the current list
 * and does nothing if it is null. The list and the root pane are fetched from their sources on
 * every call, not kept.
 */
package com.zalvevio.framework.components.listing;

import com.zalvevio.api.base.math.misc.ConstantSource;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.clc.gui.listing.StyledListEntryModel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringUtils;

/**
 * Allows Keyboard shortcuts for moving around in a {@link GroupedStyledList}.
 * <p>
 * The key-strokes are mapped to the {@linkplain JComponent#WHEN_FOCUSED focused input map} for the specified root-pane.
 */
public class ListKeyboardHandler {

    /**
     * No modifier is given, so Shift or Ctrl with an arrow key does not match these strokes.
     */
    private static final KeyStroke KEY_STROKE_UP = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
    private static final KeyStroke KEY_STROKE_DOWN = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
    private static final KeyStroke KEY_STROKE_LEFT = KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 );
    private static final KeyStroke KEY_STROKE_RIGHT = KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 );

    /**
     * Parsed from the AWTKeyStroke string form, so Home and End match only while Ctrl is held.
     */
    private static final KeyStroke KEY_STROKE_CTRL_HOME = KeyStroke.getKeyStroke( "control HOME" );
    private static final KeyStroke KEY_STROKE_CTRL_END = KeyStroke.getKeyStroke( "control END" );

    /**
     * Filled once by the static block below with 26 strokes, one per letter key, none with
     * modifiers.
     */
    private static final Collection<KeyStroke> KEY_STROKES_LETTERS;

    static {
        final char from = 'A', to = 'Z';
        final int count = to - from + 1;
        KEY_STROKES_LETTERS = new ArrayList<>( count );
        // KeyEvent.VK_A through VK_Z equal the character codes of 'A' through 'Z', so the loop
        // runs from 65 to 90 and each char serves directly as a key code.
        for ( int keyCode = from; keyCode <= to; keyCode++ ) {
            final KeyStroke keyStroke = KeyStroke.getKeyStroke( keyCode, 0 );
            KEY_STROKES_LETTERS.add( keyStroke );
        }
    }

    /**
     * Read anew by both setup and teardown; with RootComponentSource this is whichever root pane
     * holds the list at that moment.
     */
    private final Source<JRootPane> rootComponentSource;
    private final Source<GroupedStyledList<?,?>> listSource;

    public ListKeyboardHandler( Source<JRootPane> rootComponentSource, Source<GroupedStyledList<?, ?>> listSource ) {
        this.rootComponentSource = rootComponentSource;
        this.listSource = listSource;
    }

    public ListKeyboardHandler( JRootPane rootComponent, Source<GroupedStyledList<?, ?>> listSource ) {
        this( new ConstantSource<JRootPane>( rootComponent ), listSource );
    }

    /**
     * Derives the root pane from the list itself, so when setup runs, the list must already sit
     * inside a root pane.
     */
    public ListKeyboardHandler( Source<GroupedStyledList<?, ?>> listSource ) {
        this( new RootComponentSource( listSource ), listSource );
    }

    /**
     * Fixes the list to one instance, while the root pane still follows that list's current parent
     * hierarchy.
     */
    public ListKeyboardHandler( GroupedStyledList<?,?> list ) {
        this( new ConstantSource<GroupedStyledList<?, ?>>( list ) );
    }

    /**
     * The action-map names are fixed, so a second setup call replaces the earlier actions instead
     * of adding more, and any other binding for these strokes on the same root pane is
     * overwritten.
     */
    public void setup() {

        final JRootPane rootComponent = rootComponentSource.get();

        mapKeyStrokeToAction( rootComponent, KEY_STROKE_UP, "select_previous", new SelectPreviousEntryAction() );
        mapKeyStrokeToAction( rootComponent, KEY_STROKE_DOWN, "select_next", new SelectNextEntryAction() );
        mapKeyStrokeToAction( rootComponent, KEY_STROKE_LEFT, "move_out_of_group", new MoveOutOfGroupAction() );
        mapKeyStrokeToAction( rootComponent, KEY_STROKE_RIGHT, "move_into_group", new MoveIntoGroupAction() );
        mapKeyStrokeToAction( rootComponent, KEY_STROKE_CTRL_HOME, "move_to_top", new MoveToTopAction() );
        mapKeyStrokeToAction( rootComponent, KEY_STROKE_CTRL_END, "move_to_bottom", new MoveToBottomAction() );

        for ( KeyStroke keyStroke : KEY_STROKES_LETTERS ) {
            final int keyCode = keyStroke.getKeyCode();
            // For 'A' the key code is 65, which gives the action name first_letter_65 and a
            // predicate with the prefix "A".
            final String actionMapKey = "first_letter_" + keyCode;
            mapKeyStrokeToAction( rootComponent, keyStroke, actionMapKey, new SelectWithFirstLetterAction( (char)keyCode ) );
        }
    }

    /**
     * Works on whatever pane the source gives now; each stroke is removed on its own, so the order
     * of the calls below does not change the result.
     */
    public void teardown() {

        final JRootPane rootComponent = rootComponentSource.get();

        for ( KeyStroke keyStroke : KEY_STROKES_LETTERS ) {
            unmapKeyStroke( rootComponent, keyStroke );
        }

        unmapKeyStroke( rootComponent, KEY_STROKE_CTRL_END );
        unmapKeyStroke( rootComponent, KEY_STROKE_CTRL_HOME );
        unmapKeyStroke( rootComponent, KEY_STROKE_RIGHT );
        unmapKeyStroke( rootComponent, KEY_STROKE_LEFT );
        unmapKeyStroke( rootComponent, KEY_STROKE_DOWN );
        unmapKeyStroke( rootComponent, KEY_STROKE_UP );
    }

    private void mapKeyStrokeToAction( JRootPane rootComponent, KeyStroke keyStroke, String actionMapKey, Action action ) {
        // Swing consults WHEN_FOCUSED bindings only while the root pane itself owns the focus; the
        // input map maps the stroke to a name, and the action map maps that name to the action.
        rootComponent.getInputMap( JComponent.WHEN_FOCUSED ).put( keyStroke, actionMapKey );
        rootComponent.getActionMap().put( actionMapKey, action );
    }

    /**
     * A stroke with no binding is skipped, so calling teardown before setup, or calling it twice,
     * changes nothing.
     */
    void unmapKeyStroke( JRootPane rootComponent, KeyStroke keyStroke ) {
        InputMap inputMap = rootComponent.getInputMap( JComponent.WHEN_FOCUSED );
        // The value is cast to String because mapKeyStrokeToAction always stores the action name
        // as a String.
        String actionMapKey = (String) inputMap.get( keyStroke );
        if ( actionMapKey != null ) {
            inputMap.remove( keyStroke );
            rootComponent.getActionMap().remove( actionMapKey );
        }
    }

    /**
     * May return null, and every action below checks for that before using the list.
     */
    private GroupedStyledList<?,?> getList() {
        return listSource.get();
    }

    protected void selectPrevious() {
        final GroupedStyledList<?, ?> currentList = getList();
        if ( currentList != null )
            currentList.selectPrevious();
    }

    protected void selectNext() {
        final GroupedStyledList<?, ?> currentList = getList();
        if ( currentList != null )
            currentList.selectNext();
    }

    /** called before invoking actions - always true for now */
    protected boolean isEnabled() {
        return true;
    }

    /**
     * Adds a guard for isEnabled()
     */
    private abstract class AbstractKeyAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        /**
         * Final so that every subclass goes through the isEnabled check; subclasses put their work
         * in execute instead.
         */
        @Override
        public final void actionPerformed( ActionEvent e ) {
            if ( ListKeyboardHandler.this.isEnabled() )
                execute();
        }

        protected abstract void execute();
    }

    private class SelectPreviousEntryAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute() {
            selectPrevious();
        }
    }

    private class SelectNextEntryAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute() {
            selectNext();
        }
    }

    private class MoveOutOfGroupAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute() {
            final GroupedStyledList<?, ?> currentList = getList();
            if ( currentList != null ) {
                currentList.stepOut();
            }
        }
    }

    private class MoveIntoGroupAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute() {
            final GroupedStyledList<?, ?> currentList = getList();
            if ( currentList != null )
                currentList.stepIn();
        }
    }

    private class MoveToTopAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute() {
            final GroupedStyledList<?, ?> currentList = getList();
            if ( currentList != null ) {
                currentList.selectFirst();
            }
        }
    }

    private class MoveToBottomAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        @Override
        public void execute() {
            final GroupedStyledList<?, ?> currentList = getList();
            if ( currentList != null )
                currentList.selectLast();
        }
    }

    /**
     * One instance is built per letter in setup, and its predicate holds that uppercase letter as
     * a one-character prefix.
     */
    private class SelectWithFirstLetterAction extends AbstractKeyAction {

        private static final long serialVersionUID = 1L;

        private final EntryStartingWithPredicate predicate;

        public SelectWithFirstLetterAction( char firstLetter ) {
            this.predicate = new EntryStartingWithPredicate( Character.toString( firstLetter ) );
        }

        @Override
        public void execute() {
            final GroupedStyledList<?, ?> currentList = getList();
            if ( currentList != null ) {
                currentList.selectNextEntrySatisfying( predicate );
            }
        }

        private class EntryStartingWithPredicate implements Predicate<StyledListEntry> {
            private final String prefix;

            public EntryStartingWithPredicate( String prefix ) {
                this.prefix = prefix;
            }

            /**
             * Only EntryAsStyledListEntry entries can match. The caption comparison ignores case,
             * so the A key matches both "apple" and "Apple", and a null caption gives false.
             */
            @Override
            public boolean test( StyledListEntry entry ) {

                if ( entry instanceof EntryAsStyledListEntry ) {
                    final StyledListEntryModel dialogEntry = ((EntryAsStyledListEntry)entry).getEntry();
                    String caption = dialogEntry.getCaption();
                    return StringUtils.startsWithIgnoreCase( caption, prefix );
                }
                else {
                    return false;
                }

            }
        }
    }

    /**
     * Resolves the root pane through the list on each get. Unlike the actions, this needs the list
     * source to return a list that is not null.
     */
    private static class RootComponentSource implements Source<JRootPane> {
        private final Source<GroupedStyledList<?, ?>> listSource;

        public RootComponentSource( Source<GroupedStyledList<?, ?>> listSource ) {
            this.listSource = listSource;
        }

        @Override
        public JRootPane get() {
            final GroupedStyledList<?, ?> list = listSource.get();
            final JRootPane rootPane = list.getRootPane();
            return rootPane;
        }
    }

}
