/*
 * Lists every configured safe file directory as a row that holds its SafeFileEditor and a delete
 * button. The editors and buts lists run parallel to the rows and hold the working state. Deleting
 * a row removes its entries from both lists, rewrites the model's directory list from the
 * remaining editors, rebuilds all rows from that list and then asks the parent editor to write the
 * safe files settings.
 */
package com.zalvevio.client.thin.gui.admin.safefiles;

import com.zalvevio.client.thin.gui.admin.Controllable;
import com.zalvevio.client.thin.gui.admin.ServerConfigurationEditor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.ArrayList;
import java.util.List;

public class SafeFilesEditor extends VerticalPanel implements Controllable {
   private VerticalPanel rootPanel;
   private SafeFileDirectories conf;
   private ArrayList<SafeFileEditor> editors;
   private ArrayList<Button> buts;
   private ServerConfigurationEditor motherEditor;   
   /**
    * Label for each row's delete button, set once by the static block below.
    */
   private static final String deleteButtonText;

   // XOR-decodes the obfuscated string constant
   static {
       // A single pass XORs each character with a key chosen by its position modulo 5.
       char encoded[] = "".toCharArray();
       int length = encoded.length;
       char buffer[];
       int pos = 0;
       int end = length;
       buffer = encoded;
       do{
           char original = buffer[pos];
           char key;
           switch(pos % 5){
               case 0:
                   key = 'U';
                   break;

               case 1:
                   key = '\n';
                   break;

               case 2:
                   key = 'A';
                   break;

               case 3:
                   key = '\007';
                   break;

               default:
                   key = 'C';
                   break;
           }
           buffer[pos] = (char)(original ^ key);
           pos++;
       }while(pos < end);
       deleteButtonText = (new String(buffer)).intern();
   }



   public SafeFilesEditor(ServerConfigurationEditor _motherEditor, SafeFileDirectories _conf){


       motherEditor = _motherEditor;

       rootPanel = new VerticalPanel();
       editors = new ArrayList<SafeFileEditor>();
       buts = new ArrayList<Button>();

       conf = _conf;

       add(rootPanel);

       buildGuiFromModel();
   }
   /**
    * Clears all rows and both lists before adding one row per model entry again, so repeated calls
    * do not duplicate rows; the new editors replace the earlier ones.
    */
   private void buildGuiFromModel() {
       List<SafeFileDirectory> s = conf.getSafeFileDirectories();
       editors.clear();
       buts.clear();
       rootPanel.clear();
       for(SafeFileDirectory sfe:s){
           addPathEditor(sfe);
       }
   }
   private void addPathEditor(SafeFileDirectory _sfd){
       SafeFileEditor sfe = new SafeFileEditor(_sfd);
       Grid grid = new Grid(1,2);
       Button bx = createDeleteButton(sfe);
       editors.add(sfe);
       buts.add(bx);
       grid.setWidget(0,0,sfe);
       grid.setWidget(0,1,bx);
       rootPanel.add(grid);
   }
   /**
    * Each handler captures its own editor and its own button, so a click drops only this row's
    * entries from the parallel lists.
    */
   private Button createDeleteButton(final SafeFileEditor sfe) {
       final Button b = new Button(deleteButtonText);
       b.addClickHandler(new ClickHandler(){

           @Override
           public void onClick(ClickEvent event) {
               editors.remove(sfe);
               buts.remove(b);
               // The model update must come before the rebuild, because buildGuiFromModel clears
               // editors and reads the model list.
               updateModelFromGui();
               buildGuiFromModel();
               motherEditor.writeSafeFilesServerSettings();
           }

       });
       return b;
   }
   /**
    * Empties the model's list and refills it with each remaining editor's directory, trimming the
    * path first; for example " /data " is stored as "/data".
    */
   private void updateModelFromGui() {
       List<SafeFileDirectory> sfd = conf.getSafeFileDirectories();
       sfd.clear();
       for(SafeFileEditor sfe:editors){
          SafeFileDirectory s = sfe.getSafeFileDirectory();
          s.setConfiguredSafeDirectoryPath(s.getConfiguredSafeDirectoryPath().trim());
          sfd.add(s);
       }
   }
   /**
    * Toggles every editor and every delete button currently listed.
    */
   @Override
   public void setEnabled(boolean t){
       for(SafeFileEditor sfe:editors)
           sfe.setEnabled(t);
       for(Button b:buts)
           b.setEnabled(t);
   }

}
