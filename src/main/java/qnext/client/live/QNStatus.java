/*
 * Shows a skinned loading panel: a background strip sized for twenty loading icons, a progress
 * text label above it and a per-stage status label below it, all centred over an optional
 * stretched background image. Callers push progress through the setters, and each setter stores a
 * field and queues refresh. refresh later copies the text and the count percentages into the
 * labels and repaints the strip. The bar is not a component: paintChildren draws it over the
 * children on every paint, reading percent and the three counts against serviceCount at that
 * moment. The labels and bar exist only when the skin supplies the loading icon.
 */
package qnext.client.live;

import com.zalrelix.skin.ComponentButton;
import com.zalrelix.skin.InstanceButton;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class QNStatus extends JPanel {

  /**
   * Base percent values for the connection stages. Full service counts add up to 80 more, so
   * PERCENT_PROFILE plus full counts reaches 100.
   */
  public static final int PERCENT_CONNECTING = 0;
  public static final int PERCENT_CONNECTED = 10;
  public static final int PERCENT_PROFILE = 20;
  
  private String text = "";
  /**
   * serviceCount is the divisor for every count; while it is 0 the counts are ignored in both the
   * status text and the bar.
   */
  private int serviceCount = 0;
  private int loadCount = 0;
  private int connectCount = 0;
  private int initializedCount = 0;
  private boolean displayCounts = false;
  private int percent = 0;
  
  /**
   * One bar unit. When it is null, no strip or labels are built, and refresh and paintLoadingBar
   * return early.
   */
  private ImageIcon loadingIcon = null;

  private InstanceButton background = null;
  private InstanceLabel progressLabel = null;
  private InstanceLabel statusLabel = null;
  private JPanel contentPanel = new JPanel();

  private ImageIcon backgroundImage = null;
  
  private Skin skin;

  public QNStatus(Skin skin) {
    this.skin = skin;
    setLayout(new StatusLayout());
    setBackground(skin.resolveColor("Zone.Status.Background.Color", Color.BLUE));
    setOpaque(true);
    
    loadingIcon = Skin.findImage("Image.Zone.Loading.Element");

    contentPanel.setOpaque(false);
    contentPanel.setLayout(new BorderLayout());
    backgroundImage = Skin.findImage("Zone.Background");

    if(loadingIcon != null){
      background = skin.utility.createTemplateButton("Zone.Loading.Progress.Background");
      ComponentButton componentTemplate = (ComponentButton)background.getComponentTemplate();
      //Get the width and height
      int width = loadingIcon.getIconWidth() * 20;
      width += componentTemplate.getEdgeClip()[0] + componentTemplate.getEdgeClip()[2];
      int height = componentTemplate.getBaseImage().getIconHeight();
      background.setPreferredSize(new Dimension(width, height));
      background.setOpaque(false);
      contentPanel.add(background, BorderLayout.CENTER);
      
      JPanel north = new JPanel(new BorderLayout());
      north.setOpaque(false);
      JPanel spacer1 = new JPanel();
      spacer1.setPreferredSize(new Dimension(4, 1));
      spacer1.setOpaque(false);
      progressLabel = skin.utility.createTemplateLabel("Zone.Loading.Progress.Label");
      north.add(spacer1, BorderLayout.WEST);
      north.add(progressLabel, BorderLayout.CENTER);
      contentPanel.add(north, BorderLayout.NORTH);

      JPanel south = new JPanel(new BorderLayout());
      south.setOpaque(false);
      JPanel spacer2 = new JPanel();
      spacer2.setPreferredSize(new Dimension(4, 1));
      spacer2.setOpaque(false);
      statusLabel = skin.utility.createTemplateLabel("Zone.Loading.Progress.Label");
      south.add(spacer2, BorderLayout.WEST);
      south.add(statusLabel, BorderLayout.CENTER);
      contentPanel.add(south, BorderLayout.SOUTH);
    }
    add(contentPanel);
  }

  /**
   * Resets all progress state without calling refresh, so the labels keep their old text until the
   * next setter runs; the bar picks up the zeros on its next paint.
   */
  public void initialize() {
    serviceCount = 0;
    loadCount = 0;
    connectCount = 0;
    initializedCount = 0;
    displayCounts = false;
    percent = 0;
    text = "";
  }

  /**
   * Returning false tells Swing the children may overlap, so a repaint of the background strip is
   * painted through this panel and paintChildren redraws the bar over it.
   */
  public boolean isOptimizedDrawingEnabled() { return false; }

  public boolean getDisplayCounts() { return displayCounts; }
  public void setDisplayCounts(boolean displayCounts) {
    this.displayCounts = displayCounts;
    refresh();
  }
  
  public int getPercent() { return percent; }
  public void setPercent(int percent) {
    this.percent = percent;
    refresh();
  }
  
  public int getServiceCount() { return serviceCount; }
  public void setServiceCount(int value) {
    serviceCount = value;
    refresh();
  }

  public int getLoadCount() { return loadCount; }
  public void setLoadCount(int value) {
    loadCount = value;
    refresh();
  }

  public int getConnectCount() { return connectCount; }
  public void setConnectCount(int value) {
    connectCount = value;
    refresh();
  }

  public int getInitializedCount() { return initializedCount; }
  public void setInitializedCount(int value) {
    initializedCount = value;
    refresh();
  }

  public void setText(String value) {
    if(value == null) value = "";
    text = value;
    refresh();
  }
  
  /**
   * Only queues work through Toolbox.invokeLater, and the fields are read when the task runs, so
   * several setters called in a row all show the latest values.
   */
  private void refresh() {
    Toolbox.invokeLater(new Runnable() {
      public void run() {
        if(progressLabel == null) return;
        progressLabel.setText(text);
        // The status label is rewritten only while counts are shown and serviceCount is positive,
        // which also keeps the divisions below from dividing by zero; otherwise it keeps its last
        // message. Each percentage truncates, so 2 of 3 loaded gives 66.
        if(displayCounts && serviceCount > 0){
          int loadPer = (loadCount * 100) / serviceCount;
          int connectPer = (connectCount * 100) / serviceCount;
          int initPer = (initializedCount * 100) / serviceCount;
          String message = skin.findStringTableEntry("status.loading");
          message = Toolbox.replaceAll(message, "%1", "" + loadPer);
          message = Toolbox.replaceAll(message, "%2", "" + connectPer);
          message = Toolbox.replaceAll(message, "%3", "" + initPer);
          statusLabel.setText(message);
        }
        background.repaint();
      }
    });
  }
  
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if(backgroundImage != null){
      // Scales the whole image to the panel's size, underneath the children.
      Rectangle bounds = getBounds();
      g.drawImage(backgroundImage.getImage(), 0, 0, bounds.width,
        bounds.height, 0, 0, backgroundImage.getIconWidth(),
        backgroundImage.getIconHeight(), null);
    }
  }

  protected void paintChildren(Graphics g) {
    // The bar is drawn after the children so that it sits on top of the background strip.
    super.paintChildren(g);
    paintLoadingBar(g);
  }

  private void paintLoadingBar(Graphics g) {
    Skin.validateThread();
    if(background == null) return;
    Rectangle bounds = background.getBounds();
    //Adjust x and y according to contentPanel
    bounds.x += contentPanel.getX();
    bounds.y += contentPanel.getY();

    ComponentButton componentTemplate = (ComponentButton)background.getComponentTemplate();
    //Calculate the percentage
    int total = percent;
    // The counts are weighted 10, 50 and 40 and scaled by 0.8, so full counts add 80 to percent.
    // Example: percent 20, serviceCount 4, loadCount 4, connectCount 2 and initializedCount 0 give
    // 8 + 20 + 0 = 28, for a total of 48.
    if (serviceCount > 0){
      double factor = 80 * .01;
      total += (int)((loadCount * 10. / serviceCount * factor) +
          (connectCount * 50. / serviceCount * factor) +
          (initializedCount * 40. / serviceCount * factor));
    }
    // One icon per 5 percent, truncated: a total of 48 gives 9 icons, and 100 gives 20, which
    // fills the strip. A total above 100 draws more than 20 icons.
    int units = total / (100 / 20);
    int offset = bounds.x + componentTemplate.getEdgeClip()[0];
    int top = bounds.y;
    for (int x = 0; x < units; x++){
      int left = offset + (x * loadingIcon.getIconWidth());
      g.drawImage(loadingIcon.getImage(), left, top, null);
    }
  }

  /**
   * Centres the status content at its preferred size.
   */
  private static class StatusLayout implements LayoutManager {
    public void addLayoutComponent(String name, Component comp) {}
    public void removeLayoutComponent(Component comp) {}

    /**
     * Takes the largest preferred width and the largest preferred height over all children, each
     * found separately.
     */
    public Dimension preferredLayoutSize(Container parent) {
      Dimension size = new Dimension(0, 0);
      for (int i = 0; i < parent.getComponentCount(); i++) {
        Dimension d = parent.getComponent(i).getPreferredSize();
        size.width = Math.max(size.width, d.width);
        size.height = Math.max(size.height, d.height);
      }
      return size;
    }

    public Dimension minimumLayoutSize(Container parent) {
      return preferredLayoutSize(parent);
    }

    /**
     * Each child gets its preferred size, centred in the parent: a 200-wide child in a 300-wide
     * parent gets x = 50. A child larger than the parent gets negative offsets and overflows
     * equally on both sides.
     */
    public void layoutContainer(Container parent) {
      for (int i = 0; i < parent.getComponentCount(); i++) {
        Component c = parent.getComponent(i);
        Dimension d = c.getPreferredSize();
        c.setBounds((parent.getWidth() - d.width) / 2, (parent.getHeight() - d.height) / 2, d.width, d.height);
      }
    }
  }
}
