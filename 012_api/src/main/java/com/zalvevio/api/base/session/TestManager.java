/*
 * An abstract facade of test helpers with one process-wide instance, picked once when the class is
 * initialized: reflection tries to build a class named by a fixed string, and TestManagerBaseImpl
 * is used if that fails. Callers reach that shared object through getInstance and use it to
 * import, export, open editors, run algorithms and build sequences. Each operation is abstract, so
 * behaviour depends on which of the two implementations the static block installed. The
 * application context is the one piece of state exposed through a getter and setter pair.
 */
package com.zalvevio.api.base.session;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.io.ExportException;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class TestManager {

    /**
     * Assigned only in the static block below, so once class initialization finishes it holds one
     * of the two implementations and never changes.
     */
    private static TestManager instance = null;

    static {
		try {
	    	// The named class needs a no-argument constructor, because getDeclaredConstructor() is
	    	// called with no parameter types. Any other constructor shape leads to the fallback.
	    	instance =  (TestManager)Class.forName("com.zalvevio.framework.general.TestManagerImpl").getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Catching Exception covers a missing class, a missing constructor, a constructor that
			// throws (wrapped in InvocationTargetException) and a failed cast. Errors such as
			// NoClassDefFoundError are not Exceptions, so they escape this block and fail class
			// initialization.
			instance = new TestManagerBaseImpl();
		}
    }

    /**
     * Nothing is created lazily here; every call returns the same object built during class
     * initialization.
     */
    public static TestManager getInstance() {
        return instance;
    }


    public abstract PersistenceModel getTemporaryPersistenceModel();

    public abstract ApplicationContext getApplicationContext();
    
    /**
     * Together with getApplicationContext, this is the one piece of state the facade exposes for
     * callers to replace.
     */
    public abstract void setApplicationContext(ApplicationContext applicationContext);
    
    public abstract File downloadFile(String url);
    
    public abstract File downloadFile(String url, boolean recursive);
    
    public abstract ClcObject[] importClcObject(String url);
    
    public abstract ClcObject importFasta(String url);

    public abstract ClcObject[] importWithPlugin(String url, ImportPlugin importer);

    public abstract ClcObject[] importWithPlugin(String url, String importerTypeId) throws Exception;

    public abstract ClcObject[] importWithPluginLocal(File f, String importerTypeId) throws Exception;

    public abstract ClcObject[] importWithPluginLocal(File f, ImportPlugin importer) throws Exception;

    public abstract Pair<Boolean, File> exportWithPlugin(ExportPlugin exporter, ClcObject cls) throws IOException, PersistenceException, ExportException;
    
    public abstract Pair<Boolean, File> exportWithPlugin(String exportPluginName, ClcObject cls) throws Exception;

    public abstract void removeObjectFromCache(ClcObject ...clcObject); 
    
    public abstract void checkAlgoExceptions(List<Exception> exceptions) throws Exception;    
    
    public abstract boolean checkClcObjectHasDefaultEditor(ClcObject clcObject);
    
    public abstract boolean checkClcObjectHasDefaultEditor(ClcObject clcObject, String testComponentName);    
    
    public abstract boolean checkClcObjectHasSpecificEditor(ClcObject clcObject, String expectedEditorName);    

    public abstract boolean openClcObjectWithAllSupportedEditors(ClcObject clcObject) throws Exception;

    public abstract boolean openClcObjectWithEditor(ClcObject clcObject, String editorName) throws Exception;

    public abstract ClcObject[] importAutomatic(String clcObjectUrl) throws InterruptedException, PersistenceException;

    public abstract void setFTPSite(String ftp);
    
    public abstract List<ClcObject> testAlgo(Algo algo, ClcObject ...clcObjectList) throws Exception;
    
    /**
     * The workflow variants return results grouped in a map keyed by String, whereas testAlgo
     * returns one flat list.
     */
    public abstract Map<String, List<ClcObject>> testAlgoWorkflow(Algo algo, ClcObject ...clcObjectList) throws Exception;

    public abstract Map<String, List<ClcObject>> testAlgoWorkflow(Algo algo, AlgoParameters parameters, ClcObject ...clcObjectList) throws Exception;

    public abstract List<ClcObject> testAlgo(Algo algo, AlgoParameters parameters, ClcObject ...clcObjectList) throws Exception;
    
    public abstract List<ClcObject> testAlgo(Algo algo, AlgoParametersInterpreter parametersValues, ClcObject ...clcObjectList) throws Exception;
   
    public abstract NucleotideSequence createDNASequence(String name, String bases);
    
    public abstract NucleotideSequence createRNASequence(String name, String bases);
    
    public abstract ProteinSequence createProteinSequence(String name, String aminoAcids);

    public abstract SequenceList createSequenceList(String name, Sequence ...sequence);

}
