package com.zalrelix.skin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * A skinned dialog with cancel, back, next, finish and an optional close button. Its container
 * hosts one WizardPane at a time, and the buttons' actions are forwarded to that pane.
 */
public class Wizard implements ApplicationCallback {

    // Button Types
    public static final int WIZARD_CANCEL = 0;
    /**
     * These values are the keys for getControlQuery; the close button has no constant and is
     * reachable only through setControlVisible.
     */
    public static final int WIZARD_BACK = 1;
    public static final int WIZARD_NEXT = 2;
    public static final int WIZARD_FINISH = 3;

    // Default Level to use for Panel mapping
    private static final int DEFAULT_LEVEL = 1;

    // The Skin object associated with this wizard
    public Skin skin = null;

    // The containing parent frame (null if dialog)
    protected JFrame ownerFrame = null;

    // The containing skin dialog object (may be embedded)
    protected SkinDialog dialog = null;

    // Tracking Labels
    protected InstanceLabel statusLabel = null;

    // Controls
    protected InstanceQuery cancelButton = null;
    protected InstanceQuery backButton = null;
    protected InstanceQuery nextButton = null;
    protected InstanceQuery finishButton = null;
    protected InstanceQuery closeButton = null;

    // Panel Containing the Current Wizard Window
    protected InstancePanel container = null;

    // Control for Status Items
    private StatusControl statusControl = null;

    // Current Wizard Pane being processed
    private WizardPane currentPane = null;

    // User Object Hashtable
    private Hashtable<String, Object> userObjects = new Hashtable<String, Object>();

