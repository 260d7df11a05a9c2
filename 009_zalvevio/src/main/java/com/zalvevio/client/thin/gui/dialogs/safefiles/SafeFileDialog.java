/*
 * Opens a confirmation dialog that wraps a SafeFileBrowser and reports the chosen safe file
 * location to a caller's listener. The browser reports each tree selection to an inner listener.
 * Depending on the FileAcceptor, that listener either stores the item and enables OK, or clears
 * the stored item and disables OK. On confirm the stored item goes to the caller; otherwise null
 * does. The dialog is shown from the constructor, so creating an instance is enough to display it.
 */
package com.zalvevio.client.thin.gui.dialogs.safefiles;

import com.zalvevio.client.thin.gui.dialogs.ConfirmationDialog;
import com.zalvevio.client.thin.gui.dialogs.DialogCallBack;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;

/**
 * Dialog for choosing a safe file location.
 */
public class SafeFileDialog {

	private SafeFileBrowser safeFileBrowser;
	private ConfirmationDialog confirmationDialog;
	/**
	 * The last acceptable item picked in the tree; it is null while nothing acceptable is
	 * selected, and it is what OK sends to the caller.
	 */
	private SafeFileLocation selection;

	public SafeFileDialog(SelectionChangeListener listener, FileAcceptor fileAcceptor){
		showDialog(listener, fileAcceptor);		
	}


	public SafeFileDialog(SelectionChangeListener safeFileListener) {
		// Without an explicit acceptor, only files can be chosen.
		showDialog(safeFileListener, FileAcceptor.ONLY_FILES);
	}


	private void showDialog(final SelectionChangeListener icb,  
			final FileAcceptor fileAcceptor
	) {

		selection = null; //initial selection
		confirmationDialog = new ConfirmationDialog();

		SelectionChangeListener sfb = 
			new SelectionChangeListener() {			
			@Override
			public void elementSelected(SafeFileLocation item) {

				// Directories

				if( item.isDirectory() ){

					// Directories count only for FILES_AND_DIRECTORIES or ONLY_DIRECTORIES; under
					// ONLY_FILES, clicking a folder after a file clears the earlier file, so it is
					// not returned.
					if (
							fileAcceptor.equals(FileAcceptor.FILES_AND_DIRECTORIES) 
							|| fileAcceptor.equals(FileAcceptor.ONLY_DIRECTORIES)
					)
					{

								//if button not enabled, enable it
								confirmationDialog.setOkButtonEnabled(true);
								selection = item;
								
					}

					else 

					{ 

								//if button enabled, disable it						
								confirmationDialog.setOkButtonEnabled(false);
								selection = null;
								
					}

				}
				
				// Files
				
				else 
				{

					// Files count only for FILES_AND_DIRECTORIES or ONLY_FILES.
					if (
							fileAcceptor.equals(FileAcceptor.FILES_AND_DIRECTORIES) 
							|| fileAcceptor.equals(FileAcceptor.ONLY_FILES)
					)
					{

						confirmationDialog.setOkButtonEnabled(true);
						selection = item;

					}

					else 

					{
						confirmationDialog.setOkButtonEnabled(false);
						selection = null;
					}

				}

			}

		};

		safeFileBrowser = new SafeFileBrowser(sfb);


		DialogCallBack cb = 
			new DialogCallBack(){			
			@Override
			public void dialogConfirmed(boolean confirmed, String message) {

				if(confirmed){
					icb.elementSelected(selection);
				} else {
					// Cancelling reports null, the same value the caller gets for an empty
					// selection.
					icb.elementSelected(null);
				}

			}

		};

		// OK starts disabled and is enabled only once the tree reports an acceptable item.
		confirmationDialog.setOkButtonEnabled(false);

		confirmationDialog.showConfirmationDialogWithWidget(cb, null, 
				dialogStrings[1], 
				safeFileBrowser, dialogStrings[2], dialogStrings[0]);


	}


	private static final String[] dialogStrings;
	static{
		//decode the obfuscated dialog texts
		String[] strings = new String[] {"", "", ""};
		for(int i=0;i<strings.length;i++){
			char[] chars = strings[i].toCharArray();
			for(int j=0;j<chars.length;j++){chars[j] ^= (char)(((j%5==0)?81:((j%5==1)?74:((j%5==2)?122:((j%5==3)?17:65)))));}
			strings[i] = new String(chars).intern();
		}
		dialogStrings = strings;
	}

}
