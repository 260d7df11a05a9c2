package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.clc.editors.clipboard.ClipboardTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds Copy All and Paste buttons that move a list of strings to and from the system clipboard,
 * one string per element.
 */
public abstract class CopyPasteStringKeyHelper {
  public static final String COPY_CAPTION = "Copy All";

  public static final String PASTE_CAPTION = "Paste";

  public static final String COULD_NOT_PASTE_MESSAGE_TITLE = "Could not paste";

  public static final String COULD_NOT_PASTE_MESSAGE = "The contents of clipboard cannot be pasted here.";

  public static final String NO_CHANGES = "No changes have been made.";

  private final CopyToClipboardAction copyAction = new CopyToClipboardAction();

  private final PasteFromClipboardAction pasteAction = new PasteFromClipboardAction();

  public CopyPasteStringKeyHelper() {
    super();
  }

  /**
   * The strings to be copied, for each string one line will be pasted.
   *
   * @return The strings to be copied
   */
  public abstract List<? extends String> getStringsToCopy();

  /**
   * Update the UI with the strings. Each line pasted from the clipboard corresponds to one element in <tt>strings</tt>. Strings may be zero length.
   *
   * @param strings The pasted strings
   * @return Report back if any changes were made, that was not simply copy-paste of the same values
   * @throws IllegalArgumentException
   */
  public abstract PasteResult pasteStrings(List<? extends String> strings) throws IllegalArgumentException;

  /**
   * The component to be used as the parent of the dialogs that may be opened.
   *
   * @return The parent-component, may be null to use the root-frame.
   */
  public abstract JComponent getComponent();

  /**
   * Parsing of the contents of the clipboard. Blank content, or content ending with "Not set", pastes an empty list.
   * By default each line will be treated as a parameter to set, except if there are more "," than lines; in that case the clipboard will be split by ",".
   *
   * @param s String from clipboard
   * @return result description
   */
  public PasteResult pasteContentsOfClipboard(String s) throws IllegalArgumentException {
    List<String> strings;
    if (StringUtils.isBlank(s)) {
      strings = Collections.emptyList();
    } else if (StringUtils.trimToEmpty(s).endsWith("Not set")) {
      strings = Collections.emptyList();
    } else {
      ArrayList<String> byNewLine = new ArrayList<>();
      try (StringReader sr = new StringReader(s);
        BufferedReader bf = new BufferedReader(sr);) {
        String line;
        // readLine splits on "\n", "\r" or "\r\n", and empty lines are kept here.
        while ((line = bf.readLine()) != null) {
          byNewLine.add(line);
        }
      } catch (IOException e) {
      }

      List<String> bestGuess;
      // split drops empty tokens, so ",,a,,b" gives two tokens. Example: "a,b,c" on one line gives
      // 3 tokens against 1 line, so commas win. With a tie, lines win.
      String[] byComma = StringUtils.split(s, ',');
      if (byComma.length > byNewLine.size()) {
        bestGuess = List.of(byComma);
      } else {
        bestGuess = byNewLine;
      }

      strings = new ArrayList<>();
      // Segments are trimmed and blank ones dropped, so this path never passes empty strings or an
      // empty line.
      for (String segment : bestGuess) {
        String trimmed = StringUtils.trimToNull(segment);
        if (trimmed != null) {
          strings.add(trimmed);
        }
      }
    }

    // An IllegalArgumentException from pasteStrings propagates; the paste action turns it into a
    // warning.
    return pasteStrings(strings);
  }

  /**
   * Some CLC History parameters might be of the form: $parameter = $value, where only value should be used.
   * Thus given the string "$label = $value", if $value was requested the $value would be returned,
   * otherwise the string is returned. If the value contains several lines, only the first will be returned.
   *
   * @param s The string, the content is of one of the two forms described above
   * @param label The label of the parameter
   */
  protected static String tryGetFromHistoryParameter(String s, String label) {
    // Only the first occurrence counts. Example: "Min = 5\nMax = 7" with label "Min" gives "5".
    final String parameterHistoryPrefix = label + " = ";
    if (s.contains(parameterHistoryPrefix)) {
      String afterParameter = StringUtils.substringAfter(s, parameterHistoryPrefix);
      if (afterParameter.contains("\n")) {
        return StringUtils.substringBefore(afterParameter, "\n");
      }
      return afterParameter;
    }

    return s;
  }

  public void addToButtonsPanel(JPanel buttonPanel) {
    buttonPanel.add(getCopyButton());
    buttonPanel.add(getPasteButton());
  }

  /**
   * Each call makes a new button sharing one action, so setEditEnabled affects every paste button
   * made here.
   */
  public JButton getCopyButton() {
    return new JButton(copyAction);
  }

  public JButton getPasteButton() {
    return new JButton(pasteAction);
  }

  public void setEditEnabled(boolean editEnabled) {
    pasteAction.setEnabled(editEnabled);
  }


