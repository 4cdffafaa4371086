package qnext.client.properties;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTable;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinDialog;
import com.zalrelix.skin.SkinFrameAdapter;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import qnext.client.PeerConstants;
import qnext.client.events.FriendEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.events.ZoneEvent;
import qnext.client.implement.PeerClient;
import qnext.client.implement.PeerService;
import qnext.client.server.PeerThread;
import qnext.client.server.PeerWrapper;
import qnext.client.server.QnextServerCore;
import qnext.client.url.QNURL;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.PeerNodeEntry;
import qnext.client.user.ServiceInstance;
import qnext.client.user.Zone;
import qnext.client.zone.ZoneClientExtension;
import qnext.client.zone.ZoneParser;
import qnext.client.zone.ZoneXmlHandler;

/**
 * Window for viewing the properties of a remote zone
 */

public class ZonePropertiesDialog implements ApplicationCallback, PeerEventListener {

  // BORDER
  private static final int borderWidth = 2;

  // ATTRIBUTES
  private PeerNodeClient peerNode = null; // current remote peer
  private PeerNodeEntry zone = null; // current zone
  private InstanceLabel statusLabel = null; // current status
  private InstanceQuery okButton = null; // command button
  private InstanceLabel urlLabel = null; // URL for the zone
  private InstanceLabel qnextUrlLabel = null; // URL for the zone
  private InstanceLabel helpLabel = null; // description
  private InstanceLabel descriptionLabel = null; // remote description of the zone
  private InstanceTable table = null; // table of peer properties
  private InstanceToolIcon copyUrlIcon = null;
  private ImageIcon noServiceIcon = null; // used when no service is found
  private boolean busy = false; // boolean to disable the button
  private QnextServerCore context; // application
  private SkinDialog dialog = null; // currently viewable dialog window
  private Icon[] serviceIcons = null; // current services
  private String helpTemplate = ""; // read from the help label
  private String currentUrl = ""; // current URL if the zone is hidden
  private String currentQnextUrl = ""; // current fully qualified service URL
  private PropertyTableModel model = null; // control the table
  private Window parentWindow; // parent of this window

  /** Properties window (Only access from the client event dispatch thread) */
  public ZonePropertiesDialog(QnextServerCore context) {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    this.context = context; // Save our application
    model = new PropertyTableModel();
    noServiceIcon = Skin.findImage("Image.No.Service");

    try {
      buildDialog();

      dialog.addSkinFrameListener(new SkinFrameAdapter() {
        public void windowHidden() {
          // Bring the parent back to the front
          if ((parentWindow != null) && (parentWindow.isVisible())) {
            parentWindow.toFront();
          }
        }

        public boolean windowHide() {
          // Stop monitoring peer events
          context.peerEventHandler.removeListener(ZonePropertiesDialog.this);
          return (true);
        }
      });
    } catch (Exception exc) {
      // The exception is only printed, so the object is still constructed, with any fields not yet
      // assigned left null.
      exc.printStackTrace();
    }

  } // constructor()

  public boolean isDialogVisible() {
    return (dialog != null && dialog.isVisible());
  }

  /** Here's where we connect the zone and peer to this dialog */
  public synchronized void show(
      Window parentWindow, PeerNodeClient peerNode, PeerNodeEntry zone, boolean enableEvents) {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    this.peerNode = peerNode;
    this.zone = zone;
    this.busy = false;
    refreshDisplay(null);
    loadProperties(); // request the properties from the peer
    // The parent is captured only when the dialog is not already open, so a re-show from
    // updateEvent keeps the window it first came from.
    if (!dialog.isVisible()) this.parentWindow = parentWindow;

    // Show and monitor any peer events
    if (enableEvents) {
      context.peerEventHandler.addListener(this);
      dialog.setVisible(true);
    }

  } // show()

