/*
 * Settings dialog that mirrors eight boolean instant-messaging options of a MessageNode. The
 * constructor builds the skinned dialog, finds eight check boxes by their skin ids and loads them
 * from MessageNode. show displays the dialog, and an ok action from the skin calls apply. apply
 * writes each box back to MessageNode, saves the configuration and hides the dialog.
 */
package qnext.peernode.message;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceCheckBox;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;

import javax.swing.JFrame;

import qnext.services.api.PeerMenuAPI;

public class Options implements ApplicationCallback
{
    private InstanceCheckBox  cbSpellchecking = null;
    private InstanceCheckBox  cbEmoticons = null;
    private InstanceCheckBox  cbVisitors = null;
    private InstanceCheckBox  cbSound = null;
    private InstanceCheckBox  cbTyping = null;
    private InstanceCheckBox  cbEnter = null;
    private InstanceCheckBox  cbLogblock = null;
    private InstanceCheckBox  cbAutohide = null;
    private SkinDialog		  dialog = null;
    private PeerMenuAPI       api;
	/**
	 * Both the source of the initial check box states and the target that apply writes to.
	 */
	private MessageNode       menuParent;

    public Options(MessageNode menuParent, JFrame frame)
    {
        // Skin.validateThread guards this constructor, show and parseAction. init and apply run
        // only from inside those, so all dialog work shares the same thread.
        Skin.validateThread();
        this.menuParent = menuParent;
        api = menuParent.getPeerMenuAPI();

        try
        {
            jbInit(frame);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void show()
    {
        Skin.validateThread();

        if (dialog != null)
        {
            dialog.setVisible(true);
            // Runs as soon as setVisible(true) returns, releasing the dialog window's resources.
            dialog.dispose();
        }
    }

    public void parseAction(InstanceQuery instance, String[] actionChain, int count)
    {
        Skin.validateThread();

        // Button handler
        if (count > 2)
        {
            if (actionChain[2].equalsIgnoreCase("ok"))
                apply();
        }
    }

    private void apply()
    {
        // Change the cursor
        dialog.setCursor(api.getCursorWait());

        // Apply the settings
        menuParent.setSpellChecking(cbSpellchecking.isSelected());
        menuParent.setEmoticons(cbEmoticons.isSelected());
        menuParent.setAllowVisitors(cbVisitors.isSelected());
        menuParent.setPlaySound(cbSound.isSelected());
        menuParent.setTyping(cbTyping.isSelected());
        menuParent.setSendOnEnter(cbEnter.isSelected());
        menuParent.setLogBlock(cbLogblock.isSelected());
        menuParent.setAutoHide(cbAutohide.isSelected());

        // Write the configuration
        api.writeConfiguration();

        // Revert the cursor
        dialog.setCursor(api.getCursorNormal());

        // Procedure complete.
        dialog.setVisible(false);
    }

    private void init()
    {
        // Loads each box from the matching MessageNode getter; it runs once, from jbInit.
        cbSpellchecking.setSelected(menuParent.getSpellChecking());
        cbEmoticons.setSelected(menuParent.getEmoticons());
        cbVisitors.setSelected(menuParent.getAllowVisitors());
        cbSound.setSelected(menuParent.getPlaySound());
        cbTyping.setSelected(menuParent.getTyping());
        cbEnter.setSelected(menuParent.getSendOnEnter());
        cbLogblock.setSelected(menuParent.getLogBlock());
        cbAutohide.setSelected(menuParent.getAutoHide());
    }

    private void jbInit(JFrame frame) throws Exception
    {
        // The skin id PN_INSTANT_MESSAGING.PROPERTIES selects the layout. Each IMO id looked up
        // below names a check box that this layout is expected to contain.
        dialog = new SkinDialog(api.skin.getSkin(), this, frame,
                                              "PN_INSTANT_MESSAGING.PROPERTIES", true, null);

        // Gather components
        cbSpellchecking = dialog.getSkinContentPane().findComponent("IMO.spellchecking",
                                                                                      InstanceCheckBox.class);
        cbEmoticons = dialog.getSkinContentPane().findComponent("IMO.emoticons",
                                                                                  InstanceCheckBox.class);
        cbVisitors = dialog.getSkinContentPane().findComponent("IMO.visitors",
                                                                                 InstanceCheckBox.class);
        cbSound = dialog.getSkinContentPane().findComponent("IMO.sound",
                                                                              InstanceCheckBox.class);
        cbTyping = dialog.getSkinContentPane().findComponent("IMO.typing",
                                                                               InstanceCheckBox.class);
        cbEnter = dialog.getSkinContentPane().findComponent("IMO.enter",
                                                                              InstanceCheckBox.class);
        cbLogblock = dialog.getSkinContentPane().findComponent("IMO.logblock",
                                                                                 InstanceCheckBox.class);
        cbAutohide = dialog.getSkinContentPane().findComponent("IMO.autohide",
                                                                                 InstanceCheckBox.class);

        // Initialize settings
        init();
    }
}
