/*
 * Builds the account area of the main skinned window and keeps it current. The constructor looks
 * up named skin components and hooks the account name label and status icon to one
 * AccountMenuHandler. It also loads the status icons and creates the search box, group and contact
 * option handlers. A status message combo and an avatar panel are added only when the skin
 * provides their holders. The refresh methods read the session's current account entry and rebuild
 * label text, tooltip, icon and avatar, and the Later variants queue that work through
 * Toolbox.invokeLater.
 */
package qnext.gui.contacts;

import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinPopupMenu;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.ImageIcon;

import qnext.client.server.QnextServerCore;
import qnext.client.user.Account;

public final class AccountController
{
   private InstanceLabel accountLabel = null;
   private InstanceToolIcon statusIcon = null;
   /**
    * Indexed by account status 1 to 5; slot 0 stays null because status 0 shows an online icon
    * instead.
    */
   private ImageIcon[] awayStatusIcons = new ImageIcon[6];
   /**
    * Indexed by the proxy connection state, so that state must stay within 0 to 3.
    */
   private ImageIcon[] onlineStatusIcons = new ImageIcon[4];
   private QnextServerCore clientSession;
   /**
    * Stays null when the skin has no status message combo, so every use of it is guarded.
    */
   private StatusComboController statusComboHandler = null;
   /**
    * Stays null when the skin has no avatar holder panel, and refreshAvatarLater then returns
    * without changing anything.
    */
   private AvatarPanel avatarPanel = null;
   private AccountMenuHandler accountStatusHandler = null;
   private ContactSearchBox searchBox;
   
   public AccountController(QnextServerCore clientSession, SkinWindow skinWindow)
   {
      //Collecting account panel handlers:
      this.clientSession = clientSession;
      accountStatusHandler  = new AccountMenuHandler(clientSession);
      //Popup menu handling:
      accountLabel = (InstanceLabel)skinWindow.findComponent("MAIN.account.name", InstanceLabel.class);
      accountLabel.setUnderlineNormalHyperlink(false);
      // Hyperlink colors for the normal, rollover and pushed states, in that order, each falling
      // back to black when the skin lacks the key.
      Color[] colors = new Color[3];
      colors[0] = clientSession.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.NORMAL", Color.BLACK);
      colors[1] = clientSession.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.ROLLOVER", Color.BLACK);
      colors[2] = clientSession.skin.resolveColor("MLD.MAIN.ACCOUNT.NAME.PUSHED", Color.BLACK);
      accountLabel.setHyperlinkColors(colors);
      accountLabel.setJustification(Skin.JUSTIFY_LEFT);
      //Status menu handling:
      statusIcon = (InstanceToolIcon)skinWindow.findComponent("MAIN.account.status", InstanceToolIcon.class);
      //Connect the listeners:
      accountStatusHandler.attachListener(accountLabel);
      // Both the name label and the status icon feed the same account menu handler.
      accountStatusHandler.attachListener(statusIcon);
      //Collect the status icons:
      onlineStatusIcons[0] = Skin.findImage("Protocol.Account.Online");
      onlineStatusIcons[1] = Skin.findImage("Protocol.Account.Open");
      onlineStatusIcons[2] = Skin.findImage("Protocol.Account.Proxy");
      onlineStatusIcons[3] = Skin.findImage("Protocol.Account.Closed");
      awayStatusIcons[0] = null;
      awayStatusIcons[1] = Skin.findImage("Protocol.Account.Away");
      awayStatusIcons[2] = Skin.findImage("Protocol.Account.NA");
      awayStatusIcons[3] = Skin.findImage("Protocol.Account.DND");
      awayStatusIcons[4] = Skin.findImage("Protocol.Account.Busy");
      awayStatusIcons[5] = Skin.findImage("Protocol.Account.BRB");

      //Create the menu handlers:
      searchBox = new ContactSearchBox(clientSession, skinWindow);
      new GroupMenuHandler(clientSession, skinWindow);
      new ContactOptionsListener(clientSession, skinWindow);

      // The combo is optional in a skin; without it statusComboHandler stays null.
      InstanceComboBox messageCombo = (InstanceComboBox)skinWindow.findComponent("MAIN.account.status.text", InstanceComboBox.class);
      if (messageCombo != null)
         statusComboHandler = new StatusComboController(clientSession, messageCombo);

      //Setup avatar graphic:
      InstancePanel avatarHolderPanel = (InstancePanel)skinWindow.findComponent("MAIN.account.avatar", InstancePanel.class);
      if (avatarHolderPanel != null)
      {
         InstanceLabel avatarLabel = clientSession.skin.utility.createTemplateLabel("MAIN.friends.template.avatar.message");
         // The border width comes from a skin constant, defaulting to 2.
         avatarPanel = new AvatarPanel(null, clientSession.skin, clientSession.skin.findConstantInteger("MLD.MAIN.AVATAR.BORDER.WIDTH", 2), true);
         avatarPanel.setShowChildren(true);
         avatarPanel.applyLabelStyle(avatarLabel);
         avatarPanel.setToolTipText(clientSession.skin.findStringTableEntry("contact.avatar.help"));
         avatarPanel.addMouseListenerToAll(new AvatarMenuListener(clientSession));
      
         avatarHolderPanel.setLayout(new BorderLayout());
         avatarHolderPanel.add(avatarPanel, BorderLayout.CENTER);
         // Image drops land on the holder panel rather than on the avatar panel inside it.
         avatarHolderPanel.setDropTarget(new ImageDropTarget(clientSession));
      }
   }
   