  private synchronized void loadProperties() {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread

    // Get the external zone info on our internal node
    if (peerNode.getUID() == context.getAccountManager().getCurrentId()) {

      // Get the zone string
      String zoneData = ZoneParser.buildZoneXml(context, zone.getOrder(), true);
      // For our own node the zone XML is built and parsed locally instead of sent over the
      // network, so busy and the OK button are never touched on this path.
      ZoneXmlHandler builder = new ZoneXmlHandler();
      Zone newZone = new Zone(context);

      // Parse the zone
      if (!builder.parseZone(zoneData, newZone)) {
        // Zero UIDs with a null zone pass through handleResponse; status and button change only if
        // they match the current peer and zone, and the table keeps what show's
        // refreshDisplay(null) left.
        handleResponse(0, 0, null);
      } // if failed parsing the zone
      // Pretend the data came from this zone's originator
      else handleResponse(peerNode.getUID(), zone.getOrder(), newZone);
    }

    // Request the properties from the peer
    else if (!busy) {
      // busy blocks a second request until handleResponse clears it; if no peer thread is active
      // nothing is sent, busy stays false and the status is unchanged.
      if ((peerNode != null) && requestFromPeer()) {
        busy = true;
        okButton.getBaseComponent().setEnabled(false);
        setStatus(context.skin.findStringTableEntry("zoneProp.Request") + peerNode.getName());
      }
    }

  } // loadProperties()

  public void hide() {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    if (dialog != null) dialog.setVisible(false);

  } // hide()

  /** Close and release this properties dialog */
  public void disposeDialog() {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    if (dialog != null) dialog.dispose();

  } // disposeDialog()

  private void copyToClipboard(String text) {

    // Empty text is skipped, so copy actions do nothing when no URL is shown.
    if (text.length() > 0) {

      // Encode the URL and add it to the clipboard
      StringSelection buffer = new StringSelection(QNURL.paramEncode(text));
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(buffer, buffer);
    }

  } // copyToClipboard()

  /** Handle user input for the interface */
  public void parseAction(InstanceQuery source, String[] actionParams, int offset) {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread

    // Offsets of 2 or less carry no command and are ignored.
    if (offset > 2) {
      if (actionParams[2].equalsIgnoreCase("update")) {
        loadProperties();
      } // if wants to refresh this zone
      else if (actionParams[2].equalsIgnoreCase("copy.url")) {
        copyToClipboard(currentUrl);
      } else if (actionParams[2].equalsIgnoreCase("copy.qnext.url")) {
        copyToClipboard(currentQnextUrl);
      }
    }
  } // parseAction()

  /** Here we received the requested data. Update some information. */
  public synchronized void handleResponse(int peerUID, int zoneUID, Zone zone) {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    // Responses for a different peer or zone, such as one requested before show switched targets,
    // are ignored.
    if ((peerNode == null) || (this.zone == null)) return;

    if ((this.peerNode.getUID() == peerUID) && (this.zone.getOrder() == zoneUID)) {
      // If we have a zone to add, then do it now
      if (zone != null) {
        refreshDisplay(zone);
      }

      // Set the current status
      busy = false;
      setStatus(context.skin.findStringTableEntry("zoneProp.Done"));
      okButton.getBaseComponent().setEnabled(true);
    } // if the uid's match

  } // handleResponse()

  public synchronized void updateEvent(PeerEvent peerEvent) {

    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    if ((peerNode == null) || (zone == null) || (model == null)) return;

    // Watch the peer node for changes
    if (peerEvent instanceof FriendEvent) {
      FriendEvent friendEvent = (FriendEvent) peerEvent;

      // Re-renders with the zone already in the model so the help and URL text pick up changes to
      // the peer node.
      if ((friendEvent.getUID() == peerNode.getUID())
          && (friendEvent.getReason() == FriendEvent.FRIEND_RENAMED)) {
        refreshDisplay(model.zone);
      }
    }

    else if (peerEvent instanceof ZoneEvent) {
      ZoneEvent zoneEvent = (ZoneEvent) peerEvent;
      if ((zoneEvent.getNodeUID() == peerNode.getUID())
          && (zoneEvent.getZoneUID() == zone.getOrder())) {
        if (zoneEvent.getReason() == ZoneEvent.ZONE_REMOVED) {
          model.loadZone(null);
          refreshDisplay(null);
          hide();
        } else if (zoneEvent.getReason() == ZoneEvent.ZONE_ADDED) {
          // The node is fetched again from the roster; if it is gone, peerNode becomes null and
          // later events return early.
          peerNode = (PeerNodeClient) context.getAccountManager().getCurrentEntry()
              .getPeers().findNodeByUid(peerNode.getUID());
          if (peerNode != null)
            zone = peerNode.getExternalNode(zoneEvent.getZoneUID());
          if ((peerNode != null) && (zone != null)) show(parentWindow, peerNode, zone, false);
        }
      }
    }

  } // updateEvent()

