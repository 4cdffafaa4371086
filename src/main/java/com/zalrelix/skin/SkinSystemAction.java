package com.zalrelix.skin;

/**
 * Handles the "system" actions of a skin, which go to the application bridge:
 * "system:close", "system:restart", "system:browser:url" and "system:resource:path".
 */
public class SkinSystemAction
{
    SkinAction action = null;

    public SkinSystemAction(SkinAction action)
    {
        this.action = action;
    }

    /**
     * command[1] names the system action; the browser and resource actions take the rest of the
     * tokens, which the bridge joins again with ':'.
     */
    protected void handleSystemCommand(InstanceQuery query, String[] command, int count)
    {
        ApplicationBridge bridge = action.getFrame().getSkin().getBridge();

        if ((count > 1) && (bridge != null))
        {
            if (command[1].equals("close"))
                bridge.applicationClose();
            else if (command[1].equals("restart"))
                bridge.applicationRestart();
            else if (command[1].equals("browser"))
                bridge.applicationBrowser(command, count);
            else if (command[1].equals("resource"))
                bridge.applicationResource(command, count);
        }
    }
}
