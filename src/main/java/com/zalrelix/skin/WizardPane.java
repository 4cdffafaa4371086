package com.zalrelix.skin;

/**
 * Base class for a single wizard step. Every hook is a no-op, and processCancel and processClose
 * return true, so subclasses override only what they need. Wizard clears its current pane only
 * when processClose returns true; a false result keeps the dialog open with the pane in use.
 */
public class WizardPane implements ApplicationCallback {

    protected Wizard wizard = null;

    /**
     * Constructs the panel using the pointer to the wizard as part of the argument
     */
    public WizardPane(Wizard wizard) {
        // Subclasses use this reference to drive the wizard, for example with setControlEnabled or
        // setWizardPane.
        this.wizard = wizard;
    }

    /**
     * This method is called to allow the data to be preloaded into the form
     * before it is selected by the user.  This will allow all information
     * to known prior to it's activation
     */
    public void initialize() {
        // Implement this method to have custom behavior
    }

    /**
     * This method is called when the pane is about to be brought to the front
     * and activated before it becomes visible to the user.
     */
    public void activate() {
        // Implement this method to have custom behavior
    }

    /**
     * Raised when the pane is about to be deactivated and removed from
     * display due to a change to a new panel.
     */
    public void deactivate() {
        // Implement this method to have custom behavior
    }

    /**
     * Parses the actions coming from the enclosed pane when in use below
     * a parent wizard object.  If a component name is specified using the
     * Wizard.convertComponentForChild() method to convert to that type
     */
    public void parseAction(InstanceQuery query, String[] actionTokens, int count) {
        // Implement this method to have custom behavior
    }

    /**
     * The wizard calls this when the cancel button is pressed to allow the
     * assigned panel to do whatever it needs.  Returning true hides the wizard.
     */
    public boolean processCancel() {
        // Implement this method to have custom behavior
    	return true;
    }

    /**
     * The settings dialog will call this when being validated and closed, if a panel is present
     * and has been defined, it will be sent a processClose operation.  It is currently only
     * called from a window closing operation.
     */
    public boolean processClose() {
        // Implement this method to have custom behavior
    	return true;
    }

    /**
     * Process the next button
     */
    public void processNext() {
        // Implement this method to have custom behavior
    }

    /**
     * Process the back button
     */
    public void processBack() {
        // Implement this method to have custom behavior
    }

    /**
     * Process the finish button
     */
    public void processFinish() {
        // Implement this method to have custom behavior
    }

}
