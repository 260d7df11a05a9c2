package com.zalvevio.api.free.gui.components;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * <CODE>JFileChooser</CODE> sub-class.
 * @clcapi
 * @clcm
 */
public class ClcFileChooser extends JFileChooser
{ 
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a JFileChooser pointing to the default directory provided by the Toolkit
	 */
	public ClcFileChooser() {
		super();
	}
	
	public ClcFileChooser(String directory,FileSystemView fsv ){
		super(directory,fsv);		
	}
	
	/**
	 * Uses the platform's default FileSystemView.
	 */
	public ClcFileChooser(String directory ){
		super(directory,FileSystemView.getFileSystemView());
	}
	
	public ClcFileChooser(File file ){
		super(file);
	}
	public ClcFileChooser( File file,FileSystemView fsv ){
		super (file,fsv );
	}
	/**
	 * Starts in the default directory, browsed through fsv.
	 */
	public ClcFileChooser(FileSystemView fsv) {
		super (fsv);		
	}

}
