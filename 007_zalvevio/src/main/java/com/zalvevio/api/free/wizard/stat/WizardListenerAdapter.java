package com.zalvevio.api.free.wizard.stat;

/**
 * <code>WizardListenerAdapter</code> is an flat empty implementation for the {@link com.zalvevio.api.free.wizard.stat.WizardListener} interface. This
 * implemented class is used for the Wizards.
 */
@Deprecated
public class WizardListenerAdapter implements WizardListener {
    /**
     * When the wizard is finished or cancelled.
     * @param fin True if user finished, false otherwise
     */
    public void done(boolean fin) {
    }

    /**
     * Final and empty, so subclasses cannot make this overload do anything.
     */
    public final void done() {

    }

    /**
     * When Next, previous or any of the buttons on the step panel is clicked, this event fires.
     * @param index The new step enumerator
     */
    public void stepChanged(int index) {
    }

    /**
     * If the step counting goes low
     */
    public void stepCountLow() {
    }

    /**
     * If the step counter reaches the end
     */
    public void stepCountHigh() {
    }
}