  /**
   * Returns null when the clipboard is empty or holds no text.
   */
  public static String tryGetStringFromClipboard() throws UnsupportedFlavorException, IOException {
    String s = null;

    Toolkit defToolkit = Toolkit.getDefaultToolkit();
    Clipboard clipboard = defToolkit.getSystemClipboard();
    Transferable contents = clipboard.getContents(null);
    if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
      s = (String) (contents.getTransferData(DataFlavor.stringFlavor));

    }
    return s;
  }

  public static String getParsePastedFailedMessage(Exception ex) {
    return "Pasted information does not have the expected format. (" + ex.getMessage() + "). ";
  }

  private class CopyToClipboardAction extends DefaultClcAction {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
      return COPY_CAPTION;
    }

    protected void execute(ActionEvent e) {
      List<? extends String> strings = getStringsToCopy();
      ClipboardTools.copyToClipboard(strings);
    }
  }

  private class PasteFromClipboardAction extends DefaultClcAction {
    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
      return PASTE_CAPTION;
    }

    protected void execute(ActionEvent e) throws UnsupportedFlavorException, IOException {
      String s = tryGetStringFromClipboard();
      // Null means no text on the clipboard, which is reported below rather than pasting an empty
      // list.
      if (s != null) {
        PasteResult pasteResult;
        try {
          pasteResult = pasteContentsOfClipboard(s);
        } catch (IllegalArgumentException ex) {
          JComponent component = getComponent();
          String message = getParsePastedFailedMessage(ex);
          ClcMessages.showWarning(component, message, COULD_NOT_PASTE_MESSAGE_TITLE);
          // A failed parse shows only the warning, never the result message.
          return;
        }

        String userMessage = pasteResult.getUserMessage();
        // Results like CHANGES carry no message, so no dialog opens.
        if (userMessage != null) {
          JComponent component = getComponent();
          ClcMessages.showInformation(component, userMessage, pasteResult.getUserMessageTitle());
        }

      } else {
        JComponent component = getComponent();
        ClcMessages.showInformation(component, COULD_NOT_PASTE_MESSAGE, COULD_NOT_PASTE_MESSAGE_TITLE);
      }
    }
  }

  public static class PasteResult {
    public static final PasteResult CHANGES = new PasteResult(null, null, true);

    private final String userMessageTitle;

    private final String userMessage;

    private final boolean anyChanges;


    public PasteResult(String userMessageTitle, String userMessage, boolean anyChanges) {
      // Title and message are both null or both set, which the getters' callers rely on.
      if (userMessageTitle == null != (userMessage == null)) {
        throw new IllegalArgumentException("Either title and message must both be set or both must be null");
      }
      this.userMessageTitle = userMessageTitle;
      this.userMessage = userMessage;
      this.anyChanges = anyChanges;
    }

    public String getUserMessageTitle() {
      return userMessageTitle;
    }

    public String getUserMessage() {
      return userMessage;
    }

    public boolean isAnyChanges() {
      return anyChanges;
    }

    @Override
    public String toString() {
      // May return null when the result has no title.
      return userMessageTitle;
    }

    /**
     * Maps the two flags to one result; noMatches is never returned here and is left for callers
     * to pick.
     */
    public static PasteResult of(boolean areSameContents, boolean skipped, PossiblePasteResults possiblePasteResults) {
      if (areSameContents) {
        if (skipped) {
          return possiblePasteResults.someMatchesNoChanges;
        } else {
          return possiblePasteResults.noChanges;
        }
      } else {
        if (skipped) {
          return possiblePasteResults.someMatchesChanges;
        } else {
          return PasteResult.CHANGES;
        }
      }
    }

  }

  public static class PossiblePasteResults {
    private final PasteResult noMatches;

    private final PasteResult noChanges;

    private final PasteResult someMatchesNoChanges;

    private final PasteResult someMatchesChanges;

    /**
     * Private so that instances come only from the builder, which checks that all four results are
     * set.
     */
    private PossiblePasteResults(PasteResult noMatches, PasteResult noChanges, PasteResult someMatchesNoChanges, PasteResult someMatchesChanges) {
      this.noMatches = noMatches;
      this.noChanges = noChanges;
      this.someMatchesNoChanges = someMatchesNoChanges;
      this.someMatchesChanges = someMatchesChanges;
    }

    public PasteResult getNoMatches() {
      return noMatches;
    }

    public PasteResult getNoChanges() {
      return noChanges;
    }

    public PasteResult getSomeMatchesNoChanges() {
      return someMatchesNoChanges;
    }

    public PasteResult getSomeMatchesChanges() {
      return someMatchesChanges;
    }
  }

  public static class PossiblePasteResultsBuilder {
    private PasteResult noMatches;

    private PasteResult noChanges;

    private PasteResult someMatchesNoChanges;

    private PasteResult someMatchesChanges;

    public PossiblePasteResultsBuilder noMatches(PasteResult noMatches) {
      this.noMatches = noMatches;
      return this;
    }

    public PossiblePasteResultsBuilder noChanges(PasteResult noChanges) {
      this.noChanges = noChanges;
      return this;
    }

    public PossiblePasteResultsBuilder someMatchesNoChanges(PasteResult someMatchesNoChanges) {
      this.someMatchesNoChanges = someMatchesNoChanges;
      return this;
    }

    public PossiblePasteResultsBuilder someMatchesChanges(PasteResult someMatchesChanges) {
      this.someMatchesChanges = someMatchesChanges;
      return this;
    }

    public PossiblePasteResults finish() {
      // All four results must be set, or this throws IllegalStateException.
      if (noMatches == null) {
        throw new IllegalStateException("noMatches needs to be set");
      }

      if (noChanges == null) {
        throw new IllegalStateException("noChanges needs to be set");
      }

      if (someMatchesNoChanges == null) {
        throw new IllegalStateException("someMatchesNoChanges needs to be set");
      }

      if (someMatchesChanges == null) {
        throw new IllegalStateException("someMatchesChanges needs to be set");
      }

      return new PossiblePasteResults(noMatches, noChanges, someMatchesNoChanges, someMatchesChanges);
    }

  }
}
