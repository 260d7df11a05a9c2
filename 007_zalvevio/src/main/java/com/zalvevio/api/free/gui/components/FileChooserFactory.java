package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;

/**
 * Static utility methods for getting {@link JFileChooser} instances
 * 
 */
public final class FileChooserFactory {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, FileChooserFactory.class
			.getSimpleName());
	/**
	 * Last folder picked in askUserForLocalDestinationFolder. It is shared by every caller and
	 * used as the starting folder next time. It is not synchronized.
	 */
	private static File currentDirectory = null;


	private FileChooserFactory() {
		// hidden constructor
	}

	/**
	 * Returns a builder for JFileChooser instances. Note it does not add any
	 * FileFilter
	 * 
	 * @return a builder for JFileChooser instances
	 */
	public static JFileChooserBuilder begin() {
		return new JFileChooserBuilder();
	}

	/**
	 * Builder pattern for JFileChooser help
	 * 
	 */
	public static class JFileChooserBuilder {

		private File directory = null;
		private FileSystemView fileSystemView = null;
		/**
		 * Starts as the no-op approver, so the chooser's approveSelection override never sees a
		 * null approver.
		 */
		private SelectionApprover selectionApprover = nullSelectionApprover;
		private boolean readOnly = false;
		private boolean hideControlButtons = false;

		public JFileChooser done() {
			JFileChooser jfc = createJFileChooser(directory, fileSystemView,
					selectionApprover, readOnly, hideControlButtons);
			return jfc;
		}

		public JFileChooserBuilder setDirectory(File directory) {
			this.directory = directory;
			return this;
		}

		public JFileChooserBuilder setHideControlButtons(boolean hide) {
			hideControlButtons = hide;
			return this;
		}

		public JFileChooserBuilder setDirectory(String directory) {
			this.directory = directory == null ? null : new File(directory);
			return this;
		}

		public JFileChooserBuilder setFileSystemView(
				FileSystemView fileSystemView) {
			this.fileSystemView = fileSystemView;
			return this;
		}

		public JFileChooserBuilder setSelectionApprover(
				SelectionApprover selectionApprover) {
			// Null maps back to the no-op approver, keeping the approver non-null.
			this.selectionApprover = selectionApprover == null ? nullSelectionApprover
					: selectionApprover;
			return this;
		}


		public JFileChooserBuilder setReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}

	}

	/**
	 * Hook to be able to receive callbacks from a valid selection being made by
	 * the user
	 * 
	 */
	public static interface SelectionApprover {
		/**
		 * This method is called after a successful selection has been made.
		 * 
		 * @param fileChooser
		 *            the file chooser with which the user made the selection
		 */
		public void approveSelection(JFileChooser fileChooser);
	}

	private static SelectionApprover nullSelectionApprover = new SelectionApprover() {
		public void approveSelection(JFileChooser fileChooser) {
		// doing nothing
		}
	};

	/**
	 * Depth-first search that hides only the first JButton whose text or tooltip matches. It
	 * returns true once one is hidden, so the enclosing searches stop there.
	 */
	private static boolean hideButton(Container container, String text,
			String toolTipText) {
		for (Component c : container.getComponents()) {
			if (c instanceof JButton) {
				JButton jButton = (JButton) c;
				if ((jButton.getText() != null && jButton.getText().equals(text))
						|| (jButton.getToolTipText() != null && jButton
								.getToolTipText().equals(toolTipText))) {
					jButton.setVisible(false);
					c.getParent().validate();
					return true;
				}
			} else if (c instanceof Container) {
				if (hideButton((Container) c, text, toolTipText)) {
					return true;
				}
			}
		}
		return false;
	}

	private static JFileChooser createJFileChooser(File currentDirectory,
			FileSystemView fsv, SelectionApprover selectionApprover,
			boolean readOnly, boolean hideControlButtons) {
		// The read-only flag is a global UI default. It is set only while the chooser is built and
		// then put back, so other choosers keep the earlier value.
		Boolean old = UIManager.getBoolean("FileChooser.readOnly");

		UIManager.put("FileChooser.readOnly", readOnly);
		JFileChooser fileChooser = createJFileChooserHelper(currentDirectory,
				fsv, selectionApprover);

		// for removing create new folder button
		if (Platform.isMacOSX() && readOnly) {
			// Matches on the button's label or tooltip, so it only finds the button when those
			// strings match the look and feel's.
			hideButton(fileChooser, "New Folder", "Create New Folder");
		}
		if (hideControlButtons) {
			// Without Approve and Cancel buttons, quick navigation is added to the chooser
			// instead.
			fileChooser.setControlButtonsAreShown(false);
			JFileChooserHelper.addQuickNavigationToJFileChooser(fileChooser);
		}
		UIManager.put("FileChooser.readOnly", old);
		return fileChooser;
	}

	private static JFileChooser createJFileChooserHelper(File currentDirectory,
			FileSystemView fileSystemView, final SelectionApprover selectionApprover) {
		// Both subclasses call super first, so the chooser finishes its own approval before the
		// approver is called back with it.
		try {
			return new ClcFileChooser(currentDirectory, fileSystemView) {
				@Override
				public void approveSelection() {
					super.approveSelection();
					selectionApprover.approveSelection(this);
				}
			};
		} catch (Exception e) {
			// fall back to a simple file system view
			return new ClcFileChooser(currentDirectory, new SimpleFileSystemView(
					currentDirectory)) {
				@Override
				public void approveSelection() {
					super.approveSelection();
					selectionApprover.approveSelection(this);
				}
			};
		}
	}

	/**
	 * Looking for a ClcFileChooser where the user can type in a file name (and there is no filefilter).
	 * This would typically be used in a command line that takes a "save as" file.
	 */
	public static ClcFileExportChooser getClcFileExportChooser(String dialogTitle, String currentDirectoryPath, String objectName) {
		try {
			// A null path uses the constructor that takes no starting directory.
			if(currentDirectoryPath != null) {
				return new ClcFileExportChooser(dialogTitle, currentDirectoryPath, objectName);	
			} else {
				return new ClcFileExportChooser(dialogTitle, objectName);
			}
		} catch(Exception e) {
			LOGGER.error("", e);
			// The fallback passes currentDirectoryPath even when it is null.
			return new ClcFileExportChooser(dialogTitle, currentDirectoryPath, objectName, new SimpleFileSystemView());
		}
	}


	/**
	 * Pops up a dialog asking the user for a directory to use as the local
	 * destination.
	 *
	 * @param manager
	 *            the current WorkbenchManager
	 * @param dialogTitle
	 *            the title for the dialog
	 * @return the selected directory. If the user cancels, the Optional is
	 *         empty.
	 */
	public static Optional<Path> askUserForLocalDestinationFolder(WorkbenchManager manager, String dialogTitle) {
		final JFrame parentUI = manager.getCurrentMainFrame();
		final File[] selectedFiles;

		// On macOS the native folder dialog is used instead of a Swing chooser.
		if (Platform.isMacOSX()) {
			selectedFiles = getFolderNativeDialog(parentUI, dialogTitle);
		} else {
			JFileChooser chooser = begin().setDirectory(currentDirectory).done();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setDialogTitle(dialogTitle);
			int dlgRes = chooser.showSaveDialog(parentUI);
			if (dlgRes != JFileChooser.APPROVE_OPTION) {
				return Optional.empty();
			}
			if (chooser.getSelectedFile() != null) {
				selectedFiles = new File[] { chooser.getSelectedFile() };
			} else {
				// Approving with no file selected is handled like a cancel below.
				selectedFiles = new File[0];
			}
		}

		// Only exactly one file counts as a choice. The native dialog gives an empty array when
		// cancelled.
		if (selectedFiles.length == 1) {
			File selectedFolder = selectedFiles[0];
			// Remembered as the starting folder for the next call.
			currentDirectory = selectedFolder;
			return Optional.of(selectedFolder.toPath());
		} else {
			// user cancelled
			return Optional.empty();
		}
	}

	/**
	 * Shows the native AWT file dialog in directory selection mode.
	 * 
	 * @param parent
	 *            the parent frame of the dialog
	 * @param dialogTitle
	 *            title of the dialog
	 * @return the selected folders
	 */
	private static File[] getFolderNativeDialog(Frame parent, String dialogTitle) {
		String fileDialogForDirectoriesProperty = "apple.awt.fileDialogForDirectories";
		String orgPropertyValue = System.getProperty(fileDialogForDirectoriesProperty);
		// This property makes the macOS AWT FileDialog pick folders instead of files. The previous
		// value is restored below, or cleared if it was unset.
		System.setProperty(fileDialogForDirectoriesProperty, "true");
		FileDialog fileDialog = new FileDialog(parent, dialogTitle, FileDialog.LOAD);
		fileDialog.setMultipleMode(false);
		if (currentDirectory != null) {
			fileDialog.setDirectory(currentDirectory.getAbsolutePath());
		}
		fileDialog.pack();
		fileDialog.setLocationRelativeTo(parent);
		// FileDialog is modal, so this blocks until the user closes it, and getFiles reads the
		// result afterwards.
		fileDialog.setVisible(true);

		File[] files = fileDialog.getFiles();

		if (orgPropertyValue != null) {
			System.setProperty(fileDialogForDirectoriesProperty, orgPropertyValue);
		} else {
			System.clearProperty(fileDialogForDirectoriesProperty);
		}
		return files;
	}
}
