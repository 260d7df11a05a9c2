/*
 * Builds and shows GWT dialogs for plain messages and for errors with expandable details. Each
 * static show method creates a PopUp instance only to host an inner PopPanel. The PopPanel builds
 * its content into a scroll panel inside a WidgetDialog, then shows it either centered or next to
 * a widget. Error panels show the brief message as an HTML headline and put the details in a
 * collapsed disclosure panel. A bug-report button is added only for reportable errors when the
 * logged-in session is an admin.
 */
package com.zalvevio.client.thin.gui.dialogs;

import com.zalvevio.client.thin.gui.bugsubmission.BugSubmitDialog;
import com.zalvevio.client.thin.helper.ExceptionHelper;
import com.zalvevio.client.thin.helper.ExceptionInfo;
import com.zalvevio.client.thin.helper.LoginManager;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DisclosurePanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class PopUp {

  /**
   * Public so other classes can reuse this headline. It is decoded with its own mask sequence,
   * separate from the one used for the panel texts.
   */
  public static final String MSG_SIMPLE_POPUP_HEADLINE = decodeHeadline("");

  // Texts used by PopPanel, stored encoded
  private static final String DETAILS_HEADER = decodePanelText("");

  private static final String HTML_HEADLINE_MARKER = decodePanelText("");

  private static final String BUG_BUTTON_TEXT = decodePanelText("");

  private static final String SCROLL_PANEL_DEBUG_ID = decodePanelText("");

  private static final String SCROLL_PANEL_HEIGHT = decodePanelText("");

  private static final String CLOSE_BUTTON_TEXT = decodePanelText("");

  private static final String SCROLL_PANEL_WIDTH = decodePanelText("");

  private static final String INFO_DIALOG_TITLE = decodePanelText("");

  // XORs each character with a mask repeating every five characters
  private static String decodeHeadline(String text)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 119;
          break;
        case 1:
          mask = 127;
          break;
        case 2:
          mask = 71;
          break;
        case 3:
          mask = 60;
          break;
        default:
          mask = 34;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning lets equal decoded texts share one String instance.
    return new String(chars).intern();
  }

  // XORs each character with a mask repeating every five characters
  private static String decodePanelText(String text)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 122;
          break;
        case 1:
          mask = 51;
          break;
        case 2:
          mask = 64;
          break;
        case 3:
          mask = 122;
          break;
        default:
          mask = 18;
          break;
      }
      // XOR is its own inverse, so running a result through this method again gives back the
      // input.
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Plain message popup: msg is rendered as HTML markup, not escaped, and there is no details
   * section.
   */
  public static void showDialog(String msg) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, msg)).show();
  }

  public static void showDialog(String msg, Widget relativeTo) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, msg)).show(relativeTo);
  }

  /**
   * stacktrace may be null, in which case msg also serves as the details text. The bug-report
   * button may appear here.
   */
  public static void showErrorDialog(String action, String msg, String stacktrace) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, action, msg, stacktrace, true)).show();
  }

  public static void showErrorDialog(String action, ExceptionInfo info) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, action, info.message, info.stackTrace, true)).show();
  }

  /**
   * Same layout as showErrorDialog, but reportable is false, so the bug button is never added and
   * the report trace stays empty.
   */
  public static void showErrorDialogNoReport(String action, String msg, String stacktrace) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, action, msg, stacktrace, false)).show();
  }

  public static void showErrorDialogNoReport(String action, ExceptionInfo info) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, action, info.message, info.stackTrace, false)).show();
  }
  
  public static void showErrorDialog(String action, ExceptionInfo info, Widget relativeTo) {
	  PopUp pop = new PopUp();
      (pop.new PopPanel(true, true, action, info.message, info.stackTrace, true)).show(relativeTo);
  }
  
  public static void showErrorDialogNoReport(String action, ExceptionInfo info, Widget relativeTo) {
		  PopUp pop = new PopUp();
	      (pop.new PopPanel(true, true, action, info.message, info.stackTrace, false)).show(relativeTo);
	  }

  /**
   * An inner class so it can read the outer class's decoded constants. Each instance owns the one
   * WidgetDialog built in init.
   */
  private class PopPanel
  {
    private Widget body;

    private VerticalPanel content = new VerticalPanel();

    private HTML headline = new HTML();

    private VerticalPanel bodyWithBugButton = new VerticalPanel();

    private ScrollPanel scrollPanel;

    private Button bugSubmitButton;

    /**
     * Stays empty unless the error is reportable, so in that case the bug dialog would receive an
     * empty trace.
     */
    private String stacktrace = "";

    private boolean autoHide;

    private boolean modal;

    private String dialogTitle;

    private WidgetDialog dialog;

    /**
     * Must run after dialogTitle, autoHide and modal are assigned, because WidgetDialog copies
     * them when it is constructed here. Content is attached afterwards through
     * scrollPanel.setWidget.
     */
    private void init(final PopPanel that)
    {
      content.setSpacing(8);

      scrollPanel = new ScrollPanel();

      bugSubmitButton = new Button(BUG_BUTTON_TEXT);
      bugSubmitButton.addClickHandler(createBRClickListener());

      scrollPanel.ensureDebugId(SCROLL_PANEL_DEBUG_ID);

      scrollPanel.setSize(SCROLL_PANEL_WIDTH, SCROLL_PANEL_HEIGHT);
      // The last argument, true, turns on the glass overlay behind the dialog.
      dialog = new WidgetDialog(scrollPanel,dialogTitle,CLOSE_BUTTON_TEXT,autoHide,modal,true);
    }

    private ClickHandler createBRClickListener()
    {
      return new ClickHandler() {

        @Override
        public void onClick(ClickEvent event)
        {
          // Reads the field at click time, so it gets the trace chosen in the constructor.
          BugSubmitDialog bug = new BugSubmitDialog(stacktrace);

          bug.setVisible(true);
        }
      };
    }

    public void show()
    {
      // Center the dialog box in the browser client area.
      dialog.center();
      dialog.show();
    }
    
    /**
     * Shows the dialog next to the given widget instead of centering it in the browser window.
     */
    public void show(UIObject relativeTo)
    {
      // show the dialog box relative to some widget
      dialog.showRelativeTo(relativeTo);
    }

    public PopPanel(boolean autoHide, boolean modal, String msg)
    {
      this.dialogTitle = INFO_DIALOG_TITLE;
      init(this);
      headline.setHTML(msg);
      content.add(headline);
      scrollPanel.setWidget(content);
    }
    
    public PopPanel(boolean autoHide, boolean modal, String action, String briefMsg,
        String stacktrace, boolean reportable)
    {
      this.dialogTitle = action;
      this.autoHide = autoHide;
      this.modal = modal;

      // Falls back to the brief message when no trace is given. For example, with stacktrace null
      // and briefMsg "Timeout", the details read "Timeout". briefMsg itself must not be null,
      // because indexOf is called on it below.
      String stackTrace = stacktrace == null ? briefMsg : stacktrace;

      if (reportable)
      {
        this.stacktrace = stackTrace;
      }

      init(this);

      // Messages that contain the marker are taken as ready-made HTML. All other messages are
      // converted by stackTraceToHtml first.
      if (briefMsg.indexOf(HTML_HEADLINE_MARKER) > -1)
      {
        headline.setHTML(briefMsg);
      }
      else
      {
        headline.setHTML(ExceptionHelper.stackTraceToHtml(briefMsg));
      }

      // A multi-line trace such as "Error\n at X" goes into a left-aligned one-cell Grid as HTML.
      // A single line such as "Timeout" becomes a plain Label.
      if (stackTrace.indexOf("\n") > -1)
      {
        body = new Grid(1, 1);
        ((Grid) body).setHTML(0, 0, ExceptionHelper.stackTraceToHtml(stackTrace));
        ((Grid) body).getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
      }
      else
      {
        body = new Label(stackTrace);
      }

      DisclosurePanel disclosurePanel = new DisclosurePanel(DETAILS_HEADER);
      disclosurePanel.setAnimationEnabled(false);

      // Places the button above the details text.
      bodyWithBugButton.add(bugSubmitButton);
      bodyWithBugButton.add(body);


      content.add(headline);
      content.add(disclosurePanel);

      // isLoggedIn is checked first, so getLoginSession is only called for a logged-in user. Every
      // other case shows the details without the button.
      if (LoginManager.getManager().isLoggedIn())
      {
        if (reportable && LoginManager.getManager().getLoginSession().isAdmin())
        {
          disclosurePanel.setContent(bodyWithBugButton);          
        }
        else
        {
          disclosurePanel.setContent(body);
        }
      }
      else
      {
        disclosurePanel.setContent(body);
      }

      // Attaching content last means the dialog holds the finished layout.
      scrollPanel.setWidget(content);
    }
  }

}
