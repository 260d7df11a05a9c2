package com.zalvevio.api.base.io;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A plugin used to export data to file.
 * <p/>
 * The concept here is that we define an export format, described by the file
 * filter returned by {@link #getExportFormat()}.
 */
public abstract class ExportPlugin implements ClcPlugin, WarningAble {

    /**
     * Built on first use by getExportFormat and then cached for the life of the plugin.
     */
    private ClcFileFilter filter = null;
    private ApplicationContext applicationContext;

    /**
     * Default false: the export is not run on the event dispatch thread.
     */
    public boolean exportOnEventDispatchThread() {
        return false;
    }

    @Override
    public List<String> getWarnings() {
        return Collections.emptyList();
    }

    /**
     * Until this is called, getApplicationContext returns null.
     */
    public void init(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public final ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * When the export manager has determined which objects to export, it asks
     * the respective export plugin for permission. The parameters are
     * <strong>not</strong> intended for interaction with the user. Use this
     * method to check if the export plugin supports all objects, and also use
     * it to check the settings in the parameters object.
     * <p/>
     * Add problems to the target for requirements that are not met. The
     * default does nothing.
     *
     * @param input      the candidate input objects.
     * @param parameters a set of parameters. May be empty.
     * @param problems   a target for problems (warnings/failures).
     */
    public void checkParametersAndInput(ClcObject[] input, ExportAlgoParameters parameters, Target<String> problems) {
    }

    /**
     * Subclasses should return <code>true</code> if the objects can be
     * exported. File format resolution is done elsewhere.
     * 
     * @param objectTypes the types to export
     * @return <code>true</code> if the plugin is willing to export the
     *         objectTypes. Return <code>false</code> otherwise.
     * @see #canExport()
     */
    public abstract boolean canExport(Class<?>[] objectTypes);

    /**
     * Default channel: one or more ClcObject inputs of any type.
     */
    public ChannelDescription<?> canExport() {
        return new ChannelDescription<>("Input Elements", "Input Elements", ClcObject.class, "input-elements", Multiplicity.AT_LEAST_ONE);
    }

    /**
     * Called by getExportFormat, at most once per instance unless it returns null, in which case
     * it is called again next time.
     */
    protected abstract ClcFileFilter createFileFilter();

    /** Provides descriptions of the export formats of this plugin. */
    public ClcFileFilter getExportFormat() {
        if (filter == null) {
            filter = createFileFilter();
        }
        return filter;
    }

    /**
     * Used to determine which extension of the export format to choose. The
     * default simply returns 0. Override to change this behavior.
     */
    public int getExportFileExtensionIndex() {
        // 0 picks the first extension of the export format.
        return 0;
    }

    /**
     * Call this method to export the objects.
     *
     * @param objects  the objects to export.
     * @param stream   the stream to write to.
     * @param activity which reports about progress and status. This cannot be
     *                 <code>null</code>.
     *
     * @return <code>true</code> if the export has succeeded. Return
     *         <code>false</code> if the export failed, due to an error that was
     *         reported to the <code>activity</code>.
     *
     * @throws java.io.IOException         if an io exception happens.
     * @throws PersistenceException        if a persistence exception happens.
     * @throws InterruptedException        if the activity is cancelled while running.
     * @throws UnsupportedOperationException
     *                              if the plugin does not override the export method
     *                              taking properties or an export context
     */
    public final boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Activity activity) throws IOException,
            PersistenceException, InterruptedException, ExportException {
        // The cast picks the Map overload over the Class and ExportContext ones, since a bare null
        // would be ambiguous. Properties are always null here, so implementors must handle that.
        return doExport(objects, stream, (Map<String, Object>) null, activity);
    }

    /**
     * Drops objects whose runtime class is exactly ignoreClass. Subclasses of it are kept, and a
     * null ignoreClass keeps everything. The rest keep their order and go to the three-argument
     * export, so properties are null.
     */
    public final boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Class<?> ignoreClass,
            Activity activity) throws IOException, PersistenceException, InterruptedException, ExportException {
        List<ClcObject> tmpList = new ArrayList<ClcObject>();
        for (int i = 0; i < objects.length; i++) {
            ClcObject iObj = objects[i];
            if (iObj.getClass() != ignoreClass) {
                tmpList.add(iObj);
            }
        }
        ClcObject[] res = new ClcObject[tmpList.size()];
        int cnt = 0;
        for (ClcObject clcObject : tmpList) {
            res[cnt] = clcObject;
            cnt++;
        }
        return doExport(res, stream, activity);
    }

    public ExportAlgoParameters getParameters(AlgoParameters parameters) {
        return new ExportAlgoParameters(parameters, false);
    }

    /**
     * Passes extra parameters along to the normal export method.
     * 
     * Implementors should not rely on these parameters being non-null or non-empty.
     * 
     * <b>Subclasses should override this (or preferably the version taking a {@link ExportContext}</b>
     */
    public boolean doExport(ClcObject[] objects, BufferedOutputStream stream, Map<String, Object> properties, Activity activity) throws IOException, PersistenceException, InterruptedException, ExportException {
        // Base of the delegation chain. Every other doExport overload ends up here unless a
        // subclass overrides it or the ExportContext version.
        throw new UnsupportedOperationException("Subclasses should override this or preferably doExport(ClcObject[], BufferedOutputStream, ExportContext, Activity)");
    }

    /**
     * Exports the objects to the given stream. By default this delegates to
     * the version taking the properties of the context.
     * 
     * @return true if all was written, false otherwise.
     */
    public boolean doExport(List<ClcObject> objects, BufferedOutputStream stream, ExportContext ctx, Activity activity)
            throws IOException, PersistenceException, InterruptedException, ExportException {
        // Bridges the context API to the older array and properties API. Overriding this method
        // makes the Map version unreachable from the context path.
        ClcObject[] toArray = objects.toArray(new ClcObject[objects.size()]);
        return doExport(toArray, stream, ctx.getProperties(), activity);
    }

    /**
     * Exports the objects to the destination of the context, either all into
     * one item or one item per object.
     * 
     * @return true if all was written, false otherwise.
     */
    public boolean doExport(List<? extends ClcObject> objects, ExportContext ctx) throws IOException,
            PersistenceException, InterruptedException, ExportException {
        boolean allExported = true;
        Activity activity = ctx.getActivity();
        ExportDestination destination = ctx.getDestination();
        // One-file mode writes every object to a single item named after the first object. An
        // empty list throws at get(0).
        if (ctx.isOneFile()) {
            ClcObject firstObject = objects.get(0);

            ExportDestination.ExportReceiver exportReceiver = destination.beginItem();
            exportReceiver.nameByObject(firstObject);

            BufferedOutputStream stream = exportReceiver.getOutputStream();

            // Copies into a List<ClcObject> because the wildcard list type does not fit the
            // List<ClcObject> overload.
            List<ClcObject> downcast = new ArrayList<ClcObject>(objects);
            boolean exported = doExport(downcast, stream, ctx, activity);
            // endItem is called only after a successful export. A failed item is never ended, and
            // the result becomes false.
            if (exported) {
                exportReceiver.endItem();
            } else {
                allExported = false;
            }
            // Set on the parent activity because one-file mode uses no child activities.
            activity.setProgress(1);
        } else {
            // One item per object, each named after its own object.
            for (ClcObject object : objects) {

                ExportDestination.ExportReceiver exportReceiver = destination.beginItem();
                exportReceiver.nameByObject(object);
                BufferedOutputStream stream = exportReceiver.getOutputStream();

                // Each object gets an equal share of the parent's progress. With 4 objects, each
                // child covers 0.25.
                Activity subActivity = activity.getChildActivity(1d / objects.size());
                // Checked before each object's export, so cancelling stops the loop with
                // InterruptedException between items.
                subActivity.checkStop();
                // Later objects are still exported after one fails. The method then reports false
                // overall.
                boolean exported = doExport(Collections.singletonList(object), stream, ctx, subActivity);
                if (exported) {
                    exportReceiver.endItem();
                } else {
                    allExported = false;
                }
                subActivity.setProgress(1);
            }
        }
        return allExported;
    }

    public String getDescription() {
        return getName();
    }

    /**
     * Whether the plugin writes its output to several streams. Override this
     * if you need that.
     * 
     * @return true iff each object requires its own stream.
     */
    public boolean generatesMultipleOutputs() {
        // Default false: all objects share one stream.
        return false;
    }

    public void dispose() {
    }

    /**
     * Returns the alternative list of input objects to be put in the
     * {@link ExportAlgoParameters}. The default returns an empty list.
     *
     * @param parameters the plugin-specific parameters
     *
     * @return the alternative input objects.
     */
    public List<ClcObject> getAlternativeInputObjects(ExportAlgoParameters parameters) {
        // An empty default means no substitute inputs.
        return Collections.emptyList();
    }

    /**
     * Returns the name of the help set for this export plugin.
     *
     * @return the name, if it can be fetched, the empty <code>Optional</code>
     *         otherwise.
     */
    public Optional<String> getHelpSetName() {
        return Optional.empty();
    }

    /**
     * Returns the help id for this export plugin.
     *
     * @return the id, if it can be fetched, the empty <code>Optional</code>
     *         otherwise.
     */
    public Optional<String> getHelpID() {
        return Optional.empty();
    }
}
