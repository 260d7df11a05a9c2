/*
 * Drives the workbench's editors and persistence navigator from a calling thread. It can open an
 * object in one chosen editor or in all suitable editors; after each opening it waits until the
 * workspace reports an editor-area change, then closes the object's editors and restores the
 * object's dirty flag. It can also import a downloaded file into a fresh timestamped container
 * under a "TestPlugin" container of the default persistence model, and return the imported
 * objects. Swing work goes through Edt.executeAndWait, while waiting happens on the calling thread
 * by sleeping and polling, so these calls block.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceTransactionImpl;
import com.zalvevio.api.base.persistence.model.VoidResultHandler;
import com.zalvevio.api.base.session.TestManagerBaseImpl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.navigation.PersistenceNavigator;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.workbench.TestManagerWorkbench;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.persistencemodelnavigator.PersistenceModelNavigator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

@SuppressWarnings("unchecked")
public class TestManagerImpl extends TestManagerBaseImpl implements TestManagerWorkbench {



    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "TestManagerImpl");

    /**
     * Warning: This method changes the dirty state of the ClcObject.
     * Make sure to restore state, if that is a problem.
     */
    @Override
    public boolean openClcObjectWithEditor(final ClcObject obj, final String editorClassKey, final EditorVisitor editorVisitor) throws Exception {
    	// Usage is raised and the dirty flag is captured before anything opens; the flag is put
    	// back at the end, once the editors have closed without error.
    	obj.increaseUsage();
    	final boolean dirty = obj.isDirty();
        final List suitableEditorClasses = new ArrayList(8);
        // Suitable editors are gathered on the event dispatch thread into a list this thread then
        // scans, picking the first whose class key equals editorClassKey.
        Edt.executeAndWait(new Runnable() {
            @Override
            public void run() {
                suitableEditorClasses.addAll(((WorkbenchManager)getApplicationContext()).getEditorManager().getSuitableEditors(new Class[] {obj.getClass()}));
            }
        });
        Editor me = null;
        for (Editor e : (List<Editor>)suitableEditorClasses) {
            if (e.getClassKey().equals(editorClassKey)) {
                me = e;
                break;
            }
        }
        // If no suitable editor has that key, including when the list is empty, the call ends here
        // before any editor is opened.
        if (me == null) {
            throw new Exception("Editor with classkey '" + editorClassKey + "' not valid for object");
        }
        final Editor editor = me;

        // Set by the workspace listener when the current editor area changes; the calling thread
        // takes it as the sign that opening has taken effect.
        final AtomicBoolean changed = new AtomicBoolean(false);
        final Workspace currentWorkspace = ((WorkbenchManager)getApplicationContext()).getWorkspaceManager().getCurrentWorkspace();
        currentWorkspace.addEditorAreaListener(new WorkspaceEditorAreaListener() {
            @Override
            public void currentEditorAreaChanged(EditorArea oldArea, EditorArea area) {
                changed.set(true);
            }

        });
        try {
            // Opens the object in the chosen editor on the EDT and hands the resulting editor to
            // the visitor, when one is given, while it is still open.
            Edt.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    final Editor e1 = currentWorkspace.edit(new ClcObject[] {obj}, editor);
                    if (editorVisitor != null) {
                        editorVisitor.visitEditor(e1);
                    }
                }
            });
        } catch (InterruptedException e) {
            // An interrupt here is only logged; the method still goes on to wait for the area
            // change.
            logger.error("",e);
        }
        // Polls every 50 ms with no timeout, so the call blocks until some editor-area change is
        // reported; interrupts are logged and the wait continues.
        while(!changed.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                logger.error("",e);
            }
        }
        //Short pause before closing the editors
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            logger.error("",e);
        }
        // Runnable.run cannot throw checked exceptions, so a failure while closing is stored here
        // on the EDT and rethrown on the calling thread below.
        final Exception[] thrown = new Exception[1];
        try {
            Edt.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((WorkbenchManager)getApplicationContext()).getWorkspaceManager().closeEditorsForObject(obj);
                    } catch (Exception e) {
                        logger.error("",e);
                        thrown[0] = e;
                    }
                }
            });
            if (thrown[0] != null) {
                throw thrown[0];
            }
        } catch (InterruptedException e) {
            throw e;
        }
        // Restores the dirty state captured at entry, undoing whatever opening and closing the
        // editor did to it; an exception thrown above skips this.
        obj.setDirty(dirty);
        return true;
    }


    /**
     * Warning: This method changes the dirty state of the ClcObject.
     * Make sure to restore state, if that is a problem.
     *
     */
    @Override
    public boolean openClcObjectWithEditor(ClcObject object, String classKey) throws Exception {
        // Same as the three-argument form, with no visitor applied to the opened editor.
        return openClcObjectWithEditor(object, classKey, null);
    }

    @Override
    public boolean checkClcObjectHasDefaultEditor(final ClcObject object) {
        // Scans the sample editor instances and stops at the first one that both can edit the
        // object's class and is a default editor; no such instance, or an empty collection, gives
        // false.
        boolean hasDefaultEditor = false;
        Collection<Editor> c = ((WorkbenchManager)getApplicationContext()).getEditorManager().getSampleEditorInstances();
        for (Editor e : c) {
            if (e.canEdit(new Class[] { object.getClass() })) {
                if(e.isDefaultEditor()) {
                    hasDefaultEditor = true;
                    break;
                }
            }
        }
        return hasDefaultEditor;
    }


    @Override
    public boolean checkClcObjectHasDefaultEditor(final ClcObject object, String editorClassKey) {
        boolean hasDefaultEditor = false;
        Collection<Editor> c = ((WorkbenchManager)getApplicationContext()).getEditorManager().getSampleEditorInstances();
        for (Editor e : c) {
            if (e.canEdit(new Class[] {object.getClass()})) {
                // Unlike the one-argument form, the default editor must also carry exactly the
                // given class key.
                if (e.isDefaultEditor() && e.getClassKey().equals(editorClassKey)) {
                    hasDefaultEditor = true;
                    break;
                }
            }
        }
        return hasDefaultEditor;
    }


    @Override
    public ClcObject[] importAutomatic(final String url) throws InterruptedException, PersistenceException {
        // The current navigator is cast to a persistence navigator, so a ClassCastException
        // follows if another kind of navigator is current.
        final PersistenceNavigator pmn = (PersistenceNavigator)((WorkbenchManager)getApplicationContext()).getWorkspaceManager().getCurrentWorkspace().getCurrentNavigator();

        //Find default persistence model
        final PersistenceModel defModel = PersistenceModelManager.getInstance().getDefaultPersistenceModel();

        //Select default persistence model
        Edt.executeAndWait(new Runnable() {
            @Override
            public void run() {
                ((PersistenceModelNavigator)pmn).setSelectedStructure(defModel);
                try {
                    // This sleep runs on the EDT, so executeAndWait returns only after the
                    // selection plus a further 200 ms.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    logger.error("", e);
                }
            }
        });

        //Find or create a 'TestPlugin' container
        PersistenceContainer tmp2 = null;
        if (tmp2 == null) {
            // Only the default model's direct children are searched for a container named
            // TestPlugin; the first match is reused, otherwise one is created in its own
            // transaction.
            for (Iterator iterator1 = defModel.list(); iterator1.hasNext();) {
                PersistenceStructure ps = (PersistenceStructure) iterator1.next();
                if (ps instanceof PersistenceContainer && ps.getName().equals("TestPlugin")) {
                    tmp2 = (PersistenceContainer) ps;
                    break;
                }
            }
            if (tmp2 == null) {
                tmp2 = (PersistenceContainer) defModel.createContainerBefore("TestPlugin", new PersistenceTransactionImpl(defModel), defModel);
            }
        }

        final PersistenceContainer pc = tmp2;

        //Create new container
        Date date = new Date();
        // Date.getYear counts from 1900, so subtracting 100 leaves years since 2000, and getMonth
        // counts from zero, so the month part is one less than the calendar month; no field is
        // zero-padded.
        final PersistenceContainer tmp = pc.createContainerBefore("Import-" + (date.getYear() -100) + "-" + date.getMonth() + "-" + date.getDate() + "-"
        		+ date.getHours() + "-" + date.getMinutes() + "-" + date.getSeconds(), new PersistenceTransactionImpl(defModel), defModel);

        // The refresh outcome and any PersistenceException are ignored; the fixed sleeps before
        // and after it are the only wait for it.
        Thread.sleep(100);
        defModel.refresh(new VoidResultHandler() {

            @Override
            protected void handleResult() {
            }

            @Override
            protected void handleException(PersistenceException e) {
            }
        });
        Thread.sleep(200);
        //Select the new container whenever it is not the only selection; the count only goes down while it is.
        int count = 6;
        // Matches are compared by name and need not be consecutive; with six matching polls at 300
        // ms each, the loop lasts at least 1800 ms.
        while (count > 0) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                logger.error("",e);
            }
            if (((PersistenceModelNavigator)pmn).getSelectedStructures().length == 1 &&
                ((PersistenceModelNavigator)pmn).getSelectedStructures()[0].getName().equals(tmp.getName())) {
                count--;
                continue;
            }
            try {
                Edt.executeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        ((PersistenceModelNavigator)pmn).setSelectedStructure(tmp);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            logger.error("",e);
                        }
                    }
                });
            } catch (InterruptedException e) {
                logger.error("",e);
            }
        }

        // The file is imported while the new container is the navigator's only selection, and the
        // result is read back from that container.
        File f = downloadFile(url, false);

        ((PersistenceModelNavigator)pmn).importFiles(new File[] { f }, null, false);
        Thread.sleep(300);

        // After a 300 ms pause and a refresh whose outcome is ignored, every child of the new
        // container is listed and mapped to its object in listing order; an import that added
        // nothing returns an empty array.
        tmp.refresh(new VoidResultHandler() {

            @Override
            protected void handleResult() {
            }

            @Override
            protected void handleException(PersistenceException e) {
            }
        });
        //Gather all imported objects
        List<PersistenceStructure> psList = new ArrayList<PersistenceStructure>();
        for (Iterator i = tmp.list(); i.hasNext(); ) {
            psList.add((PersistenceStructure) i.next());
        }
        ClcObject[] toReturn = new ClcObject[psList.size()];
        for (int i1 = 0; i1 < toReturn.length; i1++) {
            toReturn[i1] = (psList.get(i1)).getObject();
        }
        return toReturn;
    }

    /**
     * This method opens an object in all suitable editors.
     * <p/>
     * Warning: This method changes the dirty state of the ClcObject.
     * Make sure to restore state, if that is a problem.
     */
    @Override
    public boolean openClcObjectWithAllSupportedEditors(final ClcObject obj) throws Exception {
    	// The dirty flag is captured and then cleared before opening, and it is put back only
    	// after all editors have been closed.
    	final boolean dirty = obj.isDirty();
        obj.setDirty(false);
        obj.increaseUsage();
        final List editorClassNames = ((WorkbenchManager)getApplicationContext()).getEditorManager().getSuitableEditors(new Class[] {obj.getClass()});
        // With no suitable editor nothing is opened and false is returned right away.
        if (editorClassNames.size() == 0) {
            return false;
        }
        for (Editor editor : (List<Editor>)editorClassNames) {
            // Each editor gets its own flag and listener, so the wait below covers only this
            // editor's area change; editors open one after another.
            final AtomicBoolean changed = new AtomicBoolean(false);
            final Workspace currentWorkspace = ((WorkbenchManager)getApplicationContext()).getWorkspaceManager().getCurrentWorkspace();
            currentWorkspace.addEditorAreaListener(new WorkspaceEditorAreaListener() {
                @Override
                public void currentEditorAreaChanged(EditorArea oldArea, EditorArea area) {
                    changed.set(true);
                }

            });
            try {
                Edt.executeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        currentWorkspace.edit(new ClcObject[] {obj}, editor);
                    }
                });
            } catch (InterruptedException e) {
                logger.error("",e);
            }
            // Same unbounded 50 ms poll as in openClcObjectWithEditor, repeated for each editor.
            while(!changed.get()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    logger.error("",e);
                }
            }
        }
        //Short pause before closing the editors
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            logger.error("",e);
        }
        // All editors for the object are closed in one EDT call after the loop; a close failure is
        // logged, carried out through the array and rethrown, as in the single-editor method.
        final Exception[] thrown = new Exception[1];
        try {
            Edt.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((WorkbenchManager)getApplicationContext()).getWorkspaceManager().closeEditorsForObject(obj);
                    } catch (Exception e) {
                        logger.error("",e);
                        thrown[0] = e;
                    }
                }
            });
            if (thrown[0] != null) {
                throw thrown[0];
            }
        } catch (InterruptedException e) {
            throw e;
        }
        obj.setDirty(dirty);
        return true;

    }



    @Override
    public boolean checkClcObjectHasSpecificEditor(final ClcObject obj, final String editorClassKey) {
        // An interrupted wait leaves this false, so an interrupt reads as no such editor.
        final AtomicBoolean result = new AtomicBoolean(false);
        try {
            Edt.executeAndWait(new Runnable() {
                @Override
                public void run() {
                    // A class key with no sample instance gives false; otherwise that instance
                    // decides whether it can edit the object's runtime class.
                    Editor e1 = ((WorkbenchManager)getApplicationContext()).getEditorManager().getSampleEditorInstance(editorClassKey);
                    result.set(e1 == null ? false : e1.canEdit(new Class[] {obj.getClass()}));
                }
            });
        }
        catch (InterruptedException innerException) {
        }
        return result.get();
    }
}
