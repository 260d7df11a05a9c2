/*
 * Turns one export plugin into a runnable export algorithm, limits which objects the user may
 * select for it, and builds the wizard that gathers the export settings. getFirstStep prepends a
 * parameter step with the plugin's extra keys, a basics group, and a file-name group. An optional
 * column-selection step is also added, and the output-folder step comes last. All of these share
 * one WizardState. The folder step and FileNameWidget read and write keys of the
 * ExportAlgoParameters taken from that state, so getFirstStep must run before their views are
 * used. FileNameWidget previews output names built from the pattern, the selection and the
 * compression choice.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroupForest;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters.Compression;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GuidedStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcServerFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.exportplugins.ColumnSelectableExportPlugin;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardErrorHandler;
import com.zalvevio.api.clc.gui.wizard.WizardFacade;
import com.zalvevio.api.clc.gui.wizard.WizardGroupBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardWidget;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer;
import com.zalvevio.api.clc.gui.wizard.WizardWidgetContainer.Modifier;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.framework.searching.SearchGuide;
import com.zalvevio.api.free.gui.GuidedTextInputComponent;
import com.zalvevio.api.free.gui.components.FileChooserFactory;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.components.safefiles.FileAcceptor;
import com.zalvevio.api.free.gui.components.safefiles.SafeFileBrowserFactory;
import com.zalvevio.api.free.gui.components.safefiles.SelectionChangedListener;
import com.zalvevio.api.free.gui.components.safefiles.SingleSafeFileBrowser;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.base.algo.ExportAlgo;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An action to meta-export stuff.
 */
public class ExportAlgoAction extends RemoteAlgoAction {

    private static final long serialVersionUID = 1L;

    /**
     * The plugin shared by this action; createAlgo tries to hand each algorithm its own instance
     * instead.
     */
    private final ExportPlugin exportPlugin;
    /**
     * Set by getFirstStep from the parameter step's state; null until the wizard has been built.
     */
    private ExportAlgoParameters exportParameters;
    private SaveInExportFolderStep folderStep;
    private WizardState wizardState;

    public ExportAlgoAction(ExportPlugin exp) {
        exportPlugin = exp;    }

    protected String getHelpPropertyID() {
        return "Data_export";
    }

    @Override
    public String getToolTip() {
        return exportPlugin.getDescription();
    }

    @Override
    public String getClassKey() {
        // Uses the legacy class key rather than the name of this class.
        return "com.zalvevio.genomics.actions.export.ExportAlgoAction$" + exportPlugin.getClassKey();
    }

    protected void addToActionGroup() {
    }

    @Override
    public Algo createAlgo() {
    	// Starts from the shared plugin and replaces it with a fresh instance of the same class,
    	// initialised with the same application context. If instantiation throws, copy still
    	// refers to the shared plugin and the algorithm uses that.
    	ExportPlugin copy = exportPlugin;
    	try {
			copy = exportPlugin.getClass().newInstance();
    		copy.init(exportPlugin.getApplicationContext());
    	}catch(Exception e) {
    		ClcLogger.getLogger(ClcLogger.Algo, "Failed to make a copy of the exporter " + copy.getName() + ". " +
					"This could potentially introduce race conditions. Please rewrite the exporter with a public constructor. " +
					"Error message was: " + e.getMessage());
    	}
        return new ExportAlgo(getManager(), copy);
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/export");
    }

