package com.zalvevio.api.free.wizard.dynamic;

/**
 * Checked exception for wizard navigation failures; its message is the type's description.
 */
public class ClcWizardException extends Exception {

  private static final long serialVersionUID = 4021935494444736840L;
  /** Can't move to previous wizard step, exception thrown to indicate that */
  public final static ClcWizardExceptionType CANTMOVEPREVIOUS= new ClcWizardExceptionType("Can't go to previous step");
  /** Can't move to next wizard step, exception thrown to indicate that */
  public final static ClcWizardExceptionType CANTMOVENEXT= new ClcWizardExceptionType("Can't go to next step");
  /** Can't finish wizard, exception thrown to indicate that */
  public final static ClcWizardExceptionType CANTFINISH= new ClcWizardExceptionType("Can't finish");

  /**
   * The message is the type's text, for example "Can't finish" for CANTFINISH; the type object
   * itself is not kept.
   */
  public ClcWizardException(ClcWizardExceptionType type) {
    super(type.toString());
  }

  /**
   * Type describing the exception, can be used to determine what went wrong in a <code>ClcWizardException</code>
   */
  public static final class ClcWizardExceptionType {
    private String description;
    /**
     * The constructor is private, so only the three constants above exist.
     */
    private ClcWizardExceptionType(String description) {
      this.description = description;
    }
    public String toString() {
      return description;
    }
  }
}