  // INTERNAL METHODS
  private boolean requestFromPeer() {

    if (peerNode != null) {
      final PeerThread thread = peerNode.threads.getActiveThread();

      if (thread != null) {
        // Start a separate thread to prevent blocking the user interface
        final PeerNodeEntry requestZone = zone;
        BackgroundTask fileTask = new BackgroundTask("Zone Property Request", true) {
          public void performTask() {
            // The zone is captured when the task is created, so a later show for another zone
            // does not change what is requested.
            thread.send(new PeerWrapper(PeerConstants.BCI_ZONE_SYNOPSIS, Integer
                .toString(requestZone.getOrder()), thread.outbox));
          } // performTask()
        };
        fileTask.start();
        return (true);
      } // if thread exists
    } // if not null

    return (false);

  } // requestFromPeer()

  private void setStatus(String status) {
    Skin.validateThread(); // Make sure the skins are accessed by the Dispatch thread
    if (statusLabel != null) statusLabel.setText(status);

  } // setStatus()

  private synchronized void refreshDisplay(Zone zone) {

    try {
      // The model is loaded on this thread and the labels are updated later; on any exception the
      // error is printed and the dialog is cleared to the empty state.
      model.loadZone(zone);
      Toolbox.invokeLater(new ViewRefresher(zone)); // Refresh the UI thread
    } catch (Exception exc) {
      exc.printStackTrace();
      model.loadZone(null);
      Toolbox.invokeLater(new ViewRefresher(null));
    }

  } // refreshDisplay()

  private void buildDialog() throws Exception {

    dialog = new SkinDialog(context.skin, this, null, "ZONE_PROPERTIES", false, null);

    // Grab references to the critical elements of the dialog
    statusLabel = dialog.getSkinContentPane().findComponent("Status",
        InstanceLabel.class, true);
    okButton = dialog.getSkinContentPane().findComponent("ok", true);
    helpLabel = dialog.getSkinContentPane().findComponent(
        "ZONE_PROPERTIES.help", InstanceLabel.class, true);
    descriptionLabel = dialog.getSkinContentPane().findComponent(
        "ZONE_PROPERTIES.description", InstanceLabel.class, true);
    table = dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.table",
        InstanceTable.class, true);
    urlLabel = dialog.getSkinContentPane().findComponent("ZONE_PROPERTIES.url",
        InstanceLabel.class, true);
    qnextUrlLabel = dialog.getSkinContentPane().findComponent(
        "ZONE_PROPERTIES.qnurl", InstanceLabel.class, true);
    copyUrlIcon = dialog.getSkinContentPane().findComponent(
        "ZONE_PROPERTIES.copy.url", InstanceToolIcon.class, true);

    // Saved once before any substitution; ViewRefresher always starts from this copy so the %1 and
    // %2 markers survive repeated refreshes.
    helpTemplate = helpLabel.getText(); // save the helper text
    table.setModel(model); // install a custom model
    table.setDefaultRenderer(JLabel.class, new PropertyCellRenderer());

