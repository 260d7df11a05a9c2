/*
 * Shows the scheduled commands of the current session as a grid, one row per command with its
 * name, version, an IntervalEditor and a delete button. populate fetches the list asynchronously
 * from the process service and redraws the grid on success. Deleting a row calls the service with
 * that command's schedule id and, once the call succeeds, calls populate again so the grid matches
 * the server's list. Failures in either call are passed to ExceptionHelper.
 */
package com.zalvevio.client.thin.gui.admin.schedule;

import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.helper.ServiceLocator;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.ClickListener;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public class ScheduleEditor extends VerticalPanel{
    /**
     * Text placed before the command name on each delete button, set by the static block.
     */
    private static final String buttonPrefix;

    public void populate(){
       ServiceLocator.getProcessService().getScheduledCommands(LoginManager.getManager().getSessionID(),new AsyncCallback<List<ScheduledCommand>>(){

            @Override
            public void onFailure(Throwable t) {
            	ExceptionHelper.dealWithThrowable(t);
            }

            @Override
            public void onSuccess(List<ScheduledCommand> scs) {
                buildGui(scs);
            }

       });
    }
    private void buildGui(List<ScheduledCommand> sd){
        // Clearing first removes the previous grid, so a null list leaves the panel empty.
        clear();
        introspecTest();
        if(sd == null) return;
        // The grid has one row per command, and i gives each command its row, so three commands
        // fill rows 0 to 2.
        Grid g = new Grid(sd.size(),5);
        int i = 0;

        for(ScheduledCommand s:sd)
            addTo(s,g,i++);
        add(g);
    }
    private void addTo(ScheduledCommand sd, Grid g, int r){

        g.setWidget(r,0,new HTML(sd.getCommandReference().getName()));
        // The version is shown through Double.toString, so a version of 2 appears as 2.0.
        g.setWidget(r,1,new Label(Double.toString(sd.getCommandReference().getVersion())));
        g.setWidget(r, 2, new IntervalEditor(sd));
        g.setWidget(r, 3, createDeleteButton(sd));
    }
    private Widget createDeleteButton(final ScheduledCommand s){
        // For a command named backup, the label is the prefix followed directly by backup, with no
        // separator added.
        Button y = new Button(buttonPrefix + s.getCommandReference().getName());
        y.addClickListener(new ClickListener(){
            public void onClick(Widget sender){
                deleteScheduledCommand(s.getScheduleId());
            }
        });
        return y;
    }
    private void deleteScheduledCommand(String scid){
      ServiceLocator.getProcessService().deleteScheduledCommand(LoginManager.getManager().getSessionID(), scid,new AsyncCallback(){

            @Override
            public void onFailure(Throwable Throwable) {
              ExceptionHelper.dealWithThrowable(Throwable);
            }

            @Override
            public void onSuccess(Object o) {
               populate();
            }

       });
    }
    private void introspecTest(){
    }


    // XOR-decodes the obfuscated string constant
    static {
        // A single pass XORs each character with one of five keys, picked by its position modulo
        // 5.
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
                    key = '"';
                    break;

                case 1:
                    key = 'l';
                    break;

                case 2:
                    key = 'T';
                    break;

                case 3:
                    key = 'v';
                    break;

                default:
                    key = '@';
                    break;
            }
            buffer[pos] = (char)(original ^ key);
            pos++;
        }while(pos < end);
        buttonPrefix = (new String(buffer)).intern();
    }
}
