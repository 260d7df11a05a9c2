/*
 * Defines a checked exception whose message is the description of one of three fixed
 * ClcWizardExceptionType constants. The static initializer passes each description string through
 * decode and then wraps it in a type, so the constants exist before any exception is built.
 */
package com.zalvevio.api.free.wizard.dynamic;

public class ClcWizardException extends Exception {

  private static final long serialVersionUID = 4021935494444736840L;
  static private final String[] strings;
  public static final ClcWizardExceptionType CANTMOVEPREVIOUS;
  public static final ClcWizardExceptionType CANTMOVENEXT;
  public static final ClcWizardExceptionType CANTFINISH;

  /**
   * Instances can only be created inside this class, so these three constants are the only
   * possible types.
   */
  public static final class ClcWizardExceptionType {
    private String description;

    private ClcWizardExceptionType(String description) {
      this.description = description;
    }

    @Override
    public String toString() {
      return this.description;
    }
  }

  static {
    String[] decoded = new String[3];
    decoded[0] = decode("");
    decoded[1] = decode("");
    decoded[2] = decode("");
    strings = decoded;
    CANTMOVEPREVIOUS = new ClcWizardExceptionType(strings[0]);
    CANTMOVENEXT = new ClcWizardExceptionType(strings[1]);
    CANTFINISH = new ClcWizardExceptionType(strings[2]);
  }

  // Reverses the cyclic XOR encoding of the stored descriptions.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: {
          key = 5;
          break;
        }
        case 1: {
          key = 62;
          break;
        }
        case 2: {
          key = 51;
          break;
        }
        case 3: {
          key = 100;
          break;
        }
        default: {
          key = 106;
        }
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    // Interning makes equal decoded descriptions share one String instance.
    return new String(chars).intern();
  }

  public ClcWizardException(ClcWizardExceptionType type) {
    // The exception message is the type's description, taken from toString.
    super(type.toString());
  }
}