    @Override
    public ClcWizardStepModel getFirstStep(AlgoParameters parameters, ClcWizardStepModel anotherModel) {
        // Created first because the builder takes it, with the "outputdst" key name, as the step
        // the wizard ends on.
        folderStep = new SaveInExportFolderStep(parameters);
        WizardContentsFactory contentsFactory = WizardFacade.getInstance().getWizardContentsFactory();
        WizardBuilder wizBuilder = WizardFacade.getInstance().createWizardBuilder(parameters, folderStep, new String[] {"outputdst"});
        // Column-selectable exporters get an extra step, which also receives the folder step.
        if(exportPlugin instanceof ColumnSelectableExportPlugin) {
            wizBuilder.prependPreBuiltStep(new ColumnSelectBranchStepModel(parameters, (ColumnSelectableExportPlugin) exportPlugin, folderStep));
        }
        WizardStepBuilder stepBuilder = wizBuilder.prependStep("parameter_step", "Set parameters");
        // This state is shared by every widget added below and handed to the folder step, so they
        // all read and write the same parameters.
        wizardState = stepBuilder.getState();
        // Interpreting the state's parameters means the keys below write straight back into the
        // wizard's parameters.
        exportParameters = exportPlugin.getParameters(wizardState.getParameters());
        folderStep.setFolderKey(exportParameters.outputDestination);
        folderStep.setWizardState(wizardState);

        final ClcFileFilter exportFormat = exportPlugin.getExportFormat();
        final String[] fileExts;
        // Multi-output exporters preview every extension, one output field each. Single-output
        // exporters use only the first extension, or "" if there is none. For example,
        // {"csv","txt"} becomes {"csv"} for a single-output exporter.
        if(exportPlugin.generatesMultipleOutputs()) {
            fileExts = exportFormat.getFileExtension();
        } else {
            String ext = "";
            if(exportPlugin.getExportFormat().getFileExtension().length > 0) {
                ext = exportFormat.getFileExtension()[0];
            }
            fileExts = new String[] {ext};
        }

        List<Key<?>> keys = exportParameters.getExtraKeys().getKeys();
        // With no extra keys, no extra sections or constraint are added.
        if(keys.size() > 0) {
            final KeyChecker checker = exportParameters.createKeyChecker(getManager());
            // Keys are grouped into a forest, and each root's keys become one section appended to
            // the parameter step. The constraint then checks all extra keys with the plugin's
            // checker.
            List<ParameterGroupForest.ParameterGroupNode> roots = ParameterGroupForest.buildFull(keys);
            final WizardFacade facade = WizardFacade.getInstance();
            for (ParameterGroupForest.ParameterGroupNode root : roots) {
                stepBuilder.append(facade.createDefaultStepAppender(checker, root.getKeysRecursive()),
                    contentsFactory);
            }
            stepBuilder.addConstraint( contentsFactory.constraints(wizardState).asSpecified(checker, keys) );
        }

        WizardGroupBuilder basicsGroup = stepBuilder.appendGroup("Basic export parameters");
        // The "one file" checkbox, if the exporter supports it, is enabled only when
        // the exporter can export the whole selection
    	if (exportParameters.oneFile!=null) {
	    	// The source is re-evaluated as the selection changes. When the selected classes
	    	// cannot be exported together, it also resets oneFile to false, so a stale true is not
	    	// kept while the box is disabled. Any model other than SelectObjectsWizardModel leaves
	    	// it enabled.
	    	basicsGroup.appendWidget(contentsFactory.widget(wizardState.enabledWhen(new Source<Boolean>() {
				@Override
				public Boolean get() {
					boolean result = true;
					final ClcWizardStepModel stepModel = wizardState.getStepModel();
					final ClcWizardModel model = stepModel.getModel();
					if (model instanceof SelectObjectsWizardModel) {
						ClcObject[] objects = ((SelectObjectsWizardModel)model).getSelectedObjects();
						Class<?>[] classes = new Class<?>[objects.length];
						for (int i=0;i<objects.length;i++)
							classes[i] = objects[i].getClass();
						result = exportPlugin.canExport(classes);
					}
					if (!result)
						exportParameters.oneFile.put(false);
					return result;
				}
	    	}), exportParameters.oneFile));
    	}
    	// The compression choice is hidden only when the first extension is "zip". An empty
    	// extension list still shows it.
    	if (fileExts.length == 0 || !"zip".equals(fileExts[0])) {
            basicsGroup.appendWidget( contentsFactory.widget(wizardState, exportParameters.compression) );
        }

        final BooleanKey key;
        if (exportPlugin instanceof ColumnSelectableExportPlugin) {
            key = ((ColumnSelectableExportPlugin)exportPlugin).getParameters(wizardState.getParameters()).exportAllColumns;
            // Export-all-columns stays enabled only while every selected object is Tabular. On the
            // first non-Tabular object, the predicate forces the key to true before disabling the
            // box. An empty selection counts as satisfied.
            Predicate<ClcObject[]> selectionPredicate = new Predicate<ClcObject[]>() {
                @Override
                public boolean isSatisfiedBy(ClcObject[] objects) {
                    for (ClcObject o : objects) {
                        if(!(o instanceof Tabular)) {
                            key.put(true);
                            return false;
                        }
                    }
                    return true;
                }
            };
            WizardState stepState = wizardState.enabledWhen(selectionPredicate);
            basicsGroup.appendWidget(contentsFactory.widget(stepState, key));
        }
        // The user name is passed on because the name pattern is expanded with it in the preview.
        stepBuilder.appendGroup("File name").appendWidget(
                new FileNameWidget(wizardState, exportParameters, fileExts,
                        exportPlugin.getApplicationContext().getUserContext().getUsername()));

        return wizBuilder.getFirstStep();
    }

