/*
 * Lays out a zone view as a BorderLayout panel. The content goes in the centre, a ZoneHeader
 * toolbar along the top and a ZoneBanner down the left side, each added when its setter is called.
 * The JLabel serving as the container is made opaque so its background fills the gaps.
 */
package qnext.client.live;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class ZoneWrapper extends JLabel {
  
  private ZoneHeader header;
  private ZoneBanner banner;
  private JComponent component;

  //--------------------------------------------------------------------------
  public ZoneWrapper(){
    super();
    setOpaque(true);
    setLayout(new BorderLayout());
  }
  //--------------------------------------------------------------------------
  public JComponent getComponent() {
    return component;
  }
  //--------------------------------------------------------------------------
  public void setComponent(JComponent component) {
    // Each call adds another child without removing the previous one, and the argument must not be
    // null.
    this.component = component;
    add(component, BorderLayout.CENTER);
  }
  //--------------------------------------------------------------------------
  public ZoneHeader getZoneHeader() {
    return header;
  }
  //--------------------------------------------------------------------------
  public void setZoneHeader(ZoneHeader header) {
    this.header = header;
    add(header.getComponent(), BorderLayout.NORTH);
  }
  //--------------------------------------------------------------------------
  public ZoneBanner getZoneBanner() {
    return banner;
  }
  //--------------------------------------------------------------------------
  public void setZoneBanner(ZoneBanner banner) {
    this.banner = banner;
    add(banner.getComponent(), BorderLayout.WEST);
  }
  //--------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
