/*
 * Export file chooser that fills the file name field with the object name and keeps that name's
 * extension in step with the selected file filter. It finds the look-and-feel's name field by
 * walking its component tree, and reacts to filter, selection and directory changes through a
 * property listener. Subclasses hook in through filterUpdated, updateDirectoryField and the two
 * field accessors, which all name-field reads and writes go through. It also records whether the
 * user approved, and offers static checks for overwriting and for illegal file name characters.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * A file export chooser, handling some messages and setting filters and such.
 */
public class ClcFileExportChooser extends ClcFileChooser {

	private static final long serialVersionUID = 6355559034198076515L;
	/**
	 * Name being built during a filter change; it is set on the event thread and read again by the
	 * runnable queued with invokeLater.
	 */
	private String currentFileName = null;
	
	public ClcFileExportChooser(String dialogTitle, String currentDirectoryPath, String objectName)
	{		
		this(dialogTitle,currentDirectoryPath,objectName,"");
	}

	public ClcFileExportChooser(String dialogTitle, String currentDirectoryPath, String objectName, FileSystemView fileSystemView)
	{		
		this(dialogTitle,currentDirectoryPath,objectName,"", fileSystemView);
	}
	
	public ClcFileExportChooser(String dialogTitle, String currentDirectoryPath, String objectName, String extensionName)
	{
		super(currentDirectoryPath);
		init(dialogTitle, objectName, extensionName);
	}
	
	public ClcFileExportChooser(String dialogTitle, String currentDirectoryPath, String objectName, String extensionName, FileSystemView fsv)
	{
		super(fsv);
		init(dialogTitle, objectName, extensionName);
	}
	
	/**
	 * Starts in the chooser's default directory.
	 */
	public ClcFileExportChooser(String dialogTitle, String objectName)
	{
		init(dialogTitle, objectName, "");
	}
	