    @Override
    public MultiSelectRestrictor createRestrictor(final WarningReceptor warningReceptor) {
        // The superclass first filters by the plugin's default input type. The plugin then judges
        // the new object's class alone, and failing that, the classes of the whole selection plus
        // the new object. The warning is shown only when both checks refuse.
        InputChannel input = exportPlugin.canExport().createDefaultInputChannel();
        return new MultiSelectClassRestrictor(new Class[] {input.getType()}, "Select " + input.getName()) {
            @Override
            public boolean canAddObject(ClcObject[] selObj, ClcObject addObj) {
                if(!super.canAddObject(selObj, addObj)) {
                    return false;
                }
                boolean canAdd = exportPlugin.canExport(new Class<?>[] {addObj.getClass()});
                if(!canAdd) {
                    // check if we can add for all objects
                    Class<?>[] classes = new Class<?>[selObj.length + 1];
                    for(int i = 0; i < selObj.length; i++) {
                        classes[i] = selObj[i].getClass();
                    }
                    classes[classes.length - 1] = addObj.getClass();
                    canAdd = exportPlugin.canExport(classes);
                }
                if(!canAdd) {
                    warningReceptor.showAddingWarning("The selected element of type " + addObj.getTypeName() +" cannot be exported.");
                }
                return canAdd;
            }
        };
    }

    @Override
    public String getName() {
        // The regex strips a trailing "exporter" in any case, but not the space before it. For
        // example, "CSV Exporter" gives "Export CSV ".
        return "Export " + exportPlugin.getName().replaceAll("(?i)exporter$", "");
    }

    /**
     * Wizard step in which the user picks the output directory and stores it in the folder key.
     * setFolderKey and setWizardState must be called before isCommitable or getView runs.
     */
    public class SaveInExportFolderStep extends AlgoWizardStepModel {
        private ClcWizardStepView view = null;
        private WizardState wizardState;
        private FileKey folderKey;

        public SaveInExportFolderStep(AlgoParameters algoParameters) {
            super(algoParameters, null);
        }

        public void setWizardState(WizardState ws) {
            this.wizardState = ws;
        }

        public void setFolderKey(FileKey key) {
            this.folderKey = key;
        }


        public String getShortDescription() {
            return "Select output folder";
        }

        public final String getUniqueStepID() {
            return "save_in_export_folder_step";
        }

        public String getDescription() {
            return "Select output folder";
        }

        /**
         * The step can be committed only once the folder key holds a value. An
         * IllegalArgumentException while reading the key counts as no value.
         */
        public boolean isCommitable() {
            try {
                return folderKey.get() != null;
            }
            catch(IllegalArgumentException e) {
                return false;
            }
        }

        public void restoreToFactory() {

        }

