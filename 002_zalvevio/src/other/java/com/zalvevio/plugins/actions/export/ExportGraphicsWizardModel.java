/*
 * Runs a wizard that exports the current editor's graphics to a file. The first step is an area
 * choice (visible part or whole canvas), shown only for editors that can produce SVG or export
 * their visible area; otherwise the area is forced to the whole canvas and the wizard opens on the
 * file step. The chosen file format then decides the next step: page setup for some PDF exports, a
 * resolution step for JPEG, PNG or TIFF from output-sizeable editors, or none. The inner step
 * models share state through the outer instance, so the area setting feeds the size estimate and
 * page setup, and the file filter drives branching and the JPEG size cap. Callers read the result
 * through getPrintSetting, getScale, getFile and getFileFilter.
 */
package com.zalvevio.plugins.actions.export;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.ImageProducer;
import com.zalvevio.api.clc.graphics.OutputSizeableSvgProducer;
import com.zalvevio.api.clc.graphics.SVGProducer;
import com.zalvevio.api.clc.graphics.export.ClcExportableEditor;
import com.zalvevio.api.clc.print.PrintDialog;
import com.zalvevio.api.clc.print.PrintSetting;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ClcFileExportChooser;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepLayout;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.baseimplementation.importplugins.ExportFileFilters;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;