   /**
    * Returns the contact search box.
    * @return contact search box.
    */
   public ContactSearchBox getSearchBox()
   {
      return searchBox;
   }
   
   /**
    * Creates a popup menu.
    * @return the popup menu.
    */
   public SkinPopupMenu createPopupMenu(boolean all)
   {
      return accountStatusHandler.buildPopupMenu(all);
   }

   public void refreshStatusDisplay()
   {
      // Does nothing while the current account entry is inactive.
      if (clientSession.getAccountManager().getCurrentEntry().isActive())
      {
         if (accountStatusHandler != null)
            accountStatusHandler.refreshAccountPanel();
      }
   }
   
   public void updateStatusIcon(int state)
   {
      if (clientSession.getAccountManager().getCurrentEntry().isActive())
      {
         // Unlike refreshStatusDisplay there is no null check here; the constructor always sets
         // accountStatusHandler.
         accountStatusHandler.setAccountState(state);
      }
   }

   public void refreshStatusText()
   {
      if (statusComboHandler != null)
         statusComboHandler.commitPendingEdit();
   }
   
   //NOTE: Blank would be online!
   private String getStatusShortLabel(boolean includeAvailable)
   {
      // Maps the account status to a short skin label: 1 to 5 select the away, na, dnd, busy and
      // brb entries. Any other value counts as available and yields the available label only when
      // includeAvailable is true, otherwise null.
      Account selectedAccount = clientSession.getAccountManager().getCurrentEntry();
      String shortLabel = null;

      switch (selectedAccount.getStatus())
      {
         default:
         {
            if (includeAvailable)
               shortLabel = clientSession.skin.findStringTableEntry("account.labels.short.available");
            break;
         }
         case 1:
         {
            shortLabel = clientSession.skin.findStringTableEntry("account.labels.short.away");
            break;
         }
         case 2:
         {
            shortLabel = clientSession.skin.findStringTableEntry("account.labels.short.na");
            break;
         }
         case 3:
         {
            shortLabel = clientSession.skin.findStringTableEntry("account.labels.short.dnd");
            break;
         }
         case 4:
         {
            shortLabel = clientSession.skin.findStringTableEntry("account.labels.short.busy");
            break;
         }
         case 5:
         {
            shortLabel = clientSession.skin.findStringTableEntry("account.labels.short.brb");
            break;
         }
      }
      return shortLabel;
   }
   
   public String getAccountLabelText()
   {
      Account myAccount = clientSession.getAccountManager().getCurrentEntry();
      // With name alice and current id 42, a template such as %1 (%2) becomes alice (42). Status 0
      // adds nothing because getStatusShortLabel(false) returns null, while status 1 appends the
      // away label through the short template. The whole text is then wrapped by the hyper
      // template.
      String label = Toolbox.replaceAll(clientSession.skin.findStringTableEntry("main.account.name"), "%1",
                                        myAccount.getName());
      label = Toolbox.replaceAll(label, "%2", Integer.toString(clientSession.getAccountManager().getCurrentId()));
      
      String shortStatus = getStatusShortLabel(false);
      String status = "";
      if (shortStatus != null)
      {
         status = Toolbox.replaceAll(clientSession.skin.findStringTableEntry(
            "account.labels.short.template"), "%1", shortStatus);
         label += status;
      }

      label = Toolbox.replaceAll(clientSession.skin.findStringTableEntry("main.account.name.hyper"), "%1", label);
      return label;
   }

   private void updateStatusTooltip()
   {
      Account myAccount = clientSession.getAccountManager().getCurrentEntry();
      String status = myAccount.getStatusMessage();
      // An empty status message is replaced by the skin's no-status text before it fills %2.
      if (status.length() == 0)
         status = clientSession.skin.findStringTableEntry("main.account.state.tooltip.nostatus");
      
      if (statusIcon != null)
      {
         // Passes true so that status 0 still names the available state in the tooltip.
         String tipStr = Toolbox.replaceAll(clientSession.skin.findStringTableEntry("main.account.state.tooltip"),
                                            "%1",
                                            getStatusShortLabel(true));
         tipStr = Toolbox.replaceAll(tipStr, "%2", status);
         statusIcon.getBaseComponent().setToolTipText(tipStr);
         // Status 0 picks the online icon by proxy connection state (0 to 3); any other status
         // indexes awayStatusIcons directly.
         if (myAccount.getStatus() == 0)
            statusIcon.setIcon(onlineStatusIcons[clientSession.getProxyConnection().currentState()]);
         else
            statusIcon.setIcon(awayStatusIcons[myAccount.getStatus()]);
      }
   }
   
   public void refreshAccountLater()
   {
      //Update the title text and the tooltips:
      Toolbox.invokeLater(new Runnable()
      {
         public void run()
         {
            updateStatusTooltip();
            if (accountLabel != null)
               accountLabel.setText(getAccountLabelText());
            if (statusComboHandler != null)
               statusComboHandler.refreshItems();
         }
      });
   }
   
   public void refreshAvatarLater()
   {
      Toolbox.invokeLater(new Runnable()
      {
         public void run()
         {
            // Looks the description up under the current account id as a decimal string, for
            // example 42 becomes "42", before checking for an avatar panel.
            PeerDescription description = 
               PeerDescriptionLookup.get(Integer.toString(clientSession.getAccountManager().getCurrentId()));
                                         
            if (avatarPanel == null)
               return;
            // An animated avatar takes precedence over the static image.
            if (description.avatar_animation != null)
               avatarPanel.setAvatarIcon(description.avatar_animation);
            else
               avatarPanel.setAvatarIcon(description.avatar);
            avatarPanel.repaint();
         }
      });
   }   
}
