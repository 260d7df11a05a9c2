/*
 * Describes one input problem found in a wizard step: a category, a message and the components it
 * concerns. Static factories fix the category, and displayErrors joins several errors' user
 * strings into one error dialog. show and hide must be called in pairs: show tints the components
 * and hide restores their original foreground colours. requestFocus moves focus to the first
 * focusable component.
 */
package com.zalvevio.api.free.algorithm.wizard;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcValidatedInputField;
import com.zalvevio.api.free.gui.dialog.ClcMessages;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

public final class InputError
{
  public final Type type;
  public final String message;
  private final Component[] components;
  /**
   * Holds the colours saved by show; it is non-null exactly while the error is shown, which is
   * what show and hide check.
   */
  private Color[] foregroundColors;

  public static InputError createMissingInputError(String message, Component... components)
  {
    return new InputError(Type.MISSING_INPUT, message, components);
  }

  public static InputError createIllegalInputError(String message, Component... components)
  {
    return new InputError(Type.ILLEGAL_INPUT, message, components);
  }

  public static InputError createInconsistentInputError(String message, Component... components)
  {
    return new InputError(Type.INPUT_INCONSISTENCY, message, components);
  }

  public static InputError createWarning(String message, Component... components)
  {
    return new InputError(Type.WARNING, message, components);
  }

  public static InputError createGeneralError(String message, Component... components)
  {
    return new InputError(Type.GENERAL, message, components);
  }

  /**
   * Each category wraps the message in its own format, so MISSING_INPUT with "name" gives "Missing
   * input: name" while GENERAL passes the message through unchanged.
   */
  public static enum Type
  {
    MISSING_INPUT("Missing input: %s"),
    ILLEGAL_INPUT("Invalid input: %s"),
    INPUT_INCONSISTENCY("Inconsistent input: %s"),
    WARNING("Attention: %s"),
    GENERAL("%s");
    private String format;

    private Type(String format)
    {
      this.format = format;
    }

    String toUserString(String message)
    {
      return String.format(format, message);
    }
  }

  public static void displayErrors(Component parent, List<InputError> errors)
  {
    // With no errors, no dialog is shown at all.
    if(errors.isEmpty()) return;
    StringBuilder sb = new StringBuilder();
    for(InputError error : errors)
    {
      // A newline goes only between entries, so two errors give "first\nsecond" with no trailing
      // newline.
      if(0 < sb.length())
      {
        sb.append('\n');
      }
      sb.append(error.toUserString());
    }
    ClcMessages.showError(parent, "Input Error", sb.toString());
  }

  public InputError(Type type, String message, Component... components)
  {
    this.type = type;
    this.message = message;
    this.components = components;
  }

  public void show()
  {
    // Calling show twice without hide would overwrite the saved colours with the tint, so a second
    // call is rejected.
    if(foregroundColors != null) throw new IllegalStateException("Error is already being shown");
    foregroundColors = new Color[components.length];
    for(int i = 0; i < components.length; i++)
    {
      foregroundColors[i] = components[i].getForeground();
      // Warnings are tinted dark grey and every other category red.
      if(type == Type.WARNING)
      {
        components[i].setForeground(Color.DARK_GRAY);
      }
      else
      {
        components[i].setForeground(Color.RED);
      }
    }
  }

  public void hide()
  {
    if(foregroundColors == null) throw new IllegalStateException("Error is not shown");
    for(int i = 0; i < components.length; i++)
    {
      components[i].setForeground(foregroundColors[i]);
    }
    // Clearing the saved colours lets show be called again.
    foregroundColors = null;
  }

  public void requestFocus()
  {
    // Only the first focusable component gets focus. A text field, including the one inside a
    // validated input field, also has its text selected so the user can retype it.
    for(Component c : components)
    {
      if(c.isFocusable())
      {
        if(c instanceof JTextField)
        {
          requestFocus((JTextField) c);
        }
        else if(c instanceof ClcValidatedInputField)
        {
          requestFocus(((ClcValidatedInputField) c).getTextFieldComponent());
        }
        else
        {
          c.requestFocusInWindow();
        }
        return;
      }
    }
  }

  private void requestFocus(JTextField textField)
  {
    textField.requestFocusInWindow();
    textField.selectAll();
  }

  public String toUserString()
  {
    return type.toUserString(message);
  }

  @Override
  public boolean equals(Object obj)
  {
    if(obj == this) return true;
    if(!(obj instanceof InputError)) return false;
    InputError other = (InputError) obj;
    // Components are compared element by element in order, matching the Arrays.hashCode used in
    // hashCode, so equal errors hash equally.
    return this.type == other.type && Null.equals(this.message, other.message) && Arrays.equals(this.components, other.components);
  }

  @Override
  public int hashCode()
  {
    int result = 19;
    result = 31 * result + this.type.ordinal();
    result = 31 * result + Null.hashCode(this.message);
    result = 31 * result + Arrays.hashCode(this.components);
    return result;
  }

  @Override
  public String toString()
  {
    return "InputError[" + this.type + ", " + this.message + ", " + Arrays.toString(this.components) + "]";
  }
}