        /**
         * The view is built once and cached. The kind of browser is chosen when getUI runs: a
         * server-side browser for remote state, otherwise a local JFileChooser.
         */
        public final ClcWizardStepView getView() {
            if (view==null) {
            	view = new ClcWizardStepView(this) {
            		public final boolean commit() {
            			return true;
            		}

            		public final void updateUI() {
            		}

            		public final JComponent getUI() {
            			// isRemote returns a Boolean that may be null, and null is treated like
            			// false.
            			if(wizardState.isRemote() != null && wizardState.isRemote()) {
            				final SingleSafeFileBrowser safeFileBrowser = SafeFileBrowserFactory.createSingleSafeFileBrowser();
            				safeFileBrowser.setFileAcceptance(FileAcceptor.ONLY_DIRECTORIES);
            				safeFileBrowser.setSelectionChangedListener(new SelectionChangedListener() {

            					@Override
            					public void selectionChanged() {
            						// Every selection change is written to the key, or cleared,
            						// and the wizard is notified so it re-checks isCommitable.
            						ClcUrlBean param = safeFileBrowser.getSelectedFile();
            						if(param != null) {
            							folderKey.put(param);
            						} else {
            							folderKey.put(null);
            						}
            						fireModelChanged();
            					}
            				});

            				try {
            					// A stored folder is pre-selected in the browser only if its URL
            					// parses as a server file URL. The key is then overwritten with
            					// whatever the browser reports, so a non-server value becomes the
            					// browser's selection or null. Parse or key errors clear the key.
            					if (folderKey.get() != null) {
            						ClcUrlParameter selectedFolder;
            						if (ClcUrlFactory.createClcUrl(folderKey.get().getUrl()) instanceof ClcServerFileUrl ) {
            							selectedFolder = new ClcUrlParameter(folderKey.get().getName(), folderKey.get().getUrl());
            							safeFileBrowser.setSelectedFileParameter(selectedFolder);
            						}

            						ClcUrlBean selectedFile = safeFileBrowser.getSelectedFile();
            						if(selectedFile != null) {
            							folderKey.put(selectedFile);
            						} else {
            							folderKey.put(null);
            						}
            					}
            				} catch (IllegalArgumentException ex) {
            					folderKey.put(null);
            				} catch (InvalidClcUrlException e) {
            					folderKey.put(null);
            				}

            				return safeFileBrowser.getView();
            			}
            			// Control buttons are hidden, and only single directories can be chosen,
            			// so the chooser acts as an embedded picker inside the wizard page.
            			final JFileChooser chooser = new FileChooserFactory.JFileChooserBuilder().done();
            			chooser.setControlButtonsAreShown(false);
            			chooser.setMultiSelectionEnabled(false);
            			try {
                            ClcUrlBean url = folderKey.get();
                            // We need the getFileFromUrl to run, this may break because of IllegalArgumentException.
                            // On any breakage we ignore the exception and leave the selection blank on exception.
                            if(url != null) {
                                File file = ParameterFactoryManager.getParameterFactory().getFileFromUrl(url);
                                chooser.setCurrentDirectory(file);
                            }
            			}catch(IllegalArgumentException ignore) {}
                        catch (InvalidClcUrlException e) {
                        }
            			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            			// Navigating into a directory stores the current directory. Selecting an
            			// entry stores the selected file, but only when it is non-null. The wizard
            			// is notified only when the key was written.
            			chooser.addPropertyChangeListener(new PropertyChangeListener() {

            				@Override
            				public void propertyChange(PropertyChangeEvent evt) {
            					boolean fire = false;
            					if("directoryChanged".equals(evt.getPropertyName())) {
            						folderKey.put(ParameterFactoryManager.getParameterFactory().createClcUrl(chooser.getCurrentDirectory(), true));
            						fire = true;
            					} else if("SelectedFileChangedProperty".equals(evt.getPropertyName())) {
            						if(chooser.getSelectedFile() != null) {
            							folderKey.put(ParameterFactoryManager.getParameterFactory().createClcUrl(chooser.getSelectedFile(), true));
            							fire = true;
            						}
            					}
            					if(fire) {
            						fireModelChanged();
                            	}
            				}
            			});
            			// The key is seeded with the chooser's starting directory, so a folder is
            			// set even if the user never touches the chooser.
            			folderKey.put(ParameterFactoryManager.getParameterFactory().createClcUrl(chooser.getCurrentDirectory(), true));
            			return chooser;
            		}
            	};
            }
            return view;
        }
    }

    /**
     * A widget for file naming, displaying a tooltip with the final file names
     * when hovering on the read-only output text field.
     */
    private final static class FileNameWidget implements WizardWidget {
    	
        private final GuidedStringKey fileNameKey;
        private final GuidedTextInputComponent textInput;
        private final WizardState wizardState;
        /**
         * Each read-only preview field paired with the file extension it previews, one per
         * extension.
         */
        private final List<Pair<JTextField, String>> fieldPairs = new ArrayList<>(1);
        private final EnumKey<Compression> compressionKey;
        private final BooleanKey oneFileKey;
        private final String userName;

        public FileNameWidget(WizardState wizardState, ExportAlgoParameters exportParameters, String[] fileExts, String userName) {
            this.wizardState = wizardState;
            fileNameKey = exportParameters.fileNamePattern;
            compressionKey = exportParameters.compression;
            oneFileKey = exportParameters.oneFile;
            // Suggestions come from the guides of the file-name key.
            textInput = new GuidedTextInputComponent("", false) {
				private static final long serialVersionUID = 1L;

				protected List<SearchGuide> getGuides() {
        			return fileNameKey.getGuides();
        		}
            };
            
            textInput.setToolTipText(StringTools.getTooltipText(exportParameters.fileNamePattern.getLongDescription()));

            // one read-only output field per extension
            for(final String fileExt: fileExts) {
                // The tooltip is built on hover, so it reflects the current pattern and selection.
                // It lists up to ten names, or "No output" when the field is blank, as the extra
                // fields are in ZIP mode.
                JTextField outputField = new JTextField() {
                	private static final long serialVersionUID = 1L;

                	@Override
                    public String getToolTipText(MouseEvent event) {
                        if (getText().length()>0)
                            return buildHtmlLabel(fileExt);
                        else
                            return "No output";
                    }
                };
                outputField.setEditable(false);
                outputField.setToolTipText("");
                fieldPairs.add(Pair.of(outputField, fileExt));
            }

            textInput.addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    onTextChanged();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    onTextChanged();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    onTextChanged();
                }

