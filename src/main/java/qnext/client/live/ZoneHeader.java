/*
 * Builds the zone toolbar: a welcome label on the left, plus a search icon and search field at the
 * right edge. All three sit in a null-layout container and are placed by skin bound expressions
 * that refer to each other by tag. The welcome text comes from a string table template. An action
 * event from the search field, such as pressing Enter, launches the extension menu search for the
 * zone panel with the typed text.
 */
package qnext.client.live;

import com.zalrelix.skin.FrameBorder;
import com.zalrelix.skin.InstanceContainer;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinBorder;
import com.zalrelix.utility.Toolbox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.client.implement.LiveZonePanel;
import qnext.client.server.QnextServerCore;
import qnext.gui.contacts.SearchFieldController;
import qnext.services.support.ExtensionMenuLoader;

public class ZoneHeader implements ActionListener {
  
  private InstanceTextField searchField;
  private InstanceContainer container;
  private InstanceLabel welcomeLabel;
  
  private QnextServerCore serverCore = null;
  //..............................................................................
  private LiveZonePanel liveZonePanel;

  //--------------------------------------------------------------------------
  public ZoneHeader(QnextServerCore serverCore, LiveZonePanel liveZonePanel,
      String text, int nodeUid) {
    this.serverCore = serverCore;
    this.liveZonePanel = liveZonePanel;
    //
    container = serverCore.skin.utility.createTemplateContainer("Toolbar.Stylized");
    // A null layout is used because each child's position comes from its component bounds
    // expressions instead.
    container.setLayout(null);

    welcomeLabel = serverCore.skin.utility.createTemplateLabel("ZONE.banner.template.welcome");
    welcomeLabel.getComponentBounds().setX("8");
    welcomeLabel.getComponentBounds().setY("(parent.height-tag{this}.height)/2");
    // The label stretches up to 6 pixels before the search field's x, so its width follows
    // wherever the field lands.
    welcomeLabel.getComponentBounds().setWidth("tag{search.zone}.x-tag{this}.x-6");
    welcomeLabel.getFrameComponent().setSkinBounded(true);
    welcomeLabel.setUnderlineNormalHyperlink(false);
    setText(text, nodeUid);

    // Search button.
    InstanceImage image = serverCore.skin.utility.createTemplateImage();
    image.setIcon(Skin.findImage("Input.Search"));
    // The icon sits 10 pixels in from the right edge, and its tag search.icon is what the field is
    // placed against.
    image.getComponentBounds().setX("parent.width-tag{this}.width-10");
    image.getComponentBounds().setY("(parent.height-tag{this}.height)/2");
    image.getFrameComponent().setTag("search.icon");
    image.getFrameComponent().setSkinBounded(true);
    
    // Search field.
    searchField = serverCore.skin.utility.createTemplateTextField();
    FrameBorder border = serverCore.skin.findBorder("Border.Input.Search");
    SkinBorder newBorder = new SkinBorder(border);
    searchField.setBorder(newBorder);
    searchField.setThemeWindowID("Theme.Standard.Solid");
    // With x = icon x2 - width + 5, the field's right edge falls 5 pixels beyond the icon's x2, so
    // the 140-wide field lies over the icon.
    searchField.getComponentBounds().setX("tag{search.icon}.x2-tag{this}.width+5");
    searchField.getComponentBounds().setY("(parent.height-tag{this}.height)/2");
    searchField.getComponentBounds().setWidth("140");
    searchField.getFrameComponent().setTag("search.zone");
    searchField.getFrameComponent().setSkinBounded(true);
    searchField.setOpaque(false);
    // The field starts out showing the string table's help text.
    searchField.setText(serverCore.skin.findStringTableEntry("content.find.help"));
    searchField.addActionListener(this);
    new SearchFieldController(serverCore.skin, null, searchField, !liveZonePanel.getSearchEnabled());

    container.add(image);
    container.add(searchField);
    container.add(welcomeLabel);
  }
  //--------------------------------------------------------------------------
  public void setText(String text, int nodeUid){
    // %1 is the text and %2 is nodeUid in decimal, for example "Music" and 12.
    String welcomeText = Toolbox.replaceAll(
      Toolbox.replaceAll(serverCore.skin.findStringTableEntry(
      "live.zone.button.welcome"), "%1", text), "%2",
      Integer.toString(nodeUid));
    welcomeLabel.setText(welcomeText);
  }
  //--------------------------------------------------------------------------
  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == searchField){
      String searchText = searchField.getText().trim();
      // Empty or whitespace-only input launches nothing, but the field is cleared either way.
      if (searchText.length() > 0){
        Hashtable hashtable = new Hashtable();
        // The launcher receives the trimmed text under the key "search".
        hashtable.put("search", searchText);
        ExtensionMenuLoader.launch(liveZonePanel, hashtable, true);
      }
      searchField.setText("");
    }
  }
  //--------------------------------------------------------------------------
  public JComponent getComponent(){
    return container;
  }
}
//------------------------------------------------------------------------------
