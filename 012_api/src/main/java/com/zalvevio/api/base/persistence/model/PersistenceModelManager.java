package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.icon.MixedIcon;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.OperationNotAllowedException;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.persistence.PersistenceFactory;
import com.zalvevio.api.base.persistence.RebuildIndexProcess;
import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;
import com.zalvevio.api.base.persistence.accesscontrol.PersistencePermissions;
import com.zalvevio.api.base.persistence.fulltext.LuceneDocument;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.framework.persistence.model.PersistenceModelDescriptionBean;
import com.zalvevio.api.free.framework.searching.SearchExpression;
import com.zalvevio.api.free.framework.searching.SearchExpressionHelper;
import com.zalvevio.impl.scope.AbstractValueFactory;
import com.zalvevio.impl.scope.ScopeProperty;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.Icon;

import org.slf4j.Logger;

/**
 * The point of call for all persistence operations. A {@code PersistenceModelManager} object
 * manages an arbitrary number of PersistenceModel(s) and allows the user to perform operations
 * on all of them.
 * <p>
 * In general, operations on the model as a whole is not allowed. This means that for example, {@link PersistenceModelManager#insertBefore} and {@link PersistenceModelManager#update} throws an {@link PersistenceExceptionUnchecked} exception.
 *
 */
public final class PersistenceModelManager implements PersistenceContainer {
  /**
   * A listener listening for changes in a given model.
   *
   */
  public interface PersistenceModelChangeListener {
    /**
     * Notification that the model has changed.
     * @param model the model that has changed
     */
    void modelChanged(PersistenceModel model);
  }

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, PersistenceModelManager.class);
  /**
   * A singleton property for the manager.
   * It is automatically instantiated if no value is available.
   */
  final static ScopeProperty<PersistenceModelManager> PERSISTENCE_MODEL_MANAGER_PROPERTY = new ScopeProperty<>(PersistenceModelManager.class.getName(), new AbstractValueFactory<>() {
    @Override
    public PersistenceModelManager createInstance() {
      return new PersistenceModelManager();
    }
  });
  private final List<PersistenceModel> models = new ArrayList<>();
  private final Set<String> hiddenModelIds = new LinkedHashSet<>();
  private final List<PersistenceModelDescriptionBean> illegalDescriptionBeans = new ArrayList<>();
  private String defaultId;
  private final List<PersistenceListener> contentListeners = new ArrayList<>();
  private final List<PersistenceModelMountListener> mountListeners = new ArrayList<>();
  private boolean inMountBatchBlock = false;

  private final Map<String, Icon> overLayIcons = new HashMap<>();


  private PersistenceModelManager() {
  }

  /**
   * Returns the unique instance of this manager.
   *
   * @return the singleton manager object
   */
  public static PersistenceModelManager getInstance() {
    return PERSISTENCE_MODEL_MANAGER_PROPERTY.get();
  }


  /**
   * Writes the settings for models that are currently installed.
   */
  public void writeModelSettings() {
    synchronized (PersistenceModelManager.class) {
      try {
        List<PersistenceModelDescriptionBean> descriptions = new ArrayList<>();
        final Iterator<PersistenceStructure> res = list();
        while (res.hasNext()) {
          PersistenceStructure next = res.next();
          PersistenceModel persistenceModel = (PersistenceModel) next;
          PersistenceModelDescriptionBean bean = persistenceModel.getPersistenceModelDescriptionBean();
          if (bean != null) {
            descriptions.add(bean);
          }
        }
        //make a list of all mounts from last time that are not allowed to mount. Don't loose settings...
        descriptions.addAll(illegalDescriptionBeans);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(PersistenceFactory.getLocalSettingsManager().getPersistenceModelSettingsFile_forWrite())));
        XMLEncoder encoder = new XMLEncoder(os);
        encoder.writeObject(descriptions);
        encoder.close();
      } catch (FileNotFoundException | PersistenceException e) {
        LOGGER.warn("", e);
      }
    }
  }

  /**
   * Mounts the persistence models. This will cause the models as
   * described in the global and the local settings files to be mounted.
   *
   * @param defaultModelDescription a description of the model to set as default if not in settings
   * @param defaultLocationId the id of the location to use as default
   */
  public void mountPersistenceModels(final PersistenceModelDescriptionBean defaultModelDescription, final String defaultLocationId) {
    synchronized (PersistenceModelManager.class) {

      //First the global list
      try {
        String persistenceModelSettingsFile = PersistenceFactory.getLocalSettingsManager()
            .getGlobalPersistenceModelSettingsFile();
        File mFile = new File(persistenceModelSettingsFile);
        mountFromFile(mFile, false);

      } catch (Exception e) {
        LOGGER.warn("Problem reading global settings file", e);
      }

      File mFile = null;
      try {
        String persistenceModelSettingsFile = PersistenceFactory.getLocalSettingsManager()
            .getPersistenceModelSettingsFile();
        mFile = new File(persistenceModelSettingsFile);
        mountFromFile(mFile, false);
        if (getPersistenceModel(defaultLocationId) == null || !getPersistenceModel(defaultLocationId).isActive()) {
          final Iterator<PersistenceStructure> iterator = list();
          while (iterator.hasNext()) {
            PersistenceModel pm = (PersistenceModel) iterator.next();
            if (pm.isActive()) {
              setDefaultPersistenceModel(pm.getId());
              break;
            }
          }
        } else {
          setDefaultPersistenceModel(defaultLocationId);
        }
      } catch (Exception e) {
        LOGGER.error("File is corrupted or using an old format: "+(mFile == null ? PersistenceFactory.getLocalSettingsManager().getPersistenceModelSettingsFile() : mFile.getAbsolutePath()), e);
      }

      if (getDefaultPersistenceModel() == null) {
        PersistenceModel newDefaultModel = setDefaultHomeLocation(defaultModelDescription, defaultLocationId);
        Optional<PersistenceModel> oldInactiveModel = models.stream().filter(newDefaultModel::equals).filter(Predicate.not(PersistenceModel::isActive)).findFirst();
        if(oldInactiveModel.isPresent()) {
          try {
            if(oldInactiveModel.get() != newDefaultModel) {
              remove(oldInactiveModel.get(), null);
            }
          }  catch (OperationNotAllowedException e) {
          }
        }

      }
    }
  }

  private void mountFromFile(File mFile, boolean rememberIllegal) throws FileNotFoundException {
    if (mFile.exists()) {
      InputStream is = new BufferedInputStream(new FileInputStream(mFile));
      XMLDecoder decoder = new XMLDecoder(is);

      final List descriptions = (List) decoder.readObject();

      decoder.close();

      if (descriptions != null) {
        PersistenceModel[] models = new PersistenceModel[descriptions.size()];
        int i = 0;
        for (Object read : descriptions) {
          PersistenceModelDescriptionBean bean = null;
          if (read instanceof String) {
            String modelClass = "com.zalvevio.api.clc.persistence.filemodel.FileSystemPersistenceModel";
            bean = new PersistenceModelDescriptionBean();
            bean.setModelClass(modelClass);
            bean.setArguments(new Object[] {read});
          } else if (read instanceof PersistenceModelDescriptionBean) {
            bean = (PersistenceModelDescriptionBean) read;
          }
          PersistenceModel pm = PersistenceUtil.createPersistenceModel(bean);
          if (pm == null) {
            if (rememberIllegal) {
              illegalDescriptionBeans.add(bean);
            }
          }
          models[i] = pm;
          i++;
        }

        insertPersistenceModels(models);
      }
    }

  }

  private PersistenceModel setDefaultHomeLocation(PersistenceModelDescriptionBean defaultModelDescription, final String defaultLocationId) {
    if (defaultModelDescription.getModelClass().endsWith("FileSystemPersistenceModel")) {
      File f = new File(defaultLocationId);
      if (!f.exists()) {
        if(!f.mkdirs()) {
          LOGGER.warn("Directory path "+f+" was not created");
        }
      }
    }
    PersistenceModel defModel = PersistenceUtil.createPersistenceModel(defaultModelDescription);
    final PersistenceModel[] persistenceModels = new PersistenceModel[] {defModel};
    insertPersistenceModels(persistenceModels);
    try {
      setDefaultPersistenceModel(defModel.getId());
    } catch (PersistenceException e) {
      LOGGER.error("", e);
    }
    return defModel;
  }


  /**
   * Get the current default model.
   *
   * @return the default model
   */
  public PersistenceModel getDefaultPersistenceModel() {
    synchronized (PersistenceModelManager.class) {
      return getPersistenceModel(defaultId);
    }
  }

  /**
   * Get a model by ID.
   *
   * @param id the identifying string for the model we are looking for
   * @return the persistence model or {@code null} if it is not found
   */
  public PersistenceModel getPersistenceModel(final String id) {
    synchronized (PersistenceModelManager.class) {
      for (PersistenceModel pm : models) {
        if (pm.getId().equals(id)) {
          return pm;
        }
      }
      return null;
    }
  }

  /**
   * Get a model by name. Note: in practice, for remote models there can be several
   * models with the same name, as long as they connect to different servers.
   * Always use {@link #getPersistenceModel} when possible.
   *
   * @param name the identifying string for the model we are looking for
   * @param remote whether to return a remote model or not
   * @return the persistence model or {@code null} if it is not found
   */
  public PersistenceModel getPersistenceModelByName(final String name, final boolean remote) {
    synchronized (PersistenceModelManager.class) {
      for (PersistenceModel pm : models) {
        if (pm.getName().equals(name) && pm.isRemote() == remote) {
          return pm;
        }
      }
      return null;
    }
  }

  /**
   * Set the default persistence model by ID.
   * The model will be pushed at the top of the list.
   *
   * @param id the identifying string for the model to set default
   * @exception PersistenceException if the model is not available or not active
   */
  public void setDefaultPersistenceModel(final String id) throws PersistenceException {
    synchronized (PersistenceModelManager.class) {
      PersistenceModel pm = getPersistenceModel(id);
      if (pm == null) {
        throw new PersistenceException("Location: " + id + " was not found");
      }
      if (!pm.isActive()) {
        throw new OperationNotAllowedException("Location: " + id + " is not active, thus cannot be set as default");
      }
      this.defaultId = id;
    }
    notifyContent();
  }

  /**
   * Adds a list of persistence models to the existing models.
   *
   * @param pmodels models to add. If an id is in the list that is already known, it will not be added.
   */
  public void insertPersistenceModels(final PersistenceModel[] pmodels) {
    synchronized (PersistenceModelManager.class) {
      for (PersistenceModel pmodel : pmodels) {
        if (pmodel != null && getPersistenceModel(pmodel.getId()) == null) {
          models.add(pmodel);
        }
      }
    }
    notifyContent();
    notifyMountChangeListeners();
  }

  /**
   * Installs a persistence model that is not listed by {@link #getPersistenceModels()}, {@link #list()} or
   * searches, but can still be fetched from.
   *
   * @param pm the model to install
   */
  public void insertHiddenPersistenceModel(final PersistenceModel pm) {
    synchronized (PersistenceModelManager.class) {
      hiddenModelIds.add(pm.getId());
      models.add(pm);
    }
  }


  private void notifyContent() {
    List<PersistenceListener> listeners;
    synchronized (this) {
      listeners = new ArrayList<>(contentListeners);
    }
    for (int i = listeners.size() - 1; i >= 0; --i) {
      listeners.get(i).contentChanged();
    }
  }

  private void notifyMountChangeListeners() {
    if (!inMountBatchBlock) {
      List<PersistenceModelMountListener> listeners;
      synchronized (this) {
        listeners = new ArrayList<>(mountListeners);
      }
      for (int i = listeners.size() - 1; i >= 0; --i) {
        listeners.get(i).mountChanged();
      }
    }
  }

  /**
   * Starts batching mount change notifications until {@link #endMountChangeBlock()} is called.
   */
  public void startMountChangeBlock() {
    inMountBatchBlock = true;
  }

  /**
   * Stops batching listeners until all actions have taken place, then notifies listeners of model mount changes.
   */
  public void endMountChangeBlock() {
    if (!inMountBatchBlock) {
      throw new IllegalStateException("No batch block to end");
    }
    inMountBatchBlock = false;
    notifyMountChangeListeners();
  }

  /**
   * Fetches a persistence structure by ID.
   * @param id the identifying string for the structure being fethced
   * @return the mounted item corresponding to the id
   * @throws PersistenceException if the appropriate model is not available or some other problem occurs
   */
  public PersistenceStructure fetch(final String id) throws PersistenceException {
    return fetch(id, null);
  }

  public PersistenceStructure fetch(final String id, PersistenceModel refererModel) throws PersistenceException {
    final List<PersistenceModel> modelsList;

    synchronized (PersistenceModelManager.class) {

      final PersistenceModel pm = getInstance().getPersistenceModel(id);
      if (pm != null) {
        return pm;
      }


      modelsList = new ArrayList<>(models);
    }
    if (id == null) {
      throw new PersistenceException("Could not find element with id set to null");
    }

    final ClcObject cached = UsageCache.getInstance().getCached(id);
    if (cached != null) {
      return cached;
    }

    PersistenceStructure fetched = null;
    PersistenceModel mostLikelyPM = null;

    ModelLoop:
    for (PersistenceModel m : modelsList) {
      if (!id.startsWith(Integer.toString(m.getId().hashCode()))) {
        continue;
      }

      mostLikelyPM = m;
      try {
        fetched = mostLikelyPM.fetch(id);
      } catch (PersistenceException e) {
      }
      if (fetched != null) {
        return fetched;
      } else {
        break ModelLoop;
      }
    }

    final boolean idMissingPMLocationPrefix = PersistenceUtil.stripLocationPrepend(id).equals(id);

    if (refererModel != null && refererModel != mostLikelyPM && getPersistenceModel(refererModel.getId()) != null) {
      fetched = modifyIdAndFetch(id, refererModel);
      if (fetched != null) {
        return fetched;
      }
      try {
        fetched = refererModel.fetch(id);
      } catch (PersistenceException e) {
      }
      if (fetched != null) {
        return fetched;
      }
    }

    for (PersistenceModel m : modelsList) {
      if (m == refererModel) {
        continue;
      }

      if (idMissingPMLocationPrefix) {
        fetched = modifyIdAndFetch(id, m);
      }

      if (fetched != null) {
        return fetched;
      }
      if (m == mostLikelyPM) {
        continue;
      }


      try {
        fetched = m.fetch(id);
      } catch (PersistenceException e) {
      }

      if (fetched != null) {
        return fetched;
      }
    }

    throw new PersistenceException("Could not find object with id: " + id);
  }

  private static PersistenceStructure modifyIdAndFetch(String id, PersistenceModel refererModel) {

    PersistenceStructure fetched = null;

    final String prependedId = PersistenceUtil.getIdPrependedWithLocation(refererModel, id);

    final ClcObject cached1 = UsageCache.getInstance().getCached(prependedId);
    if (cached1 != null) {
      return cached1;
    }

    if (!prependedId.equals(id)) {
      try {
        fetched = refererModel.fetch(prependedId);
      } catch (PersistenceException e) {
      }
    }
    return fetched;
  }

  /**
   * Tests whether a given id is available.
   *
   * @param id the testing id
   * @return true iff the id has a corresponding object
   */
  public boolean exists(String id) {
    if (id == null) {
      return false;
    }
    final List<PersistenceModel> modelsList;
    synchronized (PersistenceModelManager.class) {
      modelsList = new ArrayList<>(models);
    }
    for (PersistenceModel pModel : modelsList) {
      if (pModel.exists(id)) {
        return true;
      }
    }

    if (PersistenceUtil.stripLocationPrepend(id).equals(id)) {
      for (PersistenceModel pModel : modelsList) {
        final String prependedId = PersistenceUtil.getIdPrependedWithLocation(pModel, id);

        if (!prependedId.equals(id)) {
          if (pModel.exists(prependedId)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  private List<PersistenceModel> getNonHiddenModels() {
    if(hiddenModelIds.isEmpty()) {
      return models;
    } else {
      final List<PersistenceModel> result = new ArrayList<>();
      for (PersistenceModel pm : models) {
        if (pm != null) {
          if (!hiddenModelIds.contains(pm.getId())) {
            result.add(pm);
          }
        }
      }
      return result;
    }
  }

  /**
   * Not supported by the model manager.
   *
   * @param main where the id would be allocated
   * @param o the object that would get the id
   * @return nothing
   * @throws PersistenceExceptionUnchecked always
   */
  @Override
  public int allocateObjectId(final PersistenceElement main, final Object o) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler future handling of this operation if the object is elsewhere
   * @param structure the element to export
   * @param destinationDir the place on the file system to export the item to
   * @param t
   */
  @Override
  public void export(final VoidResultHandler handler, final PersistenceElement structure, final File destinationDir, final PersistenceTransaction t) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Exports every element of the structure's model, except the recycle bin, to the destination directory.
   *
   * @param children the structure whose model is exported
   * @param destinationDir the place on the file system to export the item to
   * @param t
   * @param activity to measure the progress of this task
   * @return the output directory
   * @throws PersistenceException
   * @throws InterruptedException
   */
  @Override
  public File export(final PersistenceStructure children, final File destinationDir, final PersistenceTransaction t, final Activity activity) throws PersistenceException, InterruptedException {
    final PersistenceModel pm = children.getPersistenceModel();

    if(!pm.isActive()) {
      throw new OperationNotAllowedException(pm.getName()+" is not active");
    }

    final Iterator<PersistenceStructure> iter = pm.list();
    while (iter.hasNext()) {
      PersistenceStructure next = iter.next();
      if (!(next instanceof RecycleBin)) {
        PersistenceStructure ps = next;
        final ClcObject co = ps.getObject();
        pm.export(co, destinationDir, t, activity.getChildActivity(1.0 / pm.count()));
      }
    }
    return destinationDir;
  }


  /**
   * Not supported by the model manager.
   *
   * @param lazyReference the reference to be dereferenced
   * @return nothing
   * @throws PersistenceExceptionUnchecked always
   */
  @Override
  public Object fetchLazyObject(final LazyReference<?> lazyReference) throws PersistenceExceptionUnchecked {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler    the handler which will be called when the object has been inserted in the persistence layer.
   * @param object     the object to insert
   * @param t the transaction of which to be a part
   * @param reference  the element before which the object would be inserted
   */
  @Override
  public void insertBefore(final PersistenceStructureResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler    the handler which will be called when the object has been inserted in the persistence layer.
   * @param object     the object to insert
   * @param t the transaction of which this will be a part
   * @param reference  the element before which the object would be inserted
   * @param progress to report progress
   */
  @Override
  public void insertBefore(final PersistenceStructureResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference, final Activity progress) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler handles the return
   * @param f the file to insert
   * @param t the enclosing transaction
   */
  public void insertFile(final PersistenceStructureResultHandler handler, final File f, final PersistenceTransaction t) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler handles the return
   * @param f the file to insert
   * @param t the enclosing transaction
   * @param reference the reference element for the insertion
   * @param progress the activity measuring the progress
   */
  @Override
  public void insertFileBefore(final PersistenceStructureResultHandler handler, final File f, final PersistenceTransaction t, final PersistenceStructure reference, final Activity progress) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler the handler that performs actions on this element when the tree
   * operation has finished
   * @param name  new container name
   * @param t the enclosing transaction
   * @param reference  the element before which the container would be created
   */
  @Override
  public void createContainerBefore(PersistenceContainerResultHandler handler, final String name, final PersistenceTransaction t, final PersistenceStructure reference) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  private void updateModels() {
    synchronized (PersistenceModelManager.class) {
      for (PersistenceModel model : models) {
        model.updateActive();
      }
    }
  }

  /**
   * Lists all persistence models currently installed.
   *
   * @param handler the operation to perform when listing is finished
   */
  @Override
  public void list(final IteratorResultHandler handler) {
    try {
      updateModels();
      final Iterator<PersistenceStructure> res = list();
      handler.callHandler(res);
    } catch (Exception e) {
      if (e instanceof PersistenceException) {
        handler.callHandler(e);
      } else {
        handler.callHandler(new PersistenceException(e));
      }
    }
  }

  /**
   * Lists all model installed.
   *
   * @return a list of all children (the list is not recursive)
   * @throws PersistenceException when something goes wrong
   */
  @Override
  public Iterator<PersistenceStructure> list() throws PersistenceException {
    final List<? extends PersistenceModel> persistenceModels = getPersistenceModels();
    return IteratorTools.downcast(persistenceModels.iterator());
  }

  public List<? extends PersistenceModel> getPersistenceModels() {
    final List<PersistenceModel> resultingList;
    synchronized (PersistenceModelManager.class) {
      resultingList = new ArrayList<>(getNonHiddenModels());
      Collator collator = Collator.getInstance(Locale.getDefault());
      collator.setStrength(Collator.SECONDARY);
      Collections.sort(resultingList, Comparator.comparing(m -> m.getName().toLowerCase(), collator));
      //move default model to top
      final PersistenceModel defModel = getDefaultPersistenceModel();
      if (defModel != null && resultingList.contains(defModel)) {
        resultingList.remove(defModel);
        resultingList.add(0, defModel);
      }
    }
    return resultingList;
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler the result to handle upon application of moveBefore
   * @param object the persistence node to move
   * @param t the enclosing transaction
   * @param reference the persistence node before which the {@code object} should be placed
   */
  @Override
  public void moveBefore(final VoidResultHandler handler, final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param callback the handler for the return value
   */
  @Override
  public void refresh(final VoidResultHandler callback) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Removes the model from this manager and calls the handler with the result.
   *
   * @param result the handler to execute when the remove has been carried out. A null
   * in the result will be an OK result, an exception object if it was unsuccessful
   * @param object the model to remove
   * @param t the enclosing transaction
   */
  @Override
  public void remove(final VoidResultHandler result, final PersistenceStructure object, final PersistenceTransaction t) {
    Object handlerResult = null;
    try {
      remove(object, t);
    } catch (PersistenceException e) {
      handlerResult = e;
    }
    result.callHandler(handlerResult);

  }

  /**
   * Not supported by the model manager.
   *
   * @param child
   * @param newName
   */
  @Override
  public void renameChild(final PersistenceStructure child, final String newName) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler the handler which will be called when the object has been updated in the persistence layer
   * @param object the object to update
   * @param t the enclosing transaction
   */
  @Override
  public void update(final VoidResultHandler handler, final PersistenceElement object, final PersistenceTransaction t) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Adds a listener to listen for changes on this element.
   *
   * @param listener
   */
  @Override
  synchronized public void addListener(PersistenceListener listener) {
    contentListeners.add(listener);
  }

  /**
   * Add a listener to track mount events.
   * @param listener the listener to be notified
   * @see PersistenceModelMountListener
   */
  synchronized public void addListener(PersistenceModelMountListener listener) {
    mountListeners.add(listener);
  }

  /**
   * Returns a fixed ID for the model manager.
   *
   * @return "Persistence Model Manager"
   */
  @Override
  public String getId() {
    return getName();
  }

  /**
   * Returns a fixed name for the model manager.
   *
   * @return "Persistence Model Manager"
   */
  @Override
  public String getName() {
    return "Persistence Model Manager";
  }

  /**
   * Persistence Models have no underlying object. It is therefore not meaningful to
   * ask for the object.
   *
   * @return nothing
   * @throws PersistenceExceptionUnchecked exception to explain that object is not available
   */
  @Override
  public ClcObject getObject() {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Persistence Model Manager has no parent.
   *
   * @return {@code null}
   */
  @Override
  public PersistenceContainer getParent() {
    return null;
  }

  /**
   * The model manager has no model, so an exception is thrown rather than {@code null} being returned.
   *
   * @return nothing
   */
  @Override
  public PersistenceModel getPersistenceModel() {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Returns the type ({@link Class}) of this {@code PersistenceStructure}.
   *
   * @return the type of the {@code PersistenceStructure}
   */
  @Override
  public Class<?> getType() {
    return getClass();
  }

  /**
   * Not supported by the model manager.
   *
   * @return nothing
   */
  @Override
  public int getUsage() {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }


  /**
   * Removes a listener to quit listening for changes on this element.
   *
   * @param listener
   */
  @Override
  synchronized public void removeListener(PersistenceListener listener) {
    contentListeners.remove(listener);
  }

  /**
   * Remove a listener on mounts no longer needed.
   * @param listener
   * @see PersistenceModelMountListener
   */
  synchronized public void removeListener(PersistenceModelMountListener listener) {
    mountListeners.remove(listener);
  }

  /**
   * Model manager does not support a parent.
   * @param parent
   */
  @Override
  public void setParent(PersistenceContainer parent) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  /**
   * Not supported by the model manager.
   *
   * @param t the enclosing transaction
   * @param handler
   */
  @Override
  public void sort(final VoidResultHandler handler, final PersistenceTransaction t) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param object the object to insert
   * @param t the enclosing transaction
   * @param reference where in the list of children the object would be inserted
   * @return nothing
   * @throws PersistenceException
   */
  @Override
  public PersistenceStructure insertBefore(final PersistenceStructure object, final PersistenceTransaction t, final PersistenceStructure reference) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param object the object to insert
   * @param t the enclosing transaction
   * @param reference where in the list of children the object would be inserted
   * @param progress progress measurer
   * @return nothing
   * @throws PersistenceException
   */
  @Override
  public PersistenceStructure insertBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference, Activity progress) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param object the object to update
   * @param t the enclosing transaction
   * @throws PersistenceException
   */
  @Override
  public void update(PersistenceElement object, PersistenceTransaction t) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Exports the model of {@code object} to {@code destinationDir} without progress reporting.
   *
   * @param object the persistence layer object to export
   * @param destinationDir the physical file location to write to
   * @param t the enclosing transaction
   * @return the file denoted by destinationDir
   * @throws PersistenceException if the export fails
   */
  @Override
  public File export(PersistenceStructure object, File destinationDir, PersistenceTransaction t) throws PersistenceException {
    try {
      return export(object, destinationDir, t, NullActivity.INSTANCE);
    } catch (InterruptedException ex) {
      throw new PersistenceException("Internal error. A noninterruptable activity has been interrupted.", ex);
    }
  }

  /**
   * Not supported by the model manager.
   *
   * @param f the file to insert
   * @param t the enclosing transaction
   * @param reference the place to insert the new item
   * @param progress to report on the progress
   * @throws PersistenceException
   * @return nothing
   */
  @Override
  public PersistenceStructure insertFileBefore(final File f, final PersistenceTransaction t, final PersistenceStructure reference, Activity progress) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param name the name of the container
   * @param t the enclosing transaction
   * @param reference  the element before which the container would be created
   * @return nothing
   * @throws PersistenceExceptionUnchecked always
   */
  @Override
  public PersistenceContainer createContainerBefore(final String name, final PersistenceTransaction t, final PersistenceStructure reference) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param name the name of the container
   * @param t the enclosing transaction
   * @param reference  the element before which the container would be created
   * @return nothing
   * @throws PersistenceExceptionUnchecked always
   */
  @Override
  public PersistenceContainer createContainerBeforeIfNotExist(final String name, final PersistenceTransaction t, final PersistenceStructure reference) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param object the persistence node to move
   * @param reference the persistence node before which the {@code object} should be placed
   * @param t the enclosing transaction
   */
  @Override
  public void moveBefore(PersistenceStructure object, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Removes the model from this manager and notifies the content and mount listeners.
   *
   * @param object the model to be removed
   * @param t the enclosing transaction
   * @throws OperationNotAllowedException if the default location is attempted to be removed.
   */
  @Override
  public void remove(PersistenceStructure object, PersistenceTransaction t) throws OperationNotAllowedException {
    synchronized (PersistenceModelManager.class) {
      if (getDefaultPersistenceModel() != null && object.getId().equals(getDefaultPersistenceModel().getId())) {
        throw new OperationNotAllowedException("Default location cannot be removed. \n \nSelect another location as default first (right-click another location and choose \"Set as Default Location\").");
      } else {
        PersistenceModel pm = getPersistenceModel(object.getId());
        if (pm != null) {
          models.remove(pm);
          if (pm instanceof Cleanupable) {
            ((Cleanupable) pm).cleanup();
          }
        }
        List<PersistenceListener> listeners;
        synchronized (this) {
          listeners = new ArrayList<>(contentListeners);
        }
        for (int i = listeners.size() - 1; i >= 0; --i) {
          listeners.get(i).structuresRemoved(new PersistenceStructure[] {object});
        }
        notifyMountChangeListeners();
      }
    }
  }

  /**
   * Uninstalls a model with the same id as {@code pm} and forgets that id as hidden.
   *
   * @param pm the model to uninstall
   */
  public void removeHiddenPersistenceModel(final PersistenceModel pm) {
    synchronized (PersistenceModelManager.class) {
      final PersistenceModel toRemove = getPersistenceModel(pm.getId());
      if (toRemove != null) {
        models.remove(toRemove);
        hiddenModelIds.remove(toRemove.getId());
      }
    }
  }

  /**
   * Not supported by the model manager.
   *
   * @param t the enclosing transaction
   * @throws PersistenceException
   */
  @Override
  public void sort(final PersistenceTransaction t) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }


  /**
   * Searches on a new thread and fills the provided handler with an iterator of the
   * search results. Returns quickly.
   *
   * @param handler the result handler that will be called when more results can be read.
   * @param expr the expression that will generate the query
   * @param start the first result starting with 0
   * @param max max number of documents returned.
   */
  @Override
  public void search(final IteratorResultHandler handler, final SearchExpression expr, final int start, final int max) {
    final Thread thread = new Thread(() -> {
      try {
        final Iterator<PersistenceStructure> res = search(expr, start, max);
        handler.callHandler(res);
      } catch (Exception e) {
        if (e instanceof PersistenceException) {
          handler.callHandler(e);
        } else {
          handler.callHandler(new PersistenceException(e));
        }
      }
    });
    thread.start();
  }

  /**
   * Searches on a new thread and fills the provided handler with an iterator of the
   * search results. Returns quickly.
   *
   * @param handler the result handler that will be called when more results can be read.
   * @param query the string that will generate the query
   * @param start the first result starting with 0
   * @param max max number of documents returned.
   */
  @Override
  public void search(final IteratorResultHandler handler, final String query, final int start, final int max) {
    final Thread thread = new Thread(() -> {
      try {
        final Iterator<PersistenceStructure> res = search(query, start, max);
        handler.callHandler(res);
      } catch (Exception e) {
        if (e instanceof PersistenceException) {
          handler.callHandler(e);
        } else {
          handler.callHandler(new PersistenceException(e));
        }
      }
    });
    thread.start();
  }

  /**
   * Not supported by the model manager.
   *
   * @param progress the activity that reports progress
   * @param process the running process descriptor
   * @return nothing
   * @throws PersistenceException
   */
  @Override
  public int rebuildIndex(final Activity progress, RebuildIndexProcess process) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Searches all non-hidden models with the query made from the expression.
   *
   * @param expr the expression that will generate the query
   * @param start the first result starting with 0
   * @param max max number of documents returned.
   * @return the matching set of elements
   */
  @Override
  public Iterator<PersistenceStructure> search(final SearchExpression expr, final int start, final int max) throws PersistenceException {
    final String queryString = SearchExpressionHelper.convertToQueryString(expr);
    return search(queryString, start, max);
  }

  /**
   * Searches all non-hidden models in parallel and returns the results ordered by descending score.
   *
   * @param query the expression that will generate the query
   * @param start the first result starting with 0
   * @param max max number of documents returned.
   * @return the matching set of elements
   */
  @Override
  public Iterator<PersistenceStructure> search(final String query, final int start, final int max) throws PersistenceException {

    final List<PersistenceModel> modelsList;
    synchronized (PersistenceModelManager.class) {
      modelsList = new ArrayList<>(getNonHiddenModels());
    }


    final List<SearchResult> rawResults = new ArrayList<>();

    final ExecutorService pool = Executors.newFixedThreadPool(Platform.getMaxProcessorCount());
    final AtomicReference<PersistenceException> exception = new AtomicReference<>();

    for (PersistenceModel model : modelsList) {
      pool.submit(() -> {
        final ArrayList<SearchResult> res1 = new ArrayList<>();
        try {
          model.searchForProperties(query, 0, max + start).forEachRemaining(res1::add);
          synchronized (rawResults) {
            rawResults.addAll(res1);
          }
        } catch (PersistenceException e1) {
          if (exception.get() == null) {
            exception.set(e1);
          }
        }
      });
    }

    pool.shutdown();
    try {
      pool.awaitTermination(1L, TimeUnit.DAYS);
    } catch (InterruptedException e) {
    }

    if (exception.get() != null) {
      throw exception.get();
    }

    Collections.sort(rawResults, Comparator.comparingDouble((SearchResult s)-> s.searchScore).reversed());
    final ArrayList<PersistenceStructure> res = new ArrayList<>();
    for (int i = start; i < rawResults.size() && res.size() < max; i++) {
      SearchResult r = rawResults.get(i);
      try {
        PersistenceStructure elem = fetch(r.id);
        res.add(elem);
      } catch (PersistenceException e) {
        LOGGER.warn("Failed to lookup ID: " + r.id + " Name:" + r.name + " Path: " + r.path);
        //don't do anything and try the next.
      }
    }
    return res.iterator();
  }

  @Override
  public Icon getOpenIcon() {
    return getIcon();
  }

  /**
   * Returns the number of installed models.
   * @return the number of installed models
   */
  @Override
  public int count() {
    synchronized (PersistenceModelManager.class) {
      return models.size();
    }
  }

  /**
   * Returns an icon that reflects the model like a normal call to {@link PersistenceModel#getIcon()} would do.
   * In addition it may overlay the icon with the {@linkplain #addOverlayIcon(PersistenceModel, Icon) overlay}.
   *
   * @param pm the mounted model
   * @return the icon to use for this model
   */
  public Icon getIcon(final PersistenceModel pm) {
    if (overLayIcons.containsKey(pm.getId())) {
      return new MixedIcon(pm.getIcon(), overLayIcons.get(pm.getId()));
    }
    return pm.getIcon();
  }

  /**
   * @param pm the mounted model
   * @return the icon to use for this model when its folder is open, with the overlay if one is set
   */
  public Icon getOpenIcon(final PersistenceModel pm) {
    if (overLayIcons.containsKey(pm.getId())) {
      return new MixedIcon(pm.getOpenIcon(), overLayIcons.get(pm.getId()));
    }
    return pm.getOpenIcon();
  }

  /**
   * Adds a temporary overlay of an icon on a mounted model.
   * @param pm the {@linkplain #mountPersistenceModels mounted model} that should be overlaid
   * @param icon the icon to be shown on top of the model icon
   */
  public void addOverlayIcon(final PersistenceModel pm, final Icon icon) {
    overLayIcons.put(pm.getId(), icon);
  }

  /**
   * Removes the temporary icon. After this call, the icon of the model will be unaffected, unless another call
   * to {@link #addOverlayIcon(PersistenceModel, Icon)} has been made.
   * @param pm the {@linkplain #mountPersistenceModels mounted model}
   */
  public void removeOverlayIcon(final PersistenceModel pm) {
    overLayIcons.remove(pm.getId());
  }

  @Override
  public void checkReadPermission() throws PersistenceException {
  }

  @Override
  public void checkWritePermission() throws PersistenceException {
  }

  @Override
  public List<PersistencePermissions> getPermissions() throws PersistenceException {
    return null;
  }

  @Override
  public void setPermission(final String groupId, final boolean canRead, final boolean canWrite, final boolean recurse) throws PersistenceException {
    throw new OperationNotAllowedException("This container does not support setting permissions.");
  }

  public boolean canChangePermissions() {
    return false;
  }


  /**
   * Does nothing for the model manager.
   * @param lazyObject the object
   * @param mainId the ID of the main component to which this lazy object belongs
   * @param objId an integer that is currently used for a running number
   * @throws PersistenceException if anything goes wrong
   */
  @Override
  public void addLazyObject(byte[] lazyObject, String mainId, int objId) throws PersistenceException {
  }

  /**
   * Does nothing for the model manager.
   *
   * @param docId The ID that will be used on the document
   * @param doc The document
   * @param elemCount the number of elements added in this operation.
   * @throws PersistenceException if anything goes wrong.
   */
  @Override
  public void commitInsert(String docId, LuceneDocument doc, int elemCount) throws PersistenceException {
  }

  /**
   * Does nothing for the model manager.
   *
   * @param docId The ID that will be used on the document
   * @param doc The document
   * @param elemCount the number of elements modified in this operation.
   * @throws PersistenceException if anything goes wrong.
   */
  @Override
  public void commitUpdate(String docId, LuceneDocument doc, int elemCount) throws PersistenceException {
  }

  /**
   * The model manager holds no lazy data.
   * @param mainId the ID of the main component to which this lazy object belongs
   * @param objId an integer that is currently used for a running number
   * @return {@code null}
   * @see #addLazyObject(byte[], String, int)
   */
  @Override
  public byte[] fetchLazyByteArray(String mainId, int objId) throws PersistenceExceptionUnchecked {
    return null;
  }

  /**
   * Does nothing for the model manager.
   *
   * @param holder something that can tell something about the object being inserted and about aggregated children
   * @param before A reference for the placement of the children
   * @return {@code false}
   * @throws PersistenceException if anything goes wrong
   */
  @Override
  public boolean startInsertBefore(ClcObjectHolder holder, PersistenceStructure before) throws PersistenceException {
    return false;
  }

  /**
   * Does nothing for the model manager.
   *
   * @param holder something that can tell something about the object being updated and about aggregated children
   * @throws PersistenceException if anything goes wrong
   */
  @Override
  public void startUpdate(ClcObjectHolder holder) throws PersistenceException {
  }

  /**
   *
   * @return {@code false}
   */
  @Override
  public boolean permissionsSupport() {
    return false;
  }

  /**
   *
   * @return {@code null}
   */
  @Override
  public Authenticator getAuthenticator() {
    return null;
  }

  /**
   * Not supported by the model manager.
   *
   * @param handler the handler which will be called when the object has been updated in the persistence layer
   * @param object the object to update
   * @param t the enclosing transaction
   * @param progressMeasurer where the activity updates the progress
   */
  @Override
  public void update(VoidResultHandler handler, PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Not supported by the model manager.
   *
   * @param object the object to update
   * @param t the enclosing transaction
   * @param progressMeasurer for activity
   * @throws PersistenceException
   */
  @Override
  public void update(PersistenceElement object, PersistenceTransaction t, Activity progressMeasurer) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }

  /**
   * Inserts the contents of the file in the persistence context.
   *
   * @param handler handles the return
   * @param f the file to insert
   * @param t the enclosing transaction
   * @param reference the reference element for the insertion
   */
  @Override
  public void insertFileBefore(PersistenceStructureResultHandler handler, File f, PersistenceTransaction t, PersistenceStructure reference) {
    insertFileBefore(handler, f, t, reference, NullActivity.INSTANCE);
  }

  /**
   * Inserts the contents of the file in the persistence context.
   *
   * @param f the file to insert
   * @param t the enclosing transaction
   * @param reference the place to insert the new item
   * @return the reference to the items inserted
   * @throws PersistenceException
   */
  @Override
  public PersistenceStructure insertFileBefore(File f, PersistenceTransaction t, PersistenceStructure reference) throws PersistenceException {
    return insertFileBefore(f, t, reference, NullActivity.INSTANCE);
  }

  /**
   * We don't have a path so throw an exception.
   * @param path not used
   * @return N/A
   * @throws PersistenceExceptionUnchecked Always thrown as the PersistenceModelManager cannot find an object with a path
   */
  @Override
  public PersistenceStructure getObjectFromPath(String[] path) throws PersistenceException {
    throw new PersistenceExceptionUnchecked("not implemented on PersistenceModelManager");
  }


}