    // Set the column weights as percentages
    int totalWidth = table.getSize().width;
    table.getColumn(model.columnNames[PropertyTableModel.COLUMN_SERVER]).setPreferredWidth(
        totalWidth * 41 / 100);
    table.getColumn(model.columnNames[PropertyTableModel.COLUMN_CLIENT]).setPreferredWidth(
        totalWidth * 33 / 100);
    // Adds room for the 2 pixel line border the renderer puts above and below each label.
    table.setRowHeight(table.getRowHeight() + 4); // set the row height
    ((InstanceScrollPane) descriptionLabel.getParent().getParent()).setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

  } // buildDialog()

  public class PropertyCellRenderer extends DefaultTableCellRenderer {

    private Color background = Color.BLACK; // default color
    /**
     * Starts with a 1 pixel black border and is replaced on the first call with the table's
     * background at borderWidth.
     */
    private Border border = BorderFactory.createLineBorder(background);

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isInputSelected, boolean hasFocus, int rowIndex, int columnIndex) {

      // Selection and focus are always passed as false, so rows never show a highlight.
      Component component = super.getTableCellRendererComponent(table, value, false, false,
          rowIndex, columnIndex);
      // Compares by reference, so any different Color instance rebuilds the border.
      if (table.getBackground() != background) {
        background = table.getBackground();
        border = BorderFactory.createLineBorder(background, borderWidth);
      } // if the table color has changed

      // Insert a label into the table
      if (value instanceof JLabel) {
        JLabel label = (JLabel) value;
        // The JLabel stored in the model is itself returned as the renderer, styled from the
        // default component.
        label.setBorder(border);
        label.setFont(component.getFont());
        label.setBackground(component.getBackground());
        label.setForeground(component.getForeground());
        label.setOpaque(component.isOpaque());

        // Add a small icon to the service name
        if ((columnIndex == 0) && (serviceIcons != null)) {
          // serviceIcons is indexed by model row, so table rows must stay in model order.
          label.setIcon(serviceIcons[rowIndex]);
        }

        return (label);
      } else {
        return (component);
      }
    } // getTableCellRendererComponent()

  } // PropertyCellRenderer

  private class PropertyTableModel extends AbstractTableModel {

    // ATTRIBUTES
    public static final int COLUMN_SERVER = 0;
    public static final int COLUMN_CLIENT = 1;
    public static final int COLUMN_REMOTE = 2;
    public static final int COLUMN_LOCAL = 3;

    /**
     * These strings serve both as headers and as the keys buildDialog passes to getColumn.
     */
    protected String columnNames[] = {
        context.skin.findStringTableEntry("zoneProp.Server"),
        context.skin.findStringTableEntry("zoneProp.Client"),
        context.skin.findStringTableEntry("zoneProp.Remote"),
        context.skin.findStringTableEntry("zoneProp.Local")};

    private Zone zone = null;
    private String versions[] = null;
    private Object cells[][] = null; // double array of values
    int rowCount = 0;

    // CONSTRUCTORS
    public PropertyTableModel() {
    } // constructor()

    /** Load the new zone and fill an array of all the cell text */
    private synchronized void loadZone(Zone zone) {

      // Set the target zone and the default description
      this.zone = zone;
      // Also clears the dialog's serviceIcons so the renderer adds no icons.
      if (zone == null) {
        versions = null;
        cells = null;
        serviceIcons = null;
        rowCount = 0;
      } // if no zone was loaded
      else {
        // Get the internal peer node information
        PeerClient searchClient = null;
        // rowCount must be set before the cell loop because cellValue bounds-checks against
        // getRowCount.
        rowCount = zone.getServiceCount();
        versions = new String[rowCount];
        serviceIcons = new Icon[rowCount];
        for (int row = 0; row < rowCount; row++) {

          searchClient = (PeerClient) context.getClients().findByIdentification(
              zone.getServiceAt(row).getClientName());
          if (searchClient == null)
            versions[row] = context.skin.findStringTableEntry("zoneProp.Unavailable");
          else versions[row] = searchClient.getVersion();

          // Try to locate an icon for this service
          PeerService service = context.createService(zone.getServiceAt(row).getName());
          // Services that cannot be created get the shared no-service icon.
          serviceIcons[row] = ((service != null) ? service.getContactIcon() : noServiceIcon);
        } // for each service

        // fill out the rest of the array with the values
        cells = new Object[rowCount][columnNames.length];
        // Runs after versions is filled, since COLUMN_LOCAL reads from it.
        for (int row = 0; row < rowCount; row++) {
          for (int column = 0; column < (columnNames.length); column++) {
            cells[row][column] = cellValue(row, column);
          } // for each column
        } // for each row
      } // if we have a zone

    } // loadZone()

    /** Retrieve the value for the indicated node */
    private Object cellValue(int rowIndex, int columnIndex) {

      // Handle any problems with the zone
      if (zone == null) return ("");
      if ((rowIndex < 0) || (rowIndex >= getRowCount())) return ("");

      // Get the column information
      ServiceInstance serviceInstance = zone.getServiceAt(rowIndex);
      if (serviceInstance == null) return ("");
      JLabel label = new JLabel();

      // Choose the appropriate column
      switch (columnIndex) {
        case COLUMN_SERVER: {
          String qualifier = "";
          if (serviceInstance.getClientType().length() > 0) qualifier = serviceInstance
              .getClientType();
          else qualifier = context.skin.findStringTableEntry("zoneProp.Unavailable");
          // The leading space keeps text off the cell border.
          label.setText(" " + qualifier);
          return (label);
        }

        case COLUMN_CLIENT: {
          String qualifier = "";
          if (serviceInstance.getClientKey().length() > 0) qualifier = serviceInstance
              .getClientKey();
          else qualifier = context.skin.findStringTableEntry("zoneProp.Unavailable");
          label.setText(" " + qualifier);
          return (label);
        }

        case COLUMN_REMOTE: {
          String qualifier = "";
          if (serviceInstance.getClientVersion().length() > 0) qualifier = serviceInstance
              .getClientVersion();
          else qualifier = context.skin.findStringTableEntry("zoneProp.Unavailable");
          label.setText(" " + qualifier);
          return (label);
        }

        case COLUMN_LOCAL: {
          label.setText(" " + versions[rowIndex]);
          return (label);
        }

        default:
          // Not reached while there are exactly four column names.
          return ("???");
      } // switch

    } // cellValue()

    // ACCESSORS
    /** Inform the system how many columns */
    public int getColumnCount() {
      return (columnNames.length);
    } // getColumnCount()

    /** Inform the system what data type each column has */
    @SuppressWarnings("unchecked")
    public Class getColumnClass(int colIndex) {
      return (JLabel.class);
    } // getColumnClass()

    /** Inform the table how many rows to create */
    public int getRowCount() {
      return (rowCount);
    } // getRowCount()

    /** Grab the name of a specific column */
    public String getColumnName(int columnIndex) {
      return (columnNames[columnIndex]);
    } // getColumnName()

    /** Grab the value for a specific row/column */
    public Object getValueAt(int rowIndex, int columnIndex) {
      // With no zone the plain string skips the label branch of the renderer.
      return ((cells == null) ? "" : cells[rowIndex][columnIndex]);
    } // getValueAt()

  } // PropertyTableModel

  /**
   * Callback to refresh the zone properties information from the AWT thread
   */
  private class ViewRefresher implements Runnable {

    private Zone zone;

    public ViewRefresher(Zone zone) {
      this.zone = zone;
    } // constructor()

    public void run() {

      // ZONE HelpPanel
      String zoneName = "---";
      // The outer zone is the selected entry; the inner zone is the downloaded data and may be
      // null before a response.
      if (ZonePropertiesDialog.this.zone != null) zoneName = ZonePropertiesDialog.this.zone
          .getLabel();
      String userName = "---";
      if (peerNode != null) userName = peerNode.getName();
      String rawHelp = helpTemplate;
      rawHelp = Toolbox.replaceAll(rawHelp, "%1", zoneName);
      rawHelp = Toolbox.replaceAll(rawHelp, "%2", userName);
      helpLabel.setText(rawHelp);

      boolean visible = false; // false if not shown
      String openUrlText = context.skin.findStringTableEntry("zoneProp.open.url");

      // Show the URL for a hidden zone
      if ((zone != null) && (zone.isHidden())) {
        // Only reached with a loaded zone, so peerNode is expected to be set.
        currentUrl = ZoneClientExtension.buildURL(peerNode.getUID(), zone.getHash());
        // Spaces are escaped only in the link target; the visible text stays raw, so "a b" links
        // to "a%20b" but shows "a b".
        String newDisplay = Toolbox.replaceAll(openUrlText, "%1", "[a=system:browser:"
            + Toolbox.replaceAll(currentUrl, " ", "%20") + "]" + currentUrl + "[/a]");
        urlLabel.setText(newDisplay);
        visible = true;
      } // if URL was generated
      if (!visible) {
        urlLabel.setText("");
        // Cleared so the copy.url action copies nothing, as copyToClipboard skips empty text.
        currentUrl = "";
      } // if empty url
      copyUrlIcon.setVisible(visible);

      // External service URL
      if ((ZonePropertiesDialog.this.zone != null) && (zone != null)) {
        currentQnextUrl = peerNode.getQnextURL(ZonePropertiesDialog.this.zone);
        String newDisplay = Toolbox.replaceAll(openUrlText, "%1", "[a=system:browser:"
            + Toolbox.replaceAll(currentQnextUrl, " ", "%20") + "]" + currentQnextUrl + "[/a]");
        qnextUrlLabel.setText(newDisplay);
      } // if URL was generated
      else {
        qnextUrlLabel.setText("");
        currentQnextUrl = "";
      } // if empty url

      // ZONE description
      String rawDescription = "";
      if ((ZonePropertiesDialog.this.zone != null) && (zone != null)) {
        rawDescription = zone.getInfo().getDescription(); // Real zone download
      }
      // A single space is treated the same as an empty description.
      if ((rawDescription.equals(" ")) || (rawDescription.length() == 0)) rawDescription = context.skin
          .findStringTableEntry("zoneProp.no.description");
      descriptionLabel.setText(rawDescription);

      // Refresh the display
      table.revalidate();
      table.clearSelection();
      dialog.getSkinContentPane().resizeComponents();
      dialog.repaint();

    } // run()

  } // ViewRefresher

} // ZonePropertiesDialog