public class ExportGraphicsWizardModel extends ClcWizardModel {
	private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "ExportGraphicsWizardModel");
	/**
	 * Captured once at construction; every step, filter list and size estimate is based on this
	 * editor, even if the current editor changes later.
	 */
	private final Editor editor;
	private final AreaStepModel areaStepModel;
	private final SizeStepModel sizeStepModel;
	private final FileStepModel fileStepModel;
	private final PageSetupStepModel pageSetupStepModel;
	/**
	 * These three fields are filled by the SizeStepView constructor and then read by its commit
	 * and updateUI, so they hold values only after the size step has been shown.
	 */
	private Rectangle outputSize;
	private int bufferCount;
	private double scale;

	public ExportGraphicsWizardModel(WorkbenchManager manager, String title) {
		super(manager, title);
		editor = manager.getEditorManager().getCurrentEditor();
		areaStepModel = new AreaStepModel();
		sizeStepModel = new SizeStepModel();
		fileStepModel = new FileStepModel();
		pageSetupStepModel = new PageSetupStepModel();
	}

	/**
	 * Estimates the largest linear scale for which one 3-byte-per-pixel image of the given size
	 * fits in memory. Usable memory is heap not yet claimed (max - total) plus the free part of
	 * the claimed heap. For example, with 314,572,800 bytes usable and a 1000x500 area,
	 * 314,572,800 / 1,500,000 is about 209.7, whose square root gives a scale of about 14.48. A
	 * failure while collecting garbage is only logged, and the estimate then uses memory as it
	 * stands.
	 */
	private double computeScale(Rectangle size) {
		try {
			collectGarbageRepeatedly();
		} catch (Exception e) {
			LOG.error("", e);
		}
		long free = Runtime.getRuntime().freeMemory();
		long total = Runtime.getRuntime().totalMemory();
		long max = Runtime.getRuntime().maxMemory();
		long freeMemory = max - total + free;
		// The square root is needed because scaling both width and height multiplies pixel count
		// by scale squared.
		return Math.sqrt((double) freeMemory / (size.getWidth() * size.getHeight() * 3));
	}

	private static final int GC_COLLECTION_COUNTERS = 4;

	/**
	 * Simply calls the collectGarbage method GC_COLLECTION_COUNTERS times.
	 */
	private void collectGarbageRepeatedly() throws Exception {
		try {
			for (int i = 0; i < GC_COLLECTION_COUNTERS; i++) {
				collectGarbage();
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Repeats finalization and gc until used memory stops falling, capped at 500 rounds. usedMem2
	 * starts at Long.MAX_VALUE so the first round always runs; the loop ends as soon as a round
	 * frees nothing more.
	 */
	private void collectGarbage() throws Exception {
		long usedMem1 = usedMemory();
		long usedMem2 = Long.MAX_VALUE;
		for (int i = 0; (usedMem1 < usedMem2) && (i < 500); ++i) {
			RUNTIME.runFinalization();
			RUNTIME.gc();
			Thread.yield();
			usedMem2 = usedMem1;
			usedMem1 = usedMemory();
		}
	}

	private static final Runtime RUNTIME = Runtime.getRuntime();

	/**
	 * Returns the amount of used memory in bytes.
	 */
	private static long usedMemory() {
		return RUNTIME.totalMemory() - RUNTIME.freeMemory();
	}

	/**
	 * The Finish button becomes available once the file step has been reached, whether or not a
	 * size or page setup step follows.
	 */
	@Override
	public boolean isFinishable(ClcStack<ClcWizardStepModel> stack) {
		return stack.contains(fileStepModel);
	}

	@Override
	protected ClcWizardStepModel getFirstStep() {
		// Editors with neither ability skip the area step, so the print setting is fixed to CANVAS
		// here because AreaStepModel defaults to VIEW.
		if (editor instanceof SVGProducer || ExportGraphicsAction.supportsVisibleAreaExport(editor)) {
			return areaStepModel;
		} else {
			areaStepModel.setPrintSetting(PrintSetting.CANVAS);
			return fileStepModel;
		}
	}

	@Override
	public String getDescription() {
		return "Export Graphics";
	}

	public PrintSetting getPrintSetting() {
		return areaStepModel.getPrintSetting();
	}

	/**
	 * Returns the scale chosen in the size step, or 1 if that step was never committed or loaded
	 * from state.
	 */
	public double getScale() {
		return sizeStepModel.getSize();
	}

	private class SizeStepView extends ClcWizardStepView {
		private StandardLayout butPanel;
		private ClcWizardStepLayout panel;
		/**
		 * The four buttons, in order, are screen, low, medium and high resolution, matching the
		 * selected indexes 0 to 3 stored in SizeStepModel.
		 */
		JRadioButton but0;
		JRadioButton but1;
		JRadioButton but2;
		JRadioButton but3;

		/**
		 * The scale is computed once, when the model first creates this view; it reads the area
		 * setting and file filter as they are at that moment. The memory estimate is divided by
		 * the editor's buffer count so every buffer can fit.
		 */
		public SizeStepView(ClcWizardStepModel model) {
			super(model);
			PrintSetting setting = areaStepModel.getPrintSetting();
			OutputSizeableSvgProducer editor = (OutputSizeableSvgProducer) ExportGraphicsWizardModel.this.editor;
			outputSize = editor.getOutputSize(setting);
			bufferCount = editor.getBufferCount();
			scale = computeScale(outputSize);
			scale = scale / bufferCount;
			// For JPEG the scaled width and height are also kept at or below 65400 pixels; for a
			// 500-pixel-high area the cap is 65400 / 500 = 130.8.
			if (fileStepModel.getFileFilter() == ExportFileFilters.JPEG_FILTER) {
				scale = Math.min(scale, 65400.0 / outputSize.height);
				scale = Math.min(scale, 65400.0 / outputSize.width);
			}
		}

		/**
		 * Stores both the scale factor and the button index, so updateUI can restore the selection
		 * while getScale returns the factor. Screen resolution is a factor of 1; the others are
		 * fractions of the maximum, e.g. a maximum of 7.24 gives 0.45 for low and 1.81 for medium.
		 */
		@Override
		public boolean commit() {
			if (but0.isSelected()) {
				((SizeStepModel) getModel()).setSize(1);
				((SizeStepModel) getModel()).setSelected(0);
			} else if (but1.isSelected()) {
				((SizeStepModel) getModel()).setSize(scale / 16);
				((SizeStepModel) getModel()).setSelected(1);
			} else if (but2.isSelected()) {
				((SizeStepModel) getModel()).setSize(scale / 4);
				((SizeStepModel) getModel()).setSelected(2);
			} else if (but3.isSelected()) {
				((SizeStepModel) getModel()).setSize(scale);
				((SizeStepModel) getModel()).setSelected(3);
			}
			return true;
		}

		@Override
		public void updateUI() {
			// An index outside 0 to 3 leaves the buttons unchanged; the labels below are refreshed
			// on every call so they show the current size estimate.
			switch (((SizeStepModel) getModel()).getSelected()) {
			case 0:
				but0.setSelected(true);
				but1.setSelected(false);
				but2.setSelected(false);
				but3.setSelected(false);
				break;
			case 1:
				but0.setSelected(false);
				but1.setSelected(true);
				but2.setSelected(false);
				but3.setSelected(false);
				break;
			case 2:
				but0.setSelected(false);
				but1.setSelected(false);
				but2.setSelected(true);
				but3.setSelected(false);
				break;
			case 3:
				but0.setSelected(false);
				but1.setSelected(false);
				but2.setSelected(false);
				but3.setSelected(true);
				break;
			}
			but0.setText("Screen resolution " + getMemString(outputSize, bufferCount, 1));
			but1.setText("Low resolution " + getMemString(outputSize, bufferCount, scale / 16));
			but2.setText("Medium resolution " + getMemString(outputSize, bufferCount, scale / 4));
			but3.setText("High resolution " + getMemString(outputSize, bufferCount, scale));
		}

		/**
		 * Reports the pixel size and approximate memory for a scale, at 3 bytes per pixel times
		 * the buffer count, with each dimension truncated to an int. For example, 1000x500 at
		 * scale 1 with 2 buffers is 3,000,000 bytes, above 1 MB, so it shows "~ 2 MB" since the
		 * division is truncated.
		 */
		private String getMemString(Rectangle size, int bufferCount, double scale) {
			int width = (int) (size.getWidth() * scale);
			int height = (int) (size.getHeight() * scale);
			double mem = (double) width * height * 3 * bufferCount;
			if (mem > 1024 * 1024 * 1024) {
				return "(" + width + "x" + height + " pixels ~ " + (int) (mem / (1024 * 1024 * 1024)) + " GB memory usage)";
			} else if (mem > 1024 * 1024) {
				return "(" + width + "x" + height + " pixels ~ " + (int) (mem / (1024 * 1024)) + " MB memory usage)";
			} else {
				return "(" + width + "x" + height + " pixels ~ " + (int) (mem / (1024)) + " kB memory usage)";
			}
		}

		@Override
		public JComponent getUI() {
			// Built lazily on first call; the buttons exist only after this runs, so commit and
			// updateUI rely on getUI having been called first.
			if (panel == null) {
				panel = new ClcWizardStepLayout();
				butPanel = new StandardLayout();
				butPanel.setLayout(new GridBagLayout());
				but0 = new JRadioButton();
				but1 = new JRadioButton();
				but2 = new JRadioButton();
				but3 = new JRadioButton();
				ButtonGroup bg = new ButtonGroup();
				bg.add(but0);
				bg.add(but1);
				bg.add(but2);
				bg.add(but3);
				butPanel.add(but0, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				butPanel.add(but1, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				butPanel.add(but2, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				butPanel.add(but3, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
				// The empty panel in column 1 takes all extra width (weightx 1), which keeps the
				// radio buttons packed at the left.
				butPanel.add(new JPanel(), new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 0), 0, 0));
				panel.addComponentGroup("Choose resolution", butPanel);
			}
			return panel;
		}
	}

	private class SizeStepModel extends ClcWizardStepModel {
		private double size = 1;
		private int selected = 0;
		private SizeStepView view;

		/**
		 * Defaults are screen resolution: factor 1 and index 0.
		 */
		public SizeStepModel() {
			setDescription("Export size");
		}

		@Override
		public void loadState(State state) {
			super.loadState(state);
			// The current values act as defaults, so a state without these keys leaves the step
			// unchanged.
			size = (Double) state.get("size", Double.class, size);
			selected = (Integer) state.get("selected", Integer.class, selected);
		}

		@Override
		public State saveState() {
			State state = super.saveState();
			state.put("size", size);
			state.put("selected", selected);
			return state;
		}

		@Override
		public String getUniqueStepID() {
			return "size";
		}

		@Override
		public ClcWizardStepView getView() {
			if (view == null) {
				view = new SizeStepView(this);
			}
			return view;
		}

		/**
		 * Returning null makes this the last step of the wizard.
		 */
		@Override
		public ClcWizardStepModel next() {
			return null;
		}

		public double getSize() {
			return size;
		}

		/**
		 * Fires a model change; setSelected does not, and commit calls it after this.
		 */
		public void setSize(double size) {
			this.size = size;
			fireModelChanged();
		}

		public int getSelected() {
			return selected;
		}

		public void setSelected(int selected) {
			this.selected = selected;
		}

	}

	private class AreaStepView extends ClcWizardStepView {
		private ClcWizardStepLayout buttonPanel;
		private JRadioButton visibleBut;
		private JRadioButton wholeBut;

		public AreaStepView(ClcWizardStepModel model) {
			super(model);
		}

		/**
		 * If neither button is selected the stored setting is left as it was.
		 */
		@Override
		public boolean commit() {
			if (visibleBut.isSelected()) {
				((AreaStepModel) getModel()).setPrintSetting(PrintSetting.VIEW);
			} else if (wholeBut.isSelected()) {
				((AreaStepModel) getModel()).setPrintSetting(PrintSetting.CANVAS);
			}
			return true;
		}

		@Override
		public void updateUI() {
			PrintSetting ps = ((AreaStepModel) getModel()).getPrintSetting();
			if (ps == PrintSetting.VIEW) {
				visibleBut.setSelected(true);
				wholeBut.setSelected(false);
			} else if (ps == PrintSetting.CANVAS) {
				visibleBut.setSelected(false);
				wholeBut.setSelected(true);
			}
		}

		@Override
		public JComponent getUI() {
			if (buttonPanel == null) {
				buttonPanel = new ClcWizardStepLayout();
				visibleBut = new JRadioButton("Export visible area");
				wholeBut = new JRadioButton("Export whole area");
				ButtonGroup bg = new ButtonGroup();
				bg.add(visibleBut);
				bg.add(wholeBut);
				StandardLayout layout = new StandardLayout();
				layout.addComp(visibleBut);
				layout.addComp(wholeBut);
				buttonPanel.addComponentGroup("Export options", layout);
			}
			return buttonPanel;
		}
	}

	private class AreaStepModel extends ClcWizardStepModel {
		/**
		 * VIEW is the default, matching index 0 in the saved state.
		 */
		private PrintSetting setting = PrintSetting.VIEW;
		private AreaStepView view;

		public AreaStepModel() {
			setDescription("Output options");
		}

		@Override
		public void loadState(State state) {
			super.loadState(state);
			// The setting is stored as 0 for VIEW and 1 for CANVAS; any other stored value leaves
			// the current setting in place, and a missing key counts as 0.
			int i = (Integer) state.get("area", Integer.class, 0);
			if (i == 0) {
				setting = PrintSetting.VIEW;
			}
			if (i == 1) {
				setting = PrintSetting.CANVAS;
			}
		}

		@Override
		public State saveState() {
			State state = super.saveState();
			if (setting == PrintSetting.VIEW) {
				state.put("area", 0);
			}
			if (setting == PrintSetting.CANVAS) {
				state.put("area", 1);
			}
			return state;
		}

		/**
		 * The area step is always followed by the file step.
		 */
		@Override
		public ClcWizardStepModel next() {
			return fileStepModel;
		}

		@Override
		public String getUniqueStepID() {
			return "area_step";
		}

		@Override
		public ClcWizardStepView getView() {
			if (view == null) {
				view = new AreaStepView(this);
			}
			return view;
		}

		public PrintSetting getPrintSetting() {
			return setting;
		}

		public void setPrintSetting(PrintSetting setting) {
			this.setting = setting;
			fireModelChanged();
		}

	}

	/**
	 * Public, unlike the other steps, and its file and extension survive between runs through
	 * saveState and loadState.
	 */
	public class FileStepModel extends ClcWizardStepModel {
		private File file;
		private String extension;
		private FileStepView view;

		public FileStepModel() {
			setDescription("Save in file");
		}

		@Override
		public void loadState(State state) {
			super.loadState(state);
			// A missing path leaves the current file untouched, while the extension is
			// overwritten, possibly with null.
			String path = (String) state.get("file", String.class);
			if (path != null) {
				file = new File(path);
			}
			extension = (String) state.get("extension", String.class);
		}

		@Override
		public State saveState() {
			State state = super.saveState();
			if (file != null) {
				state.put("file", file.getPath());
			}
			state.put("extension", extension);
			return state;
		}

		@Override
		public String getUniqueStepID() {
			return "file";
		}

		@Override
		public ClcWizardStepView getView() {
			if (view == null) {
				view = new FileStepView(this);
			}
			return view;
		}

		/**
		 * Branching depends on the filter chosen in the view. A PDF of the whole canvas from an
		 * editor without visible-area export needs page setup; raster formats from an
		 * output-sizeable editor go to the resolution step; every other combination ends the
		 * wizard here. The PDF test comes first, so it wins if both could apply.
		 */
		@Override
		public ClcWizardStepModel next() {
			if (getFileFilter() == ExportFileFilters.PDF_FILTER
					&& areaStepModel.getPrintSetting() == PrintSetting.CANVAS
					&& !ExportGraphicsAction.supportsVisibleAreaExport(editor)) {
				return pageSetupStepModel;
			}
			if ((getFileFilter() == ExportFileFilters.JPEG_FILTER || getFileFilter() == ExportFileFilters.PNG_FILTER || getFileFilter() == ExportFileFilters.TIFF_FILTER)
					&& editor instanceof OutputSizeableSvgProducer) {
				return sizeStepModel;
			}
			return null;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
			fireModelChanged();
		}

		/**
		 * Reads the filter straight from the view's chooser, which exists only after getView and
		 * that view's getUI have run.
		 */
		public FileFilter getFileFilter() {
			return view.getFileFilter();
		}

		public String getExtension() {
			return extension;
		}

		public void setExtension(String extension) {
			this.extension = extension;
			fireModelChanged();
		}
	}

	private class FileStepView extends ClcWizardStepView {
		private JTextField fileNameField;
		private ClcFileExportChooser fileChooser;

		public FileStepView(ClcWizardStepModel model) {
			super(model);
		}

		@Override
		public boolean commit() {
			// Going back skips validation, so the user can leave this step even with an empty or
			// invalid name.
			if (ExportGraphicsWizardModel.this.isMovingBackwards()) {
				return true;
			}

			if ("".equals(fileNameField.getText())) {
				return false;
			}
			ClcFileFilter filter = (ClcFileFilter) fileChooser.getFileFilter();
			((FileStepModel) getModel()).setExtension(filter.getFileExtension()[0]);
			// The path is built from the directory label and the name field rather than from the
			// chooser's own selection, since the chooser's name field is hidden.
			File selFile = new File(dirContLabel.getText() + File.separatorChar + fileNameField.getText());
			if (ClcFileExportChooser.checkIllegalChars(ui, selFile)) {
				fileNameField.requestFocus();
				return false;
			}
			((FileStepModel) getModel()).setFile(selFile);
			// The file is stored before this check, and commit succeeds only when the check
			// returns true.
			return ClcFileExportChooser.checkForFileExistance(fileChooser, selFile);
		}

		@Override
		public void updateUI() {
			final File file = ((FileStepModel) getModel()).getFile();
			final String extension = ((FileStepModel) getModel()).getExtension();
			// Only the directory of a remembered file is restored; the name field keeps the name
			// derived from the editor's object.
			if (file != null) {
				File dir = file.getParentFile();
				fileChooser.setCurrentDirectory(dir);
				fileChooser.ensureFileIsVisible(dir);
			}
			// Reapplying the filter is deferred to a later event-dispatch turn, and it happens
			// only if the chooser actually offers that filter for this editor.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (extension != null) {
						ClcFileFilter filter = ExportFileFilters.findFilterByExtension(extension);
						if (filter != null && fileChooser.hasFilter(filter)) {
							fileChooser.setFileFilter(filter);
						}
					}
				}
			});
		}

		public FileFilter getFileFilter() {
			return fileChooser.getFileFilter();
		}

		private JPanel ui;
		private JLabel dirContLabel;

		@Override
		public JComponent getUI() {
			if (ui == null) {
				// The default name is the edited object's name with illegal characters removed,
				// and the default directory is the user's home.
				final String name = editor.getObject().getName();
				final String dir = Platform.getUserHome();
				final String fileName = FileUtil.removeIllegalCharacters(name);
				JLabel label = new JLabel("Name:");
				JLabel dirLabel = new JLabel("Directory:");
				dirContLabel = new JLabel(dir);
				fileNameField = new JTextField(fileName);
				fileNameField.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// Intentionally empty.
					}
				});
				// The chooser's text callbacks are redirected to this view's own name field and
				// directory label, both updated on the event thread; a filter change calls
				// fireNextable because the following step depends on the chosen format.
				fileChooser = new ClcFileExportChooser("Export Graphics", fileName, fileName) {

					private static final long serialVersionUID = -8358173518210207828L;

					@Override
					protected void updateTextField(JTextField field, final String objectName) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								fileNameField.setText(objectName);
							}
						});
					}

					@Override
					protected String getFileNameFromField(JTextField field) {
						return fileNameField.getText();
					}

					@Override
					protected void updateDirectoryField(final String directoryName) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dirContLabel.setText(directoryName);
							}
						});
					}

					@Override
					protected void filterUpdated() {
						ExportGraphicsWizardModel.this.fireNextable();
					}

				};
				fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// Filters are added by editor ability. PDF becomes the default when offered;
				// otherwise JPEG, then SVG, is selected only if nothing but the accept-all filter
				// is set.
				if (editor instanceof ClcExportableEditor) {
					fileChooser.addChoosableFileFilter(ExportFileFilters.PDF_FILTER);
					fileChooser.setFileFilter(ExportFileFilters.PDF_FILTER);
				}
				if (editor instanceof ImageProducer) {
					fileChooser.addChoosableFileFilter(ExportFileFilters.PNG_FILTER);
					fileChooser.addChoosableFileFilter(ExportFileFilters.JPEG_FILTER);
					fileChooser.addChoosableFileFilter(ExportFileFilters.TIFF_FILTER);
					if (fileChooser.getFileFilter() == null || fileChooser.getFileFilter() == fileChooser.getAcceptAllFileFilter()) {
						fileChooser.setFileFilter(ExportFileFilters.JPEG_FILTER);
					}
				}
				if (editor instanceof SVGProducer) {
					fileChooser.addChoosableFileFilter(ExportFileFilters.SVG_FILTER);
					fileChooser.addChoosableFileFilter(ExportFileFilters.PS_FILTER);
					fileChooser.addChoosableFileFilter(ExportFileFilters.EPS_FILTER);
					if (fileChooser.getFileFilter() == null || fileChooser.getFileFilter() == fileChooser.getAcceptAllFileFilter()) {
						fileChooser.setFileFilter(ExportFileFilters.SVG_FILTER);
					}
				}
				// The accept-all filter is dropped and the chooser's own buttons are hidden, since
				// the wizard's buttons drive the step and commit casts the filter to
				// ClcFileFilter.
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setControlButtonsAreShown(false);
				removeFileStuff(fileChooser);
				ui = new JPanel();
				ui.setLayout(new GridBagLayout());
				ui.add(fileChooser, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 0, 2), 0, 0));
				ui.add(dirLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 2, 0, 7), 0, 0));
				ui.add(dirContLabel, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(7, 2, 0, 7), 0, 0));
				ui.add(label, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
				ui.add(fileNameField, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 7, 7), 0, 0));
			}
			return ui;
		}

		/**
		 * Walks the component tree recursively, hiding every text field and any label whose text
		 * starts with "file name" in any letter case, so only this view's own name field stays
		 * visible.
		 */
		private void removeFileStuff(Component comp) {
			if (comp instanceof JTextField) {
				comp.setVisible(false);
			}
			if (comp instanceof JLabel) {
				if (((JLabel) comp).getText().toLowerCase().startsWith("file name")) {
					comp.setVisible(false);
				}
			}

			if (comp instanceof Container) {
				Component[] children = ((Container) comp).getComponents();
				for (int i = 0; i < children.length; i++) {
					removeFileStuff(children[i]);
				}
			}
		}
	}

	/**
	 * Has no next override and no saved state; it only hosts the page setup controls.
	 */
	private class PageSetupStepModel extends ClcWizardStepModel {
		private PageSetupView view;

		public PageSetupStepModel() {
			setDescription("Page setup");
		}

		@Override
		public String getUniqueStepID() {
			return "page_setup";
		}

		@Override
		public ClcWizardStepView getView() {
			if (view == null) {
				view = new PageSetupView(this);
			}
			return view;
		}

	}

	private class PageSetupView extends ClcWizardStepView {
		private ClcWizardStepLayout view;

		public PageSetupView(ClcWizardStepModel model) {
			super(model);
		}

		@Override
		public boolean commit() {
			return true;
		}

		@Override
		public void updateUI() {
		}

		@Override
		public JComponent getUI() {
			if (view == null) {
				view = new ClcWizardStepLayout();
				StandardLayout layout = new StandardLayout();
				// A PrintDialog is built for the current area setting only to borrow its
				// page-setup panel and button, which are placed in this step's layout.
				PrintDialog printDialog = new PrintDialog(ExportGraphicsWizardModel.this.getManager().getCurrentMainFrame(), new PrintSetting[] { areaStepModel.getPrintSetting() }, ExportGraphicsWizardModel.this.getManager(), "null", null, 2);
				layout.add(printDialog.getPageSetupPanel(), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
				layout.add(new Panel(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0));
				layout.add(printDialog.getPageSetupButton(), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
				view.addComponentGroup("Page setup parameters", layout);
			}
			return view;
		}
	}

	/**
	 * Read after the wizard finishes; null if the file step never committed and no file was loaded
	 * from state.
	 */
	public File getFile() {
		return fileStepModel.getFile();
	}

	public FileFilter getFileFilter() {
		return fileStepModel.getFileFilter();
	}

}
