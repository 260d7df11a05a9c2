package com.zalvevio.client.thin.gui.dialogs;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.zalvevio.client.thin.gui.views.ThinExceptionsView;
import com.zalvevio.client.thin.helper.ILogoutListener;
import com.zalvevio.client.thin.helper.LoginManager;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTMLTable.CellFormatter;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupListener;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

import java.util.Date;

/**
 * The inspector that allows users to view the details of individual processes
 *
 */
public class ClcProcessInspector extends DialogBox implements ILogoutListener{

	private static final String[] inspectorLabels = {
        "0.XH\".C$B#\u001a\u00157 \u0011\u001c&\u0006\u0018)X\u0012+\u001c\u0007'",
        "\u001c\u001e;\u001d\u0011$\f\u001d\u001c6!$",
        "Y>?>\\\u000101O&J#G'H",
        "\u00129\u000e\u0006y\u0002\u0019\u001bU+\u001e",
        "v+#oQ*6'=\u000e\fmy",
        "\nk>ToLE\u00177n]\b\"[S^|",
        "0\"\u0001t\u0001\u0000W\ti\u0018~6%9:e?`?8",
        "\u00129\u000e\u0006z\u0001\u001aRO\\",
        "\u0013?\u0005\u0007x\u0007\u001aRN",
        "\u0013?\u0005\u000es\u000f\f\u001da",
        "|#\u000015r/uIO\u00162\u0003\u0006*s|#\u0000 8^:\\*|bwN",
        ".W[X.9<5eb]`(9Vb\u0011",
        "v+,\u007f7j[.\u0014a(;@",
        ".\"\u0007~,\u001dY.\r\f!)&",
        "|n\u0005\u0003t\u001e\\\u0015\u0012\u0010]",
        "*<>\u000e1Z\u001e\\36Q\u001c\u000b\u000e`~\u0010:\u0003\u0007e",
        "\n\"8P;<w\u001a\u001aU\u001f^5;Q?9*\u0002u"};
	
	/**
	 * create a new ClcProcessInspector
	 * 
	 * @param r reference to the process
	 */
	
	public ClcProcessInspector(ClcProcessReflection r){
		this(r, null);
	}
	/**
	 * create a new ClcProcessInspector
	 * 
	 * @param r reference to the process
	 * @param w reference to the widget that started the Inspector
	 */
	
	public ClcProcessInspector(ClcProcessReflection r, Widget w){
		super(true);
		super.setAnimationEnabled(true);
		super.addStyleName(inspectorLabels[11]);
		super.setText(inspectorLabels[5] +r.getDescription());
		Tree root = new Tree();
		TreeItem simple = new TreeItem(SafeHtmlUtils.fromTrustedString(inspectorLabels[12]));
		root.addItem(simple);
		root.addItem(new ThinExceptionsView(r.getProcessExceptions()));
		root.setAnimationEnabled(true);
		Grid details = new Grid(15,2);
		details.setWidget(0,0, new Label(inspectorLabels[7]));
		details.setWidget(0,1, new Label(r.getUsername()));
		details.setWidget(1,0, new Label(inspectorLabels[16]));
		details.setWidget(1,1, new Label(r.getDescription()));
		details.setWidget(2,0, new Label(inspectorLabels[8]));
		details.setWidget(2,1, new Label(r.getProcessID()));
		details.setWidget(3,0, new Label(inspectorLabels[2]));
		details.setWidget(3,1, new Label(r.getStatusDescription()));
		details.setWidget(4,0, new Label(inspectorLabels[4]));
		details.setWidget(4,1, new Label(DateTimeFormat.getShortDateTimeFormat().format(new Date(r.getCreationTime()))));
		details.setWidget(5,0, new Label(inspectorLabels[1]));
		details.setWidget(5,1, new Label(DateTimeFormat.getShortDateTimeFormat().format(new Date(r.getJobStartTime()))));
		details.setWidget(6,0, new Label(inspectorLabels[10]));
		details.setWidget(6,1, new Label(new Integer(r.getProgress()).toString()));
		details.setWidget(7,0, new Label(inspectorLabels[3]));
		details.setWidget(7,1, new Label(Boolean.toString(r.isStoppable())));
		details.setWidget(8,0, new Label(inspectorLabels[0]));
		details.setWidget(8,1, new Label(Boolean.toString(r.isSuspendable())));
		details.setWidget(9,0, new Label(inspectorLabels[14]));
		details.setWidget(9,1, new Label(Boolean.toString(r.isDone())));
		details.setWidget(10,0, new Label(inspectorLabels[9]));
		details.setWidget(10,1, new Label(Boolean.toString(r.isSuspended())));
		details.setWidget(11,0, new Label(inspectorLabels[15]));
		details.setWidget(11,1, new Label(Boolean.toString(r.isRequeueable())));
		details.setWidget(12,0, new Label(inspectorLabels[6]));
		details.setWidget(12,1, new Label(r.getExecutingServerDescription()));
		details.setWidget(13,0, new Label(inspectorLabels[13]));
		details.setWidget(13,1, new Label(r.getLastPostedMessage()));
		CellFormatter formatter = details.getCellFormatter();
		formatter.setWordWrap(7, 1, true);
		
		simple.addItem(details);
		super.setWidget(root);
		
		if(w != null){
			posistionPop(w, this);
		}else{
			super.center();
		}
		LoginManager.getManager().addListener(this);
		super.addPopupListener(new PopupListener() {
			@Override
			public void onPopupClosed(PopupPanel sender, boolean autoClosed) {
				LoginManager.getManager().removeListener(ClcProcessInspector.this);
			}
		});
	}

	@Override
	public void logoutFailed(Throwable caught) {
		
	}

	@Override
	public boolean logoutImminent(CLCClientSession session) {
		return true;
	}

	
	@Override
	public void logoutSucceeded() {
		super.clear();
		super.setVisible(false);
	}
	
	/*
	 * Places the pop up 150 pixels to the left and 10 pixels down of the main widget
	 */
	private static void posistionPop(Widget w, DialogBox p){
		p.setPopupPosition(w.getAbsoluteLeft()-150, w.getAbsoluteTop()+10);
	}
}