	private void init(String dialogTitle, final String objectName, String extensionName)
	{
		setDialogTitle(dialogTitle);
				
		if(objectName!=null)
		{
			// Depth-first search for the first JTextField inside the chooser, taken to be the file
			// name field.
			final JTextField field = (JTextField) findJTextField(this);
			// Adds the extension only when it contains a dot: object "report" with "tar.gz" gives
			// "report.tar.gz", while "csv" leaves just "report".
			if(StringTools.isEmptyOrNull(extensionName)==false && extensionName.indexOf('.')>=0)
			{
				// use default extensionName from function parameters
				updateTextField(field,objectName+"."+extensionName);
			}
			else
			{
				// use object name only
				updateTextField(field,objectName);
			}
		}
		
		addPropertyChangeListener(new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {

				final JTextField field = (JTextField) findJTextField(ClcFileExportChooser.this);

				if(evt.getPropertyName().equals("fileFilterChanged"))
				{
					Object object = evt.getNewValue();

					if(object instanceof ClcFileFilter)
					{
						// Only the first extension of the filter is used.
						final String extension = ((ClcFileFilter)object).getFileExtension()[0];

						currentFileName = getFileNameFromField(field);

						SwingUtilities.invokeLater(
								new Runnable()
								{
									public void run()
									{
										// If the name read when the event fired was empty, the
										// field is read again at the time the runnable executes.
										if(currentFileName.equals("")) currentFileName = getFileNameFromField(field);

										int index = currentFileName.lastIndexOf('.');

										// "data.txt" with extension csv becomes "data.csv" and
										// "data" becomes "data.csv". A name equal to the object
										// name always gets the extension appended, so object
										// "v1.2" gives "v1.2.csv" instead of "v1.csv".
										if(index<0 || currentFileName.equals(objectName)){

											currentFileName = currentFileName+"."+extension;

										} else {

											String pref = currentFileName.substring(0,index);
											currentFileName = pref+"."+extension;					
										}

										updateTextField(field,currentFileName);
									}
								}
						);					    
					}
					else
					{
						// Any other filter swaps in the extensionName given at construction:
						// "data.csv" with "xml" gives "data.xml", and a name without a dot gets
						// ".xml" appended.
						currentFileName = ClcFileExportChooser.this.getFileNameFromField(field);

						int index = currentFileName.lastIndexOf(".");

						if(index>=0)
						{
							String filename = currentFileName.substring(0,index);
							currentFileName = filename+"."+extensionName;
						}
						else
						{
							currentFileName = currentFileName+"."+extensionName;
						}					    

						SwingUtilities.invokeLater(
								new Runnable()
								{
									public void run()
									{
										updateTextField(field,currentFileName);
									}
								}
						);

					}

					// Runs immediately, before the deferred field updates have been applied.
					filterUpdated();
				}
				else if(evt.getPropertyName().equals("SelectedFileChangedProperty") || evt.getPropertyName().equals("directoryChanged"))
				{
					Object object = evt.getNewValue();

					if(object != null)
					{
						File f = new File(object.toString());
						

						if(f.isDirectory())
						{
							// update directory label
							updateDirectoryField(object.toString()); 
						}
						else
						{
							File parent = f.getParentFile();
							
							if(parent!=null)
							{
								// update directory label
								updateDirectoryField(parent.getPath());
								updateTextField(field,f.getName());
							}
							else 
							{
								updateDirectoryField(f.getAbsolutePath()); 
							}
						}
					}
				}

			}

		});

	}

	/**
	 * Hook run after every filter change; it does nothing here.
	 */
	protected void filterUpdated()
	{
	}

	/**
	 * Hook for showing the current directory; it does nothing here.
	 */
	protected void updateDirectoryField(String directoryName) 
	{
	}
	
	protected String getFileNameFromField(JTextField field)
	{
		return field.getText();
	}
	
	protected void updateTextField(JTextField field, String objectName)
	{
		field.setText(objectName);
	}

	/**
	 * Checks the component itself first, then its children in order, recursing; it returns null
	 * when no text field is found.
	 */
	private Component findJTextField(Component comp)
	{	
		if(comp instanceof JTextField)
		{
			return comp;
		}
		
		if(comp instanceof Container)
		{
			Component[] components = ((Container)comp).getComponents();
			
			for(int i=0; i<components.length; ++i)
			{
				Component inner = findJTextField(components[i]);
				if(inner!=null) return inner;
			}
		}

		return null;
	}
    /**
     * Starts false, is set true by approveSelection and set back to false by cancelSelection.
     */
    private boolean userApproved=false;

    /**
     * Final, so no subclass can approve without also setting the flag.
     */
    public  final void approveSelection() {
        userApproved=true;
        super.approveSelection();
    }

    public void cancelSelection() {
        userApproved=false;
        super.cancelSelection();
    }

    public final boolean userApproved() {
        return userApproved;
    }
    
    /**
     * Shows a dialog that asks if the file should be replaced 
     * if the file already exists. The user is asked whether it should be 
     * replaced. 
     * Returns true if the user answered yes. False otherwise.<P>
     * Use this method when saving to a file.
     * @param file the file to check
     * @param parent the parent component - used for centering
     * @return true if user approved to overwrite an existing file
     */
    public static final boolean checkForFileExistance(Component parent, File file) {
    	if (file.exists()) {
    		// Returns true only when the dialog answer equals 3; a file that does not exist
    		// returns true without asking.
    		int ans = ClcMessages.showConfirm(parent, "File \""+file.getName()+"\" already exists. Do you want to replace it?", "Export", 0);
    		return ans==3;
    	}
    	return true;
    }
    
    /**
     * True means the name was rejected, after the error listing the forbidden characters has been
     * shown, which is the opposite sense of checkForFileExistance.
     */
    public static boolean checkIllegalChars(Component parent, File file)
    
    {
    	if(FileUtil.checkForIllegalCharacters(file.getName())) {
    		ClcMessages.showError(parent, "Export", "The chosen filename contains some illegal characters. The following characters are not accepted:\n\n" + FileUtil.getIllegalFileNameCharactersString());
    		return true;
    	}
    	return false;
    }
    	
    public final boolean hasFilter(FileFilter filter)
    { 
        FileFilter[] filterList = getChoosableFileFilters();

        for(int i=0;i<filterList.length;i++)
        {
            FileFilter fileFilter = filterList[i];
            
            // Compares by identity, so an equal but distinct filter instance is not found.
            if(fileFilter == filter)
            {
                return true;
            }
        }
        
        return false;
    }

    
}