    /**
     * Constructs the Wizard
     */
    public Wizard(Skin skin, String wizardName, JFrame ownerFrame, String title, Dimension size, boolean centered) {

        // Validate thread of execution
        Skin.validateThread();

        // Bind reference to skin
        this.skin = skin;
        this.ownerFrame = ownerFrame;

        // Failures while building the dialog are printed and not rethrown. show, hide, dispose and
        // isVisible check dialog for null and then do nothing.
        try {

            // Assign the settings dialog
            createDialog(wizardName, centered);

            // Initialize the Title
            dialog.getSkinContentPane().setTitle(title);

            if (size != null) {

                // Initialize the Size
                dialog.setSize(size);

            }

            // Localize the position of the dialog within the screen
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Centered horizontally, placed in the upper third and shifted 20 px down. Example: a
            // 1280x1024 screen and a 600x400 dialog give x = 340 and y = 624 / 3 + 20 = 228.
            dialog.setLocation((screenSize.width - dialog.getSize().width) / 2, ((screenSize.height - dialog.getSize().height) / 3) + 20);

            // Handle Dispose Operations for the Frame
            dialog.addSkinFrameListener(new SkinFrameAdapter() {

                // Try to hide the dialog on close of the application
                @Override
                public boolean windowHide() {

                    // Closing is refused while the dialog is disabled, or when the current pane's
                    // processClose returns false.
                    if (!dialog.isEnabled() || !processClose()) return false;

                    return true;
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Constructs the Wizard
     */
    public Wizard(Skin skin, JFrame mainFrame, String title, Dimension size) {
        this(skin, "WIZARD", mainFrame, title, size, true);
    }

    /**
     * The settings dialog will call this when being validated and closed, if a panel is present
     * and has been defined, it will be sent a processClose operation.  It is currently only
     * called from a window closing operation.
     */
    public boolean processClose() {

        // With no pane installed, the window may always close.
        if (currentPane == null) return true;

        // The reference is dropped only when the pane agrees to close. After a close, parseAction
        // therefore ignores actions until setWizardPane installs a pane again.
        if (!currentPane.processClose()) return false;
        currentPane = null;

        return true;

    }

    public void setAlwaysOnTop(boolean onTop) {
        dialog.setAlwaysOnTop(onTop);
    }

    public boolean isAlwaysOnTop() {
        return dialog.isAlwaysOnTop();
    }

    /**
     * Puts an object into the user object hashtable (IF that object isn't null)
     */
    public final boolean putUserObject(String key, Object object) {
        // Hashtable rejects a null key or value with NullPointerException; that is caught, so a
        // null yields false instead of an exception.
        try {
            userObjects.put(key, object);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Gets an object from the user object hashtable (IF that object exists)
     */
    public final Object getUserObject(String key) {
        try {
            // A null key also ends up here and returns null.
            return userObjects.get(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Removes an object from the user object hashtable (IF that object exists)
     */
    public final boolean removeUserObject(String key) {
        try {
            userObjects.remove(key);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Displays the Wizard
     */
    public void show() {

        Skin.validateThread();

        if (dialog != null) dialog.setVisible(true);

    }

    /**
     * Hides the Wizard
     */
    public void hide() {

        Skin.validateThread();

        if (dialog != null) dialog.setVisible(false);

    }

    /**
     * Disposes of resources
     */
    public void dispose() {

        Skin.validateThread();

        // Clear out the user objects
        userObjects.clear();

        // Dispose the dialog
        if (dialog != null) dialog.dispose();

    }

    /**
     * Returns the skin frame that this object represents
     */
    public SkinFrame getSkinFrame() {
        return this.dialog;
    }

    /**
     * Returns true if this wizard is currently visible
     */
    public boolean isVisible() {
        return (dialog != null && dialog.isVisible());
    }

    /**
     * Parses the actions coming from the window
     */
    public void parseAction(InstanceQuery query, String[] actionTokens, int count) {

        Skin.validateThread();

        // If the current pane is null then don't process actions
        if (currentPane == null) return;

        // Parse the action tag
        if (count > 2) {

            if (actionTokens[2].equalsIgnoreCase("cancel")) {

                // Process cancel button operations on the wizard
                if (currentPane.processCancel()) {
                    // Cancel hides only when the pane agrees; close, below, hides without
                    // consulting the pane.
                    hide();
                }

            } else if (actionTokens[2].equalsIgnoreCase("close")) {

                // Process close button operations on the wizard
                hide();

            } else if (actionTokens[2].equalsIgnoreCase("back")) {

                // Process back button operations on the wizard
                currentPane.processBack();

            } else if (actionTokens[2].equalsIgnoreCase("next")) {

                // Process next button operations on the wizard
                currentPane.processNext();

            } else if (actionTokens[2].equalsIgnoreCase("finish")) {

                // Process finish button operations on the wizard
                currentPane.processFinish();

            }

        }

    }


    /**
     * This will stop any previously executed timed status, and set an ERROR status message
     */
    public void setError(String message) {

        if (statusControl != null) {
            // Clears the plain status first. The message is then shown with identity 2, which
            // createDialog registers as "error".
            statusControl.setStatus("");
            statusControl.setTimedStatus(StatusControl.ERROR_ID, message);
        }

    }

    /**
     * This will set the instant status for the form with the message passed
     */
    public void setStatus(String message) {

        if (statusControl != null) statusControl.setStatus(message);

    }

    /**
     * Returns the instance query for the control type specified
     */
    private InstanceQuery getControlQuery(int controlType) {

        switch (controlType) {

            case WIZARD_CANCEL:
                return cancelButton;

            case WIZARD_BACK:
                return backButton;

            case WIZARD_NEXT:
                return nextButton;

            case WIZARD_FINISH:
                return finishButton;

            // Unknown control types map to null; callers treat that as disabled or ignore the
            // request.
            default:
                return null;

        }

    }

    /**
     * Returns true if the control currently has it's enabled state on
     */
    public boolean isControlEnabled(int controlType) {

        // Retrieve the control query
        InstanceQuery query = getControlQuery(controlType);
        if (query == null) return false;

        return query.getBaseComponent().isEnabled();

    }

    /**
     * Use this function to enable or disable wizard controls all at once
     */
    public void setControlStates(boolean cancel, boolean back, boolean next, boolean finish) {

        // Validate the thread of execution
        Skin.validateThread();

        // Set the enabled state on the components
        cancelButton.getBaseComponent().setEnabled(cancel);
        backButton.getBaseComponent().setEnabled(back);
        nextButton.getBaseComponent().setEnabled(next);
        finishButton.getBaseComponent().setEnabled(finish);

    }

    /**
     * Use this function to show or hide wizard controls all at once
     */
    public void setControlVisible(boolean cancel, boolean back, boolean next, boolean finish, boolean close) {

        // Validate the thread of execution
        Skin.validateThread();

        // Set the visible state on the components
        cancelButton.getBaseComponent().setVisible(cancel);
        backButton.getBaseComponent().setVisible(back);
        nextButton.getBaseComponent().setVisible(next);
        finishButton.getBaseComponent().setVisible(finish);

        // The close button is looked up as optional in createDialog and may be null; the other
        // four are used without a check.
        if (closeButton != null) closeButton.getBaseComponent().setVisible(close);

    }

    /**
     * Use this function to enable or disable the control specified.   This takes and int
     * number as opposed to a boolean array.  This is mainly so we have the option of
     * adding more controls later.
     */
    public void setControlEnabled(int controlType, boolean enabled) {

        // Validate the thread of execution
        Skin.validateThread();

        // Retrieve the control query
        InstanceQuery query = getControlQuery(controlType);
        if (query == null) return;

        // Set the enabled state on the component
        query.getBaseComponent().setEnabled(enabled);

    }

    /**
     * Sets up a level one skin object inside the content pane
     */
    public void setWizardPane(String skinName, WizardPane pane) {

        // Validate the thread of execution
        Skin.validateThread();

        // Move away from any of the components on the screen
        nextButton.getBaseComponent().requestFocusInWindow();

        // Remove the original panel
        if (currentPane != null) {

            // Deactivate the current pane
            currentPane.deactivate();

            // Remove the old template
            skin.utility.removeChildTemplate(dialog, container, false);

            // Drop the reference to the current pane
            currentPane = null;

        }

        // Load the new pane (if one was passed)
        if (pane != null) {

            // Change the templates
            skin.utility.addChildTemplate(dialog, pane, skinName, container, DEFAULT_LEVEL);

            // Assign the new panel
            currentPane = pane;

            // Activate the conents
            currentPane.activate();

        }

        // Perform a repaint on the panel
        container.repaint();

    }

    /**
     * This can be called within the parseAction function to convert an administration based
     * component name to a local panel based one if a wizard is in-use.
     */
    public static String convertComponentForChild(String component) {
        // Appends DEFAULT_LEVEL, the level setWizardPane uses for pane templates; for example
        // "name" becomes "name.1".
        return component + "." + DEFAULT_LEVEL;
    }


    /**
     * Creates the skin dialog and looks up the wizard controls
     */
    private void createDialog(String skinName, boolean centered) throws Exception {

    	dialog = new SkinDialog(skin, this, ownerFrame, skinName, centered, null);

        // Obtain references to settings window
        statusLabel = dialog.getSkinContentPane().findComponent("wizard.status", InstanceLabel.class, true);

        //	Controls
        cancelButton = dialog.getSkinContentPane().findComponent("wizard.cancel", true);
        backButton = dialog.getSkinContentPane().findComponent("wizard.back", true);
        nextButton = dialog.getSkinContentPane().findComponent("wizard.next", true);
        finishButton = dialog.getSkinContentPane().findComponent("wizard.finish", true);

        // This one is optional
        closeButton = dialog.getSkinContentPane().findComponent("wizard.close", false);

        // The container must be an InstancePanel, because setWizardPane loads each pane's template
        // into it.
        container = dialog.getSkinContentPane().findComponent("wizard.container", InstancePanel.class, true);

        // Initialize the status controller now
        if (statusLabel != null) {

            // Status messages exist only when the skin defines "wizard.status"; otherwise
            // setStatus and setError do nothing. The error color falls back to dark red (128, 0,
            // 0) when the skin has none.
            statusControl = new StatusControl(statusLabel);

            // Load the error color
            Color error = skin.resolveColor("Status.Error.Color", new Color(128, 000, 000));

            // Register the error identity with the Status Control
            statusControl.registerIdentity(StatusControl.ERROR_ID, "error", error);

        }

    }

}
