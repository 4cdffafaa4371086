package qnext.client.implement;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

import qnext.client.http.HTTPConnect;
import qnext.services.api.HTTPAPI;

/**
 * Extends ActionListener, so every implementation must also provide actionPerformed. Menu items
 * built in createMenu can therefore register the application itself as their listener.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface HTTPApplication extends ActionListener
{
    // Return the name of the application.

    public String getName();

    // Return the identification of the service.

    public String getIdentification();

    // Return the version of the service.

    public String getVersion();

    // Set the Qnext API for communication.

    public void setAPI(HTTPAPI api);

    // A request has been received for a zone we are not currently hosting. This method
    // is called allow an application to reject the request. The application would implement
    // any security mechanisms in use by the service and return false if the client is not
    // validated.

    public boolean processValidationFailure(HTTPConnect connect);

    // Return true if the hosted application is currently active.

    public boolean isActive();

    // Return true if your application is to be displayed and available to the public.

    public boolean isPublic();

    // Create the menu items for the web console system.

    public void createMenu(JComponent console);

    // Initialize the application. The configuration data is passed into this method.

    public void initialize(String data);

    // Called to retrieve the configuration data of the application.

    public String getConfigurationData();

    // Close the application.

    public void close();

    // Display the properties for the application. This method should display any
    // configurable parameters that are used to customize the application.

    public void showProperties();
}
