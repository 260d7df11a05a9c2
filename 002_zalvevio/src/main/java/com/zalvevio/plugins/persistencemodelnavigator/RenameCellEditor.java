/*
 * Lets a persistence structure be renamed in place in the tree. When editing stops, the edited
 * text has HTML tags removed and is passed to the parent's renameChild. The ignoreEditTimer flag
 * suppresses the inherited click-to-edit timer after the tree loses focus. It is cleared by a
 * selection change, by the end or cancel of an edit, and after each timer check, so it blocks at
 * most one timer start. Pending transaction nodes cannot be edited with the mouse. The edited node
 * is captured in prepareForEditing and read when editing stops.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.data.UnrecognizedClassResolverException;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

class RenameCellEditor extends DefaultTreeCellEditor
{
    private PersistenceNode editedNode;
    /**
     * One-shot flag: when true, the next shouldStartEditingTimer call returns false and then
     * resets it.
     */
    private boolean ignoreEditTimer = false;
    
    public RenameCellEditor( final JTree tree, DefaultTreeCellRenderer renderer )
    {
        super( tree, renderer );
        tree.addFocusListener( new FocusListener()
        {
           @Override
           public void focusGained( FocusEvent e )
           {
                
            }
            
            
            @Override
            public void focusLost( FocusEvent e )
            {
                // Losing focus cancels any running edit timer and makes the next timer request be
                // refused.
                stopEditingTimer();
                ignoreEditTimer = true;
            }
        } );
        
        tree.getSelectionModel().addTreeSelectionListener( new TreeSelectionListener()
        {
           @Override
           public void valueChanged( TreeSelectionEvent e )
           {
                // Any selection change allows the edit timer again.
                ignoreEditTimer = false;
            }
        } );
        this.addCellEditorListener( new CellEditorListener()
        {
           @Override
           public void editingStopped( ChangeEvent changeevent )
           {
                ignoreEditTimer = false;
                // A null result after tag removal throws IllegalArgumentException from inside the
                // listener instead of being ignored.
                String newName = StringTools.removeHtmlTag( ( String ) getCellEditorValue() );
                if ( newName == null )
                {
                    throw new IllegalArgumentException( "newName was null" );
                }
                PersistenceNode currentNode = editedNode;
                try
                {
                    // The rename is skipped when there is no node or structure, when the structure
                    // has no parent, when the name is blank (for example "   " trims to ""), when
                    // the name is unchanged, or when the structure is a PersistenceModel.
                    if ( currentNode == null || currentNode.getStructure() == null )
                    {
                        return;
                    }
                    if ( currentNode.getStructure().getParent() == null )
                    {
                        return;
                    }
                    if ( newName.trim().equals( "" ) )
                    {
                        return;
                    }
                    if ( newName.equals( currentNode.getStructure().getName() ) )
                    {
                        return;
                    }
                    if ( currentNode.getStructure() instanceof PersistenceModel )
                    {
                        return; // PersistenceModel objects are not renamed
                    }
                    currentNode.getStructure().getParent().renameChild( currentNode.getStructure(), newName );
                } catch ( PersistenceExceptionUnchecked pe )
                {
                    // The loop keeps the message of the deepest cause. If pe is caused by A and A
                    // by B, the warning shows B's message.
                    String message = pe.getMessage();
                    Throwable t = pe.getCause();
                    while ( t != null )
                    {
                        message = t.getMessage();
                        t = t.getCause();
                    }
                    ClcMessages.showWarning( tree, message, "Could not rename" );
                } catch ( UnrecognizedClassResolverException ce )
                {
                    // An unrecognized class is handed to the navigator's own handling for that
                    // structure instead of showing a warning.
                    PersistenceModelNavigator.handleUnrecognizedClass( tree, currentNode.getStructure() );
                }
            }
            
            
            @Override
            public void editingCanceled( ChangeEvent changeevent )
            {
                ignoreEditTimer = false;
            }
        } );
    }
    
    private void stopEditingTimer()
    {
        
        // timer is inherited from DefaultTreeCellEditor and can be null, so it is checked before
        // being stopped.
        if ( timer != null )
        {
            if ( timer.isRunning() )
            {
                timer.stop();
            }
        }
    }
    
    
    @Override
    protected boolean shouldStartEditingTimer( EventObject eventobject )
    {
        boolean result = false;
        if ( !ignoreEditTimer )
        {
            result = super.shouldStartEditingTimer( eventobject );
        }
        // The flag is reset on every call, even when it was already false.
        ignoreEditTimer = false;
        return result;
    }
    
    
    @Override
    public boolean isCellEditable( EventObject eventobject )
    {
        // Only mouse events are checked against the node under the pointer. Other events go
        // straight to the default editability rules.
        if ( eventobject instanceof MouseEvent )
        {
            MouseEvent me = ( MouseEvent ) eventobject;
            TreePath treepath = tree.getPathForLocation( me.getX(), me.getY() );
            if ( treepath != null && treepath.getLastPathComponent() instanceof PendingTransactionNode )
            {
                return false;
            }
        }
        return super.isCellEditable( eventobject );
    }
    
    @Override
    protected void prepareForEditing()
    {
        super.prepareForEditing();
        // The edited node is taken from the current selection when editing begins and is cast to
        // PersistenceNode. The inherited editingIcon is then set to that node's icon.
        editedNode = ( PersistenceNode ) tree.getLastSelectedPathComponent();
        editingIcon = NodeIconFactory.getNodeIcon( editedNode );
    }
}
