/*
 * Builds the zone window's vertical side banner: a skinned sidebar image glued vertically, with a
 * rotated label filling its centre. The label text comes from the live.zone.side string template,
 * filled with the caller's text and a zone title looked up through the account's peer node.
 * setText rebuilds the text the same way, and getComponent hands the image to a container such as
 * ZoneWrapper.
 */
package qnext.client.live;

import com.zalrelix.skin.FrameImage;
import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.image.ImageGlue;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import qnext.client.server.QnextServerCore;
import qnext.client.user.NodeItem;
import qnext.client.user.PeerNodeClient;
import qnext.client.zone.ZoneClientExtension;

public class ZoneBanner {
  
  private InstanceImage bannerImage;
  private ZoneRotatedText rotatedText;
  
  private QnextServerCore owner = null;
  //..............................................................................
  private ZoneClientExtension zone;
  //--------------------------------------------------------------------------
  public ZoneBanner(QnextServerCore owner, ZoneClientExtension zone, String text, int nodeUid) {
    this.owner = owner;
    this.zone = zone;
    //
    bannerImage = owner.skin.utility.createTemplateImage();
    bannerImage.setIcon(Skin.findImage("Image.Explorer.Zone.SideBar"));
    bannerImage.setLayout(new BorderLayout());
    bannerImage.getFrameComponent().setSSID("Zone.Sidebar");
    ImageGlue imageGlue = ((FrameImage)(bannerImage.getFrameComponent())).getGlue();
    imageGlue.setVertical(true);
    // Anchor, start and end come from skin constants, with the glue's current value passed as each
    // default.
    imageGlue.setAnchor(owner.skin.findConstantInteger("ZONEBAR.GLUE.ANCHOR", imageGlue.getAnchor()));
    imageGlue.setStart(owner.skin.findConstantInteger("ZONEBAR.GLUE.START", imageGlue.getStart()));
    imageGlue.setEnd(owner.skin.findConstantInteger("ZONEBAR.GLUE.END", imageGlue.getEnd()));
    
    // Side-banner.
    InstanceLabel sidebarTemplate = owner.skin.utility.createTemplateLabel("ZONE.banner.template.side");
    rotatedText = new ZoneRotatedText(owner.getZoneWindow(),
        sidebarTemplate.getComponentTemplate(), (FrameLabel)sidebarTemplate.getFrameComponent());
    rotatedText.setFont(sidebarTemplate.getFont());
    rotatedText.setForeground(sidebarTemplate.getForeground());
    rotatedText.getFrameComponent().setSSID("Zone.Sidebar.Label");
    // Must run after rotatedText is created, since setText writes to it.
    setText(text, nodeUid);
    bannerImage.add(rotatedText, BorderLayout.CENTER);
  }
  //--------------------------------------------------------------------------
  private String buildBannerText(String text, int nodeUid){
    String defaultName = owner.skin.findStringTableEntry("live.zone.side.default");
    String format = owner.skin.findStringTableEntry("live.zone.side");
    // nodeUid is the uid of the node looked up. If no node or no matching zone item is found,
    // the string table default name is kept.
    PeerNodeClient node = (PeerNodeClient)owner.getAccountManager().getCurrentEntry().getPeers().
        findNodeByUid(nodeUid);
    if (node != null){
      // The id looked up is this banner's own zone, so the title is the peer node's entry for this
      // zone.
      NodeItem item = node.externZoneList.findZoneById(zone.getZoneInfo().getUid());
      if (item != null) defaultName = item.getTitle();
    }
    // %1 is replaced first, so a text that itself contains %2 also gets the zone name there.
    // Example: format "%1 - %2" with text "Music" and title "Jazz" gives "Music - Jazz".
    return Toolbox.replaceAll(Toolbox.replaceAll(format, "%1", text), "%2", defaultName);
  }
  //--------------------------------------------------------------------------
  public void setText(String text, int nodeUid){
    rotatedText.setText(buildBannerText(text, nodeUid));
  }
  //--------------------------------------------------------------------------
  public JComponent getComponent(){
    return bannerImage;
  }
}