                // Each edit refreshes the previews and tells the wizard state this widget changed.
                private final void onTextChanged() {
                    updateFieldTexts();
                    FileNameWidget.this.wizardState.widgetChanged(FileNameWidget.this);
                }
            });
            this.userName = userName;
        }

        @Override
        public void addTo(WizardWidgetContainer container) {
            for (Pair<JTextField, String> pair : fieldPairs) {
                container.addLabeled("Output file name", pair.left(), Modifier.HORZ_EXPAND);
            }
            container.addLabeled(fileNameKey.getShortDescription(), textInput, Modifier.HORZ_EXPAND);
        }

        @Override
        public void updateWidget() {
            // updateWidget pulls the key into the component, and updateParameters pushes the typed
            // text back into the key.
            textInput.setText((String) fileNameKey.get());
            textInput.setEnabled(wizardState.isEnabled());
            updateFieldTexts();
        }

        @Override
        public void updateParameters(WizardErrorHandler errorHandler) {
            fileNameKey.put(textInput.getText());
        }

        @Override
        public Set<String> getParameterKeys() {
            return CreateSet.of(fileNameKey.getUniqueKey());
        }

        private void updateFieldTexts() {
            // In ZIP mode only the first field shows a name and the rest are blanked. Each field
            // previews at most one name, with a trailing ellipsis when more objects are selected.
            final boolean isSingleFileZip = compressionKey.get() == Compression.ZIP;
            boolean first = true;
            for (Pair<JTextField, String> pair : fieldPairs) {
                if (first || !isSingleFileZip) {
                    pair.left().setText(buildOutputNames(1, ", ", pair.right()));
                } else {
                    pair.left().setText("");
                }
                pair.left().setCaretPosition(0);
                first = false;
            }
        }

        /**
         * Builds example names from the selection. For example, with three objects selected,
         * maxExamples 1 and neither ZIP nor one file, the result is the first object's name plus
         * ", …". ZIP or one file yields exactly one name and no ellipsis. No selection, or another
         * model type, yields the single name "Example Element".
         */
        private String buildOutputNames(
                final int maxExamples, final String delimiter, final String fileExt) {
            final String text = textInput.getText();
            boolean ellipsis = false;
            ClcWizardModel model = wizardState.getStepModel().getModel();
            // Default to showing "Example Element" for no input
            String[] exampleNames = new String[] {"Example Element"};
            
            if (model instanceof SelectObjectsWizardModel) {
            	SelectObjectsWizardModel gmodel  = (SelectObjectsWizardModel)model;
            	ClcObject[] objects = gmodel.getSelectedObjects();
            	if (objects != null && objects.length>0) {
	                int exampleCount = objects.length;
	                if (compressionKey.get() == Compression.ZIP || (oneFileKey != null && oneFileKey.get() != null && oneFileKey.get())) {
	                    exampleCount = 1;
	                    // If ZIP or one file - we only need one filename
	                } else if (exampleCount > maxExamples) {
	                    exampleCount = maxExamples;
	                    ellipsis = true;
	                }
	                exampleNames = new String[exampleCount];
	                for (int i = 0; i < exampleCount; i++) {
	                    exampleNames[i] = objects[i].getName();
	                }
            	}
            }
            
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < exampleNames.length; i++) {
                if (i > 0) {
                    buf.append(delimiter);
                }
                String name = exampleNames[i];
                // The number passed to the pattern counts from 1.
                buf.append(buildFileName(text, name, fileExt, i + 1));
            }
            if (ellipsis) {
                buf.append(delimiter);
                buf.append("\u2026");
            }
            return buf.toString();
        }

        private String buildHtmlLabel(String fileExt) {
            String str = buildOutputNames(10, "<br>", fileExt);
            return "<html>" + str + "</html>";
        }

        /**
         * Expands the pattern, appends the compression extension when it is non-empty, and then
         * makes the result a legal name. For example, "reads.csv" with an extension "gz" becomes
         * "reads.csv.gz" before legalising.
         */
        private String buildFileName(String pattern, String subject, String ext, int number) {
            String expanded =
                    ExportAlgo.expandFileNamePattern(pattern, userName, subject, ext, number);
            Compression compression = compressionKey.get();
            String compressedExt = compression.getExtension();
            if (!compressedExt.isEmpty()) {
                expanded += "." + compressedExt;
            }
            return ContainerUtils.getLegalName(expanded, false);
        }
    }
}
