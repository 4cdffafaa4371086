/*
 * Builds and runs one skinned instant-message chat pane for a single peer, identified by UID,
 * inside a contact window. The constructor builds the layout in jbInit, moves the skin container
 * into cwContainer, and registers for peer events, frame events, window focus and splitter
 * resizes. Outgoing text goes from the send pane through commandSend: ExportText formats it, the
 * Subscriber sends it, HistoryAppend adds the local copy, and sendMulti copies it to peers ticked
 * in the multi list. Incoming messages are pulled by commandRead whenever updateGUI finds pending
 * handler events and the tab is active. Formatting state is kept in a per-pane currentTA and a
 * static defaultTA shared by all panes, and most entry points call Skin.validateThread to hold
 * them to the event thread.
 */
package qnext.peernode.message;

import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.FrameLabel;
import com.zalrelix.skin.InstanceComboBox;
import com.zalrelix.skin.InstanceLabel;
import com.zalrelix.skin.InstanceList;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceSplitter;
import com.zalrelix.skin.InstanceTextPane;
import com.zalrelix.skin.InstanceToggleIcon;
import com.zalrelix.skin.InstanceToolIcon;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinFrameListener;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.utility.Toolbox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import qnext.client.events.FriendEvent;
import qnext.client.events.PeerDescriptionEvent;
import qnext.client.events.PeerEvent;
import qnext.client.events.PeerEventListener;
import qnext.client.implement.PeerNodeMenu;
import qnext.gui.contacts.PeerDescription;
import qnext.peernode.message.base.SubscriberFactory;
import qnext.peernode.message.external.ExternalClient;
import qnext.services.api.ExternalFileHandler;
import qnext.services.api.Flasher;
import qnext.services.api.PeerMenuAPI;
import qnext.services.api.SkinAPI;
import qnext.services.colorpicker.ColorPicker;
import qnext.services.colorpicker.ColorPickerListener;
import qnext.services.colorpicker.Palette;
import qnext.services.cpanel.ContactPane;
import qnext.services.cpanel.ContactSubscriber;
import qnext.services.cpanel.ContactWindow;
import qnext.services.emoticon.EmoticonManager;
import qnext.services.peernode.ClientSubscriber;
import qnext.services.peernode.PeerNodeSubscriber;
import qnext.services.peernode.PeerNodeWrapper;

/**
 * The class is its own listener for the font combo boxes, their popups and keys, the color picker,
 * splitter resizes and window focus, and its own Comparator for sorting the multi list.
 */
public final class InstantMessageCenter implements ApplicationCallback,
		PeerEventListener, Comparator<Object>, ContactPane,
		SkinFrameListener, WindowFocusListener, ComponentListener,
		ItemListener, KeyListener, PopupMenuListener, ColorPickerListener {

	// Toolbar Style IDs
	private static final int ID_BOLD = 1;
	/**
	 * Identifiers passed to setStateAction and setSendTextSelectionStyle to say which single
	 * attribute a toolbar action changes.
	 */
	private static final int ID_ITALIC = 2;
	private static final int ID_UNDERLINE = 3;
	private static final int ID_FACE = 4;
	private static final int ID_SIZE = 5;
	private static final int ID_COLOR = 6;

	// Multi List Sorted Categories
	private static final int QNEXT_ONLINE = 0;
	/**
	 * Sort ranks returned by assignValue; a lower value sorts earlier, so Qnext peers online come
	 * first and anything that is not a peer comes last.
	 */
	private static final int PROTOCOL_ONLINE = 1;
	private static final int EMAIL = 2;
	private static final int QNEXT_OFFLINE = 3;
	private static final int PROTOCOL_OFFLINE = 4;
	private static final int OTHER = 5;

	// Tool Bar Transmit Buttons
	private static final int ID_AVATAR = 1;
	/**
	 * Only the avatar button is wired through setTransmitAction, which is the only code that
	 * changes activeTransmitID; the audio and video buttons go through setConferenceAction
	 * instead.
	 */
	private static final int ID_AUDIO = 2;
	private static final int ID_VIDEO = 3;

	// Constants
	protected static final int MAX_HISTORY = 2000;
	/**
	 * 180 seconds; isSoundRequired asks for a sound once this much time has passed since its
	 * previous call, even when the pane is focused and its tab is active.
	 */
	private static final long FORCED_SOUND_TIME = 180 * 1000; // milliseconds

	// Styles
	protected static final String STYLE_MESSAGE_IN = "message_in";
	/**
	 * Named styles that writeToTextPane looks up with JTextPane.getStyle when it is given no Style
	 * object.
	 */
	protected static final String STYLE_MESSAGE_OUT = "message_out";
	protected static final String STYLE_STATUS = "status";
	protected static final String STYLE_TIME = "time";
	protected static final String STYLE_NORMAL = "normal";
	protected static final String STYLE_URL = "url";
	protected static final String STYLE_ERROR = "error";
	protected static final String STYLE_NOTIFY_MSG = "notify_message";
	protected static final String STYLE_DYNAMIC = "dynamic";

	private MessageNode menuParent = null;
	/**
	 * Style last set while the caret sat at the end of the send text; syncSendTextStyle reapplies
	 * it there, so new typing takes the toolbar formatting instead of the previous character's.
	 */
	private Style endStyle = null;
	private InstanceQuery sendButton = null;

	private InstanceList multiList = null;
	private InstanceTextPane sendText = null;
	private InstanceTextPane historyText = null;
	private InstanceComboBox comboFace = null;
	private InstanceComboBox comboSize = null;
	private InstanceToolIcon iconColor = null;
	/**
	 * Color currently painted into the color button icon; setColorDisplay compares it by reference
	 * to skip repainting.
	 */
	private Color renderedTextColor = Palette.automatic;
	/**
	 * Untinted color button icon, captured on first use and shared by every pane, so each repaint
	 * starts from the original pixels.
	 */
	private static ImageIcon baseIconColor;

	private InstanceQuery gameButton = null;
	private InstanceQuery helpdeskButton = null;
	private StateMessage statemsg = null;

	/**
	 * True while code sets the combo selections itself, so itemStateChanged updates currentTA but
	 * leaves the shared defaultTA alone.
	 */
	private boolean comboUpdate = false;

	private InstanceSplitter splitter = null;
	private InstanceSplitter av_splitter = null;

	private Avatar remoteAvatar = null;
	private Avatar localAvatar = null;
	private InstanceLabel labelInfo[] = new InstanceLabel[3];

	private ArrayList<HistoryObject> history = new ArrayList<HistoryObject>();
	/**
	 * Check state of each multi-list entry, keyed by the PeerNodeWrapper objects that the list
	 * shows.
	 */
	private Hashtable<Object, Boolean> multiStates = new Hashtable<Object, Boolean>();

	// number of status entries in history, excluded from the message count
	private int historyStatusCount = 0;
	/**
	 * Guards initializeFromLog so the log file is read into history at most once, until
	 * commandRemoveHistory clears it.
	 */
	private boolean historyLoaded = false;

	/**
	 * Time of the previous isSoundRequired call in milliseconds; it starts at 0, so the first
	 * check always passes the 180 second test.
	 */
	private long lastSoundCheck = 0;
	private boolean isTyping = false;

	private KeyTracker keyTracker = new KeyTracker(this);

	private Flasher flasher = null;
	/**
	 * While true, commandSend neither sets nor restores the window cursor; it is set only around
	 * sendMulti, so any send made in that span leaves the outer call's wait cursor in place.
	 */
	private boolean blockCursor = false;

	private Subscriber subscriber;

	private Logger logger;
	private int UID = 0;
	private SkinAPI skinAPI = null;
	private ContactWindow window;
	private JPanel cwContainer;

	// Configuration/updated Data
	private InstanceToggleIcon bold = null;
	private InstanceToggleIcon italic = null;
	private InstanceToggleIcon underline = null;
	private InstanceToggleIcon toggleAvatar;
	private InstanceToolIcon toggleAudio;
	private InstanceToolIcon toggleVideo;
	/**
	 * Transmit mode shown by the toggle buttons; syncTransmitButtons selects exactly the button
	 * whose ID matches.
	 */
	private int activeTransmitID = ID_AVATAR;

	protected static final Color automaticColor = Palette.automatic;
	/**
	 * Formatting shared by all panes; toolbar, combo and color choices write through to it and
	 * then call menuParent.updateDefaultAttributes.
	 */
	private static TextAttributes defaultTA = new TextAttributes(false, false,
			false, "SansSerif", 12, InstantMessageCenter.automaticColor);
	/**
	 * This pane's working formatting; it starts as a copy of defaultTA and is copied from it again
	 * by resetTextAttributes.
	 */
	private TextAttributes currentTA = new TextAttributes(
			InstantMessageCenter.defaultTA);
	/**
	 * Together with popupItem, this lets popupMenuWillBecomeInvisible send focus back to the send
	 * text only when the popup closed normally on a different item.
	 */
	private boolean popupCancelled = false;
	private Object popupItem = null;

	private ExternalFileHandler handler = null;
	private boolean uniformRichText;
	private HistoryAppend historyAppend;
	private ExportText exportText;
	/**
	 * Send text length as counted by calculateSendTextLength; updateHistoryLabel shows it against
	 * the subscriber's limit.
	 */
	private int currentLength = 0;

	
	/**
	 * The field assignments must come before jbInit, which reads skinAPI, subscriber, window and
	 * handler; the Logger needs subscriber, because getLogPath asks it for the peer's identifier.
	 * An exception from jbInit is printed and construction goes on to the tool buttons and
	 * listener registration.
	 */
	protected InstantMessageCenter(MessageNode menuParent, ContactWindow window, PeerNodeWrapper node) {
		// Technically this should always be the case since the Contact Pane
		// can
		// only be invoked/created from that thread... Unless some PLUG-IN does
		// it on their own thread...
		Skin.validateThread();
		
		this.UID = node.getUID();
		this.window = window;
		this.menuParent = menuParent;
		// The subscriber chosen here answers every per-peer capability, setting and send request
		// in this class.
		this.subscriber = SubscriberFactory.getInstance(menuParent, node);

		uniformRichText = subscriber.hasUniformRichText(node.getUID());
		historyAppend = new HistoryAppend(this);
		exportText = new ExportText(this);

		handler = menuParent.getPeerMenuAPI().getFileHandler(node.getUID());
		logger = new Logger(getLogPath());

		skinAPI = menuParent.getPeerMenuAPI().skin;
		cwContainer = new JPanel(new BorderLayout());
		cwContainer.setOpaque(false);
		
		try {
			jbInit(node);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Called after jbInit so that the tool buttons propertyChange enables already exist.
		updateToolButtons(node);

		getPeerMenuAPI().addEventListener(this);
		getSkinFrame().addSkinFrameListener(this);
		getSkinFrame().getWindow().addWindowFocusListener(this);
		splitter.addComponentListener(this);
	}

	/**
	 * Publishes which peer actions are available as window properties, using the same keys that
	 * propertyChange handles. An action is offered only while the peer is online. Files also need
	 * the peer to be a Qnext client or to have an external file handler, and helpdesk needs a
	 * Qnext client with a direct connection.
	 */
	private void updateToolButtons(PeerNodeWrapper node){
		window.putProperty("audio", subscriber.hasAudio(node.getUID()) && node.isOnline());
		window.putProperty("video", subscriber.hasVideo(node.getUID()) && node.isOnline());
		window.putProperty("games", subscriber.hasGames(node.getUID()) && node.isOnline());
		window.putProperty("files", subscriber.hasTransfer(node.getUID()) && (node.isQnextClient() || handler != null) && node.isOnline());
		window.putProperty("helpdesk", node.isQnextClient() && node.isOnline() && node.hasDirectConnection());
	}
	
	/**
	 * Copies the given attributes into the shared defaults that every pane reads.
	 */
	protected static void setDefaultAttributes(TextAttributes att) {
		InstantMessageCenter.defaultTA.copy(att);
	}

	/**
	 * Copies the shared defaults into the caller's object, so the caller's object is changed and
	 * the shared one is not.
	 */
	protected static void getDefaultAttributes(TextAttributes att) {
		att.copy(InstantMessageCenter.defaultTA);
	}

	// *******************************************************************************************
	// ComponentListener Interfaces
	// *******************************************************************************************
	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

	/**
	 * Only the splitter is registered with this listener, so a splitter resize lets the state
	 * message lay itself out again for the current peer.
	 */
	public void componentResized(ComponentEvent e) {
		PeerNodeWrapper node = getNode();
		if (node != null)
			statemsg.stateUpdate(node);
	}

	/*
	 * resets the send text attributes to the defaults while nothing has been
	 * typed
	 */
	public void updateDefaultAttributes() {
		// Once text has been typed, it keeps its own formatting and a change of default does not
		// restyle it.
		if (sendText.getText().length() == 0)
			resetTextAttributes();
	}

	/**
	 * A selected font face or size goes into currentTA and, unless the change came from
	 * syncSendTextStyle (comboUpdate), also into the shared defaults. With a selection in the send
	 * text, only that range gets the new face or size; otherwise the whole input style is replaced
	 * without touching the logical style.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == comboFace) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				currentTA.face = (String) e.getItem();
				if (!comboUpdate) {
					defaultTA.face = currentTA.face;
					menuParent.updateDefaultAttributes();
				}
			
				if (hasSelection())
					setSendTextSelectionStyle(ID_FACE);
				else
					setSendTextStyle(currentTA, false);
			}
		} else if (e.getSource() == comboSize) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				currentTA.size = ((Integer) e.getItem()).intValue();
				if (!comboUpdate) {
					defaultTA.size = currentTA.size;
					menuParent.updateDefaultAttributes();
				}
				
				if (hasSelection())
					setSendTextSelectionStyle(ID_SIZE);
				else
					setSendTextStyle(currentTA, false);
			}
		}
	}

	/**
	 * Marks an Escape-style cancel so that closing the popup does not move focus.
	 */
	public void popupMenuCanceled(PopupMenuEvent e) {
		popupCancelled = true;
	}

	/**
	 * Focus returns to the send text only when the selected item differs by identity from the one
	 * recorded when the popup opened.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		if (!popupCancelled) {
			JComboBox source = (JComboBox) e.getSource();
			if (popupItem != source.getSelectedItem())
				sendText.requestFocusInWindow();
		}
	}

	/**
	 * Records the selection on opening, so a close on the same item can be told apart from a real
	 * choice.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		JComboBox source = (JComboBox) e.getSource();
		popupItem = source.getSelectedItem();
		popupCancelled = false;
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Registered on both font combo boxes, so pressing Enter in one hands focus back to the send
	 * text.
	 */
	public void keyTyped(KeyEvent e) {
		if (e.getKeyChar() == '\n')
			sendText.requestFocusInWindow();
	}

	// *******************************************************************************************
	// ApplicationCallback Interfaces
	// *******************************************************************************************
	public void dispose() {
		getPeerMenuAPI().removeEventListener(this);
	}

	protected ArrayList<HistoryObject> getHistoryList() {
		return history;
	}

	// *******************************************************************************************
	// ContactPane Interfaces
	// *******************************************************************************************
	public ContactSubscriber getContactSubscriber() {
		return menuParent;
	}

	/**
	 * On tab activation, stops the tab's flashing, refreshes the title and status label, shows the
	 * lock image from the subscriber's secure flag, and runs updateGUI so pending messages are
	 * read.
	 */
	public void activateContactPane(ContactWindow window, JComponent comp) {
		// Note that this is guaranteed to occur on the Event Processing Thread
		Skin.validateThread();
		window.endTabFlash(comp);
		setTitle();
		updateHistoryLabel();

		boolean secure = subscriber.isSecure(window.getUID());
		
		window.setLockImage(secure ? ContactWindow.DISPLAY_STATUS_LOCKED : ContactWindow.DISPLAY_STATUS_UNLOCKED);
		window.setOptionsButton(true);
		updateGUI();
	}

	/**
	 * Before showing, clears the send text back to the default formatting, starts the document's
	 * spelling watcher, empties the undo history and rebuilds the multi list; it always allows the
	 * window to show.
	 */
	public boolean windowShow() {
		// guaranteed to be on Event Processing Thread
		Skin.validateThread();
		
		resetTextAttributes();
		
		((InstantMessageDocument) sendText.getStyledDocument()).initializeWatcher();
		sendText.getUndoListener().clear();
		reconstructMulti();
		
		return true;
	}

	/**
	 * Focus goes to the send text only if this tab is the selected one and the frame is not
	 * minimized.
	 */
	public void windowShown() {
		// Guaranteed to invoked on Event Processing Thread
		Skin.validateThread();

		if (isTabActive()) {
			if (getSkinFrame().getWindowState() != Frame.ICONIFIED)
				sendText.getBaseComponent().requestFocusInWindow();
		}
	}

	/**
	 * Stops the spelling watcher that windowShow started and ends any taskbar flashing.
	 */
	public void windowHidden() {
		// Guaranteed to invoked on Event Processing Thread
		Skin.validateThread();

		((InstantMessageDocument) sendText.getStyledDocument()).closeWatcher();
		endFlasher();
	}

	@Override
	public boolean windowHide() {
		return true;
	}

	/**
	 * Gaining focus ends flashing and lets updateGUI read any messages that arrived while the
	 * window was inactive.
	 */
	public void windowGainedFocus(WindowEvent e) {
		// Guaranteed to invoked on Event Processing Thread
		Skin.validateThread();
		endFlasher();
		updateGUI();
	}

	public void windowLostFocus(WindowEvent e) {
	}

	// -------------------------------------------------------------------------------------------------------
	// UI helpers
	// -------------------------------------------------------------------------------------------------------
	protected void contactPaneAdded() {
		// guaranteed to run on Event Processing Thread
		Skin.validateThread();
		
		SkinWindow.updateSizedWindow(getSkinFrame(), true, false);

		int splitterValue = skinAPI.getSkin().findConstantInteger("IM.Editor.Initial.Splitter", 90);
		splitter.setDividerLocation(splitter.getHeight() - splitterValue);

		int avatarValue = skinAPI.getSkin().findConstantInteger("IM.Avatar.Initial.Splitter", 150);
		av_splitter.setDividerLocation(av_splitter.getWidth() - avatarValue);

		updateLength(calculateSendTextLength());
		showHistoryEnd();
		setState(getUID());
	}

	protected Logger getLogger() {
		return logger;
	}

	protected JComponent getContactComponent() {
		return cwContainer;
	}

	protected PeerMenuAPI getPeerMenuAPI() {
		return menuParent.getPeerMenuAPI();
	}

	protected SkinApplication getSkinFrame() {
		return window.getSkinFrame();
	}

	protected MessageNode getMenuParent() {
		return menuParent;
	}

	private boolean isTabActive() {
		return (window.isComponentSelected(getContactComponent()));
	}

	/**
	 * Returns true when the frame is inactive or another tab is showing. Otherwise it returns true
	 * only if more than 180000 ms passed since the previous call: a call made 100 s after the last
	 * one gives 100000, which is not greater, so no sound. Every call resets the timestamp, so the
	 * gap is measured between checks, not between sounds.
	 */
	protected boolean isSoundRequired() {
		long lastCheck = lastSoundCheck;
		lastSoundCheck = System.currentTimeMillis();
		if (!getSkinFrame().isActive())
			return (true);

		if (!isTabActive())
			return (true);

		return (lastSoundCheck - lastCheck > FORCED_SOUND_TIME);
	}

	protected int getUID() {
		return (UID);
	}

	/**
	 * A chat pane always serves exactly one peer, so the list holds only this pane's UID.
	 */
	public int[] getUIDList() {
		return (new int[] { UID });
	}

	/**
	 * Any state change repaints the multi list, since other peers' status icons may change; tool
	 * buttons and the state message update only when the UID is this pane's peer.
	 */
	private void setState(int UID) {
		// Guaranteed to be on Event Processing Thread
		Skin.validateThread();
		refreshMulti();
		if (UID == getUID()) {
			PeerNodeWrapper node = getNode();
			if (node != null) {
				updateToolButtons(node);
				statemsg.stateUpdate(node);
			}
		}
	}

	/**
	 * Description changes for this peer or for the local client refresh both avatars and the info
	 * labels, then resize the window. For friend events, a state change updates state through
	 * setState, while a rename, add or removal rebuilds the multi list; other reasons are ignored.
	 */
	public void updateEvent(PeerEvent event) {
		Skin.validateThread();

		if (event instanceof PeerDescriptionEvent) {
			PeerDescriptionEvent descEvent = (PeerDescriptionEvent) event;
			if (descEvent.getUID() == UID
					|| descEvent.getUID() == getPeerMenuAPI().getClientThreadID()) {
				updateLocalAvatar();
				updateRemoteAvatar();
				updateInfoDisplay();
				SkinWindow
						.updateSizedWindow(getSkinFrame(), true, true);
			}
		}

		if (event instanceof FriendEvent) {
			FriendEvent friendEvent = (FriendEvent) event;
			if (friendEvent.getReason() == FriendEvent.FRIEND_RENAMED
					|| friendEvent.getReason() == FriendEvent.STATE_CHANGE
					|| friendEvent.getReason() == FriendEvent.FRIEND_ADDED
					|| friendEvent.getReason() == FriendEvent.FRIEND_REMOVED)
				if (friendEvent.getReason() == FriendEvent.STATE_CHANGE)
					setState(friendEvent.getUID());
				else
					reconstructMulti();
		}
	}


	protected void setLog(boolean log) {
		subscriber.setLogging(getUID(), log);
	}

	protected boolean getLog() {
		return (subscriber.getLogging(getUID()));
	}

	protected void setTimeDisplay(boolean timeDisplay) {
		subscriber.setTimeDisplay(getUID(), timeDisplay);
	}

	protected boolean getTimeDisplay() {
		return (subscriber.getTimeDisplay(getUID()));
	}
	
	protected InstanceTextPane getSendTextPane() {
		Skin.validateThread();
		return (sendText);
	}
	
	protected InstanceTextPane getHistoryTextPane() {
		Skin.validateThread();
		return (historyText);
	}
	/**
	 * When typing notices are turned off, a start notice is dropped but a stop notice (false) is
	 * still sent.
	 */
	protected void sendTyping(boolean state) {
		Skin.validateThread();

		if (!menuParent.getTyping() && state)
			return;

		subscriber.sendTyping(getUID(), state);
	}

	/**
	 * Stores the peer's typing flag; updateHistoryLabel shows the typing text first whenever it is
	 * set.
	 */
	protected void processTyping(boolean state) {
		isTyping = state;
		updateHistoryLabel();
	}

	/**
	 * A message counts as fully selected when the selection runs from its start to one before its
	 * end; an entry spanning 10 to 25 is full at selection 10 to 24. A null entry is never full.
	 */
	private boolean isSelectionFull(HistoryObject object) {
		if (object != null && historyText.getSelectionStart() == object.start
				&& historyText.getSelectionEnd() == object.end - 1) {
			return (true);
		} else {
			return (false);
		}
	}

	/**
	 * Selects the entry's span in the same way isSelectionFull tests it, then scrolls its start
	 * into view; scrolling errors are ignored.
	 */
	private void selectMessageFull(HistoryObject object) {
		historyText.setCaretPosition(object.start);
		historyText.moveCaretPosition(object.end - 1);
		try {
			historyText.scrollRectToVisible(historyText
					.modelToView(object.start));
		} catch (Exception e) {
		}
	}

	/**
	 * With selected set, an empty selection gives null. Otherwise the history list is scanned in
	 * order and the first entry whose end is at or past the caret is returned, so the list must be
	 * in document order; a caret beyond the last entry gives null.
	 */
	private HistoryObject getSelectedMessage(boolean selected) {
		if (selected) {
			if (historyText.getSelectionStart() >= historyText
					.getSelectionEnd()) {
				return (null);
			}
		}
		int index = historyText.getCaretPosition();
		HistoryObject object;

		for (int i = 0; i < history.size(); i++) {
			object = history.get(i);
			if (index <= object.end) {
				return (object);
			}
		}
		return (null);
	}

	/**
	 * The log name comes from the subscriber's unique identifier for the peer and lies under the
	 * account path.
	 */
	private String getLogPath() {
		return (getPeerMenuAPI().getAccountPath() + "Instant Message" + "/logs/"
				+ subscriber.getUniqueIdentifier(getUID()) + ".log");
	}

	protected PeerNodeWrapper getNode() {
		return (getPeerMenuAPI().getNode(getUID()));
	}

	/**
	 * Does nothing unless this tab is active and the peer exists. Priority order: the peer typing;
	 * then a fully selected history entry while the history pane has focus, labelled by its kind
	 * (received and sent show the message time); otherwise the subscriber's status message. With
	 * no status message, a count template is filled: %1 with the message count, %2 with
	 * currentLength and %3 with the limit, using the zero template while nothing is typed.
	 */
	private void updateHistoryLabel() {
		if (!isTabActive()) {
			return;
		}
		PeerNodeWrapper node = getNode();
		if (node == null) return;
		
		String msg;
		HistoryObject object = getSelectedMessage(true);
		
		if (!isSelectionFull(object)) {
			object = null;
		}
		
		if (isTyping) {
			msg = Toolbox.replaceAll(skinAPI.getSkin()
					.findStringTableEntry("im.Response"), "%1", node
					.getName());
			window.setMessage(msg);
		} else if (object != null && getSkinFrame().getFocusOwner() == historyText) {
			if (MessageWrapperAPI.isIncoming(object.wrapper)) {
				msg = Toolbox.replaceAll(skinAPI.getSkin()
						.findStringTableEntry("im.message.received"), "%1",
						MessageWrapperAPI.getMessageTime(object.wrapper));
				window.setMessage(msg);
			} else if (MessageWrapperAPI.isOutgoing(object.wrapper)) {
				msg = Toolbox.replaceAll(
						skinAPI.getSkin().findStringTableEntry("im.message.sent"),
						"%1", MessageWrapperAPI
								.getMessageTime(object.wrapper));
				window.setMessage(msg);
			} else if (MessageWrapperAPI.isStatus(object.wrapper)) {
				msg = skinAPI.getSkin().findStringTableEntry("im.message.limit");
				window.setMessage(msg);
			} else if (MessageWrapperAPI.isNotification(object.wrapper)) {
				msg = skinAPI.getSkin().findStringTableEntry("im.message.notification");
				window.setMessage(msg);
			}
		} else {
			msg = subscriber.getStatusMessage(UID);
			if (msg == null) {
				if (currentLength == 0) {
					msg = Toolbox.replaceAll(
							skinAPI.getSkin().findStringTableEntry("im.message.processed.zero"), "%1", Integer.toString(getHistoryMessageCount()));
				} else {
					msg = Toolbox.replaceAll(
							skinAPI.getSkin().findStringTableEntry("im.message.processed"), "%1", Integer.toString(getHistoryMessageCount()));
				}
				msg = Toolbox.replaceAll(msg, "%2", Integer.toString(currentLength));
				msg = Toolbox.replaceAll(msg, "%3", Integer.toString(subscriber.getLimit(UID)));
			}
			window.setMessage(msg);
		}
	}

	/**
	 * Three flags: index 0 is true when a log file exists and has not been loaded yet, index 1
	 * when the history pane holds text, index 2 when the log file exists. Any error while checking
	 * the file counts as no file.
	 */
	protected boolean[] getHistoryEnabledStates() {
		Skin.validateThread();
		boolean[] states = new boolean[3];
		boolean exists = false;
		try {
			File file = new File(getLogPath());
			exists = file.exists();
		} catch (Throwable t) {
		}
		states[0] = (!historyLoaded) && exists;
		states[1] = historyText.getDocument().getLength() > 0;
		states[2] = exists;
		return (states);
	}

	protected int getHistoryStatusCount() {
		return (historyStatusCount);
	}

	protected void setHistoryStatusCount(int historyStatusCount) {
		this.historyStatusCount = historyStatusCount;
	}

	/**
	 * Status entries are kept in history but left out of the count, e.g. 12 entries with 2 status
	 * entries give 10.
	 */
	private int getHistoryMessageCount() {
		return (history.size() - historyStatusCount);
	}

	/**
	 * A Swing document's end position sits one past its length, so subtracting 1 compares the
	 * caret to the document length.
	 */
	private boolean caretAtEnd() {
		return (sendText.getCaretPosition() == sendText.getDocument()
				.getEndPosition().getOffset() - 1);
	}

	private boolean hasSelection() {
		return (sendText.getSelectionStart() != sendText.getSelectionEnd());
	}

	private int getLimit() {
		return (subscriber.getLimit(getUID()));
	}

	
	/**
	 * Does nothing without nudge support or a known peer. Offline and do-not-disturb peers only
	 * get a notification line; otherwise the frame is shaken and the nudge sent when the theme
	 * manager allows it, and a refusal notification is shown when it does not.
	 */
	private void nudge() {
		if (subscriber.hasNudge(UID)) {
			PeerNodeWrapper node = getNode();
			if (node != null) {
				if (!node.isOnline()) {
					appendNotification(getSkinFrame().getSkin().findStringTableEntry("im.notify.nudge.4"));
				} else if (node.getState() == ClientSubscriber.STATUS_DND) {
					appendNotification(getSkinFrame().getSkin().findStringTableEntry("im.notify.nudge.5"));
				} else {
					if (skinAPI.getSkin().getThemeManager().canNudge(getSkinFrame())) {
						skinAPI.getSkin().getThemeManager().nudge(getSkinFrame(), false);
						subscriber.sendNudge(UID);
						appendNotification(getSkinFrame().getSkin().findStringTableEntry("im.notify.nudge.2"));
					} else {
						appendNotification(getSkinFrame().getSkin().findStringTableEntry("im.notify.nudge.3"));
					}
				}
			}
		}
	}

	/**
	 * Receives the flags set by updateToolButtons and enables the matching button if the skin
	 * provides it; files and other keys are ignored here.
	 */
	@Override
	public void propertyChange(String value, Object state) {
		Skin.validateThread();
		if (value.equals("games") && gameButton != null) {
			gameButton.getBaseComponent().setEnabled((Boolean) state);
		} else if (value.equals("helpdesk") && helpdeskButton != null) {
			helpdeskButton.getBaseComponent().setEnabled((Boolean) state);
		} else if (value.equals("video") && toggleVideo != null) {
			toggleVideo.getBaseComponent().setEnabled((Boolean) state);
		} else if (value.equals("audio") && toggleAudio != null) {
			toggleAudio.getBaseComponent().setEnabled((Boolean) state);
		}
	}

	public void displayOptions() {
		new Options(menuParent, getSkinFrame()).show();
	}

	/**
	 * Handles skin actions for this application only, read from the chain's second element. For
	 * example, a chain whose third element is "multi", fourth is "all" and count is 4 ticks every
	 * multi-list entry. Send uses the full path: formatting, emoticons, multi copy and history,
	 * and it hides the window afterwards if auto-hide is on.
	 */
	@Override
	public void parseAction(InstanceQuery instance, String[] actionChain,
			int count) {
		if (count < 3)
			return;

		if (!actionChain[1].equals("PN_INSTANT_MESSAGING")) {
			return;
		}

		if (actionChain[2].equalsIgnoreCase("send")) {
			commandSend(sendText.getText(), true, // attrib
					true, // emotes
					true, // multi
					true, // history
					0, false, 0, true);
			if (menuParent.getAutoHide()){
				window.hide();
			}
		} else if (actionChain[2].equalsIgnoreCase("nudge")) {
			nudge();
		} else if (actionChain[2].equalsIgnoreCase("multi") && count > 3) {
			if (actionChain[3].equalsIgnoreCase("clear"))
				commandMultiState(false);
			else if (actionChain[3].equalsIgnoreCase("all"))
				commandMultiState(true);
		}
	}

	/**
	 * Sends text that is already message markup: no emoticon conversion, no multi copy and no
	 * re-export for history, while the caller picks history, age and carbon details.
	 */
	protected void sendText(String text, boolean history,
			long age, boolean carbon, int carbonUID) {
		commandSend(text, false, false, false, history, age, carbon,
				carbonUID, false);
	}

	/**
	 * Counts the send text as it will be exported. Each emoticon character adds its tag length
	 * minus 1, so one emoticon whose style name ends in a two-character tag turns "hi" plus the
	 * emoticon (3 characters) into 4. With a two-character line terminator, getText holds '\r'
	 * characters that the document does not, so each '\r' is subtracted and used to shift the
	 * document index: "a\r\nb" counts as 3.
	 */
	protected int calculateSendTextLength() {
		String text = sendText.getText();
		int length = text.length();
		int activeLine = 0;
		int pad = 0;
		
		for (int i = 0; i < length; i++) {
			AttributeSet current = sendText.getStyledDocument()
					.getCharacterElement(i - activeLine).getAttributes();
			String name = (String) current.getAttribute(AttributeSet.NameAttribute);
			if (name.startsWith(EmoticonManager.getPrefix(getProtocolName()))) {
				String tag = name.substring(EmoticonManager.getPrefix(getProtocolName()).length());
				pad += tag.length() - 1;
			}
			if (InstantMessageDocument.terminator.length() == 2 && text.charAt(i) == '\r') {
				activeLine++;
			}
		}
		
		return (length + pad - activeLine);
	}

	/**
	 * Stores the new length and refreshes the label that shows it.
	 */
	protected void updateLength(int length) {
		currentLength = length;
		updateHistoryLabel();
	}

	/**
	 * Rebuilds the list from the current users. An old tick is kept only for a peer that is still
	 * listed, because initializeFriends has already put false for each listed peer and peers no
	 * longer listed give null here.
	 */
	protected synchronized void reconstructMulti() {
		Hashtable<Object, Boolean> oldStates = multiStates;
		multiStates = new Hashtable<Object, Boolean>();
		initializeFriends();

		Enumeration e = oldStates.keys();
		while (e.hasMoreElements()) {
			Object old_key = e.nextElement();
			Boolean old_val = oldStates.get(old_key);
			if (multiStates.get(old_key) != null)
				multiStates.put(old_key, old_val);
		}
		if (multiList != null)
			multiList.invalidate();
	}

	protected void refreshMulti() {
		if (multiList != null)
			multiList.repaint();
	}

	/**
	 * Marks the whole document for spell checking again and recolors it, if the watcher started by
	 * windowShow is running.
	 */
	protected void refreshSpelling() {
		Skin.validateThread();
		SpellingWatcher watcher = ((InstantMessageDocument) sendText
				.getStyledDocument()).getWatcher();
		if (watcher != null) {
			watcher.markPending(InstantMessageDocument.CHECK_ALL, 0);
			((InstantMessageDocument) sendText.getStyledDocument())
					.adjustForColors(true, false, InstantMessageDocument.CHECK_ALL, 0);
		}
	}

	protected void refreshLogBlock() {

	}

	/**
	 * Re-renders the history pane from a shallow copy of the current entries, so the new emoticon
	 * images appear, then refreshes the status label and pending reads.
	 */
	protected void refreshEmoticons() {
		historyAppend.restoreHistory(null, (ArrayList<HistoryObject>) history.clone());
		updateGUI();
	}

	/**
	 * With pending messages and a visible frame, an inactive frame gets a taskbar flasher, created
	 * only once until endFlasher clears it. If not minimized, a background tab flashes, while the
	 * active tab reads one message through commandRead, which calls updateGUI again, so pending
	 * messages are read in turn. The status label is refreshed in every case where the peer
	 * exists.
	 */
	protected void updateGUI() {
		Skin.validateThread();
		PeerNodeWrapper node = getNode();
		if (node == null) return;
		
		int pending = getPeerMenuAPI().getHandlerEventCount(getUID(), MessageNode.class);
		if (pending > 0 && getSkinFrame().isVisible()) {
			if (!getSkinFrame().isActive()) {
				if (flasher == null)
					flasher = getPeerMenuAPI().createFlasher(
							getSkinFrame().getTitle(), 0);
			}
			if (getSkinFrame().getWindowState() != Frame.ICONIFIED) {
				if (!isTabActive()) {
					window.startTabFlash(getContactComponent());
				} else {
					commandRead(false);
				}
			}
		}
		updateHistoryLabel();
	}

	/*
	 * Checks whether the document ends with a line feed
	 */
	protected boolean isLineFeedTerminated(JTextPane pane) {
		Document doc = pane.getDocument();
		if (doc.getLength() > 0) {
			try {
				return (doc.getText(doc.getLength() - 1, 1).equals("\n"));
			} catch (Exception e) {
				return (false);
			}
		} else {
			return (false);
		}
	}

	/*
	 * writes a given string and style to the specified position of the
	 * JTextPane specified
	 */
	private void writeToTextPane(JTextPane pane, String text, Style style,
			String stylename, int pos) {
		try {
			Document doc = pane.getDocument();
			doc.insertString(pos, text, (style != null ? style : pane
					.getStyle(stylename)));
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/*
	 * writes a given string to the end of a JTextPane with the style specified
	 */
	protected void writeToTextPane(JTextPane pane, String text, Style style) {
		Document doc = pane.getDocument();
		writeToTextPane(pane, text, style, null, doc.getLength());
	}

	protected void writeToTextPane(JTextPane pane, String text, String style) {
		Document doc = pane.getDocument();
		writeToTextPane(pane, text, null, style, doc.getLength());
	}

	/*
	 * makes the end of the history JtextPane viewable
	 */
	protected synchronized void showHistoryEnd() {
		int poffset = historyText.getDocument().getLength() - 1;
		if (poffset < 0)
			return;
		historyText.setCaretPosition(poffset);
		historyText.moveCaretPosition(poffset);
		try {
			historyText.scrollRectToVisible(historyText.modelToView(poffset));
		} catch (Exception e) {
		}
	}

	public void setCursor(Cursor cursor) {
		getSkinFrame().getWindow().setCursor(cursor);
		historyText.setCursor(cursor);
		sendText.setCursor(cursor);
	}

	protected String getProtocolName() {
		return (subscriber.getProtocolName());
	}

	/**
	 * Shows the wait cursor only while the log file is read, then rebuilds the pane from the
	 * loaded history and marks it loaded so later calls return at once.
	 */
	private void initializeFromLog() {
		if (historyLoaded)
			return;
		
		setCursor(getPeerMenuAPI().getCursorWait());
		History h = logger.read();
		setCursor(getPeerMenuAPI().getCursorNormal());

		historyAppend.restoreHistory(h, null);
		historyLoaded = true;
	}

	/**
	 * %1 in the text becomes the peer's name. Nothing is appended when the peer is unknown.
	 */
	protected void appendNotification(String text) {
		PeerNodeWrapper node = getNode();
		if (node != null) {
			text = Toolbox.replaceAll(text, "%1", node.getName());
			MessageWrapper wrapper = new MessageWrapper(text, 6, 1, 0, false, 0, null);
			historyAppend.append(wrapper, false, false);
		}
	}

	/*
	 * Tints the automatic-colored pixels of the color button icon with the
	 * given color.
	 */
	private void setColorDisplay(Color color) {
		Skin.validateThread();

		if (color != renderedTextColor) {
			if (baseIconColor == null)
				baseIconColor = (ImageIcon) iconColor.getIcon();
			if (baseIconColor != null) {
				BufferedImage image = new BufferedImage(baseIconColor
						.getIconWidth(), baseIconColor.getIconHeight(),
						BufferedImage.TYPE_4BYTE_ABGR);
				int w = image.getWidth();
				int h = image.getHeight();
				int x, y;
				Graphics g = image.getGraphics();
				g.drawImage(baseIconColor.getImage(), 0, 0, null);
				g.setColor(color);
				int[] pixels = image.getData().getPixels(0, 0, w, h,
						(int[]) null);
				int index;
				for (y = 0; y < h; y++) {
					for (x = 0; x < w; x++) {
						index = (y * w + x) * 4;
						if (automaticColor.equals(new Color(pixels[index],
								pixels[index + 1], pixels[index + 2])))
							g.fillRect(x, y, 1, 1);
					}
				}
				iconColor.setIcon(new ImageIcon(image));
				g.dispose();
			}
			renderedTextColor = color;
		}
	}

	/**
	 * With a selection, the toolbar reflects the whole range: a null face or zero size means mixed
	 * values, and that combo box is left alone. Without one, it reads the character before the
	 * caret, but at the end of the text it reapplies and shows endStyle instead. comboUpdate is
	 * raised around each combo change so itemStateChanged does not write to the shared defaults.
	 */
	protected void syncSendTextStyle() {
		int pos;
		if (hasSelection()) {
			TextAttributes status = TextAttributes
					.getSelectionStatus(sendText);
			bold.setSelected(status.bold);
			italic.setSelected(status.italic);
			underline.setSelected(status.underline);
			setColorDisplay(status.color);
			if (status.face != null) {
				comboUpdate = true;
				comboFace.setSelectedItem(status.face);
				comboUpdate = false;
			}
			if (status.size != 0) {
				comboUpdate = true;
				comboSize.setSelectedItem(status.size);
				comboUpdate = false;
			}
		} else {
			pos = sendText.getCaretPosition() - 1;
			AttributeSet style = sendText.getStyledDocument()
					.getCharacterElement(pos).getAttributes();
			if (caretAtEnd()) {
				sendText.setCharacterAttributes(endStyle, true);
				style = endStyle;
			}
			bold.setSelected(StyleConstants.isBold(style));
			italic.setSelected(StyleConstants.isItalic(style));
			underline.setSelected(StyleConstants.isUnderline(style));

			setColorDisplay(StyleConstants.getForeground(style));
			comboUpdate = true;
			comboFace.setSelectedItem(StyleConstants.getFontFamily(style));
			comboSize.setSelectedItem(new Integer(StyleConstants
					.getFontSize(style)));
			comboUpdate = false;
		}
	}

	/**
	 * Toggles a style against the selection's current status, so a fully bold selection turns
	 * unbold. Face, size and color come from currentTA. Only the chosen attribute is set and it is
	 * merged (replace false), so the other attributes in the range stay, and the toolbar is then
	 * resynchronized.
	 */
	private void setSendTextSelectionStyle(final int ID) {
		TextAttributes status = TextAttributes
				.getSelectionStatus(sendText);
		Style style = sendText.addStyle(null, StyleContext
				.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));

		if (ID == ID_BOLD)
			StyleConstants.setBold(style, !status.bold);
		if (ID == ID_ITALIC)
			StyleConstants.setItalic(style, !status.italic);
		if (ID == ID_UNDERLINE)
			StyleConstants.setUnderline(style, !status.underline);

		if (ID == ID_SIZE)
			StyleConstants.setFontSize(style, currentTA.size);
		if (ID == ID_FACE)
			StyleConstants.setFontFamily(style, currentTA.face);
		if (ID == ID_COLOR)
			StyleConstants.setForeground(style, currentTA.color);

		sendText.setCharacterAttributes(style, false);
		syncSendTextStyle();
	}

	/**
	 * Builds a style from the default style context and the given attributes. Bold is set only
	 * when requested, and under uniform rich text only if the base style is not already bold, so a
	 * requested bold always ends up bold.
	 */
	protected Style createNamedTextStyle(String name, TextAttributes att) {
		Style style = sendText.addStyle(name, StyleContext
				.getDefaultStyleContext()
				.getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setItalic(style, att.italic);
		StyleConstants.setUnderline(style, att.underline);
		StyleConstants.setFontSize(style, att.size);
		StyleConstants.setForeground(style, att.color);
		StyleConstants.setFontFamily(style, att.face);
		if (att.bold) {
			if (!uniformRichText || !StyleConstants.isBold(style))
				StyleConstants.setBold(style, true);
		}
		return (style);
	}

	protected Style createTextStyle(TextAttributes att) {
		return (createNamedTextStyle(null, att));
	}

	protected Style createDefaultTextStyle() {
		return (createTextStyle(defaultTA));
	}

	/**
	 * Replaces the input attributes with all of att. The logical style is set only while the
	 * document is empty, so existing text keeps its formatting; if the caret is at the end, the
	 * style becomes endStyle for syncSendTextStyle.
	 */
	private void setSendTextStyle(TextAttributes att, boolean setLogical) {
		Style style = sendText.addStyle(null, StyleContext
				.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setBold(style, att.bold);
		StyleConstants.setItalic(style, att.italic);
		StyleConstants.setUnderline(style, att.underline);
		StyleConstants.setFontSize(style, att.size);
		StyleConstants.setForeground(style, att.color);
		StyleConstants.setFontFamily(style, att.face);

		sendText.setCharacterAttributes(style, true);
		if (setLogical
				&& sendText.getStyledDocument().getLength() == 0) {
			try {
				sendText.setLogicalStyle(style);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (caretAtEnd()) {
			endStyle = style;
		}
	}

	/**
	 * With a selection, the button toggles that range only. Without one, its new selected state is
	 * copied into both currentTA and the shared defaults, and the input style, including the
	 * logical style of an empty document, is rebuilt from currentTA.
	 */
	private void setStateAction(InstanceToggleIcon button, final int ID) {
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (hasSelection())
					setSendTextSelectionStyle(ID);
				else {
					switch (ID) {
					case ID_BOLD:
						currentTA.bold = bold.isSelected();
						InstantMessageCenter.defaultTA.bold = currentTA.bold;
						menuParent.updateDefaultAttributes();
						break;
					case ID_ITALIC:
						currentTA.italic = italic.isSelected();
						InstantMessageCenter.defaultTA.italic = currentTA.italic;
						menuParent.updateDefaultAttributes();
						break;
					case ID_UNDERLINE:
						currentTA.underline = underline.isSelected();
						InstantMessageCenter.defaultTA.underline = currentTA.underline;
						menuParent.updateDefaultAttributes();
						break;
					}
					setSendTextStyle(currentTA, true);
				}
			}
		});
	}

	private void syncTransmitButtons() {
		toggleAvatar.setSelected(activeTransmitID == ID_AVATAR);
		toggleAudio.setSelected(activeTransmitID == ID_AUDIO);
		toggleVideo.setSelected(activeTransmitID == ID_VIDEO);
	}

	/**
	 * Switches to the clicked mode if it differs and always resynchronizes all three buttons, so
	 * clicking the active button leaves it selected.
	 */
	private void setTransmitAction(InstanceToggleIcon button, final int ID) {
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (ID != activeTransmitID) {
					switch (ID) {
					case ID_AVATAR:
						activeTransmitID = ID_AVATAR;
						break;
					case ID_AUDIO:
						activeTransmitID = ID_AUDIO;
						break;
					case ID_VIDEO:
						activeTransmitID = ID_VIDEO;
						break;
					}
				}
				syncTransmitButtons();
			}
		});
	}

	/*
	 * Ensures that any external session initiated begins from the Conference
	 * menu, and not within this document class
	 */
	private void setConferenceAction(InstanceToolIcon button, final int ID) {
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (ID != activeTransmitID) {
					PeerNodeMenu menu = menuParent.getPeerMenuAPI()
							.getPeerNodeMenu("Video Conference");
					if (menu != null)
						switch (ID) {
						case ID_AVATAR:
							break;
						case ID_AUDIO:
							menu.actionPerformed(getUID(),
									"perform.audio");
							break;
						case ID_VIDEO:
							menu.actionPerformed(getUID(),
									"perform.video");
							break;
						}
				}
			}
		});
	}

	/**
	 * Copies the message to every ticked list entry except this pane's own peer, which
	 * calculateState always reports as ticked, passing this peer's UID as the carbon source.
	 */
	private void sendMulti(String message) {
		if (multiList != null) {
			InstantMessageAPI api = (InstantMessageAPI) menuParent
					.getPeerNodeAPI();
			Object object;
			int mUID;
			for (int i = 0; i < multiList.getModel().getSize(); i++) {
				object = multiList.getModel().getElementAt(i);
				if (calculateState(object)) {
					mUID = ((PeerNodeWrapper) object).getUID();
					if (mUID != UID)
						api.sendMessage(mUID, message, true, 0, true, UID);
				}
			}
		}
	}

	/**
	 * Only the first option, Delete, confirms; the dialog is given index 1, the cancel option, as
	 * its last argument.
	 */
	private boolean confirmDelete() {
		int status;
		String options[] = new String[] { skinAPI.getSkin().findStringTableEntry("im.Delete"),
				skinAPI.getSkin().findStringTableEntry("im.Delete.Cancel") };

		status = getPeerMenuAPI().doAlertDialog(getSkinFrame(),
				Skin.findImage("Common.Question"), "question",
				skinAPI.getSkin().findStringTableEntry("im.Delete.Body"),
				skinAPI.getSkin().findStringTableEntry("im.Delete.Title"), options, 1);

		return (status == 0);
	}

	/**
	 * After confirmation the history is cleared even if deleting the log file fails; that failure
	 * is ignored.
	 */
	protected void commandDeleteHistory() {
		if (confirmDelete()) {
			try {
				File file = new File(getLogPath());
				file.delete();
			} catch (Throwable t) {
			}
			commandRemoveHistory();
		}
	}

	/**
	 * Sets every listed entry to the same state; this pane's own peer still shows ticked because
	 * calculateState does not read its entry.
	 */
	private synchronized void commandMultiState(boolean state) {
		if (multiList != null) {
			Object object;
			for (int i = 0; i < multiList.getModel().getSize(); i++) {
				object = multiList.getModel().getElementAt(i);
				multiStates.put(object, state);
			}
			multiList.repaint();
		}
	}

	protected synchronized void commandLog() {
	}

	protected synchronized void commandTime() {
		historyAppend.restoreHistory(null,
				(ArrayList<HistoryObject>) history.clone());
		updateGUI();
	}

	/**
	 * Loads the log into history once, then refreshes the label and pending reads.
	 */
	protected synchronized void commandShowHistory() {
		initializeFromLog();
		updateGUI();
	}

	/**
	 * offset[0] is a link's start and offset[1] its length in the untagged text. Each earlier link
	 * has added "<l>" and "</l>", 7 characters, so the i-th link is shifted by i*7: links at 0 and
	 * 10 are wrapped at 0 and 17. This holds only when the links come in ascending order.
	 */
	private String applyLink(String source, int[] offset, int index) {
		int os = offset[0] + index * 7;
		return (source.substring(0, os) + "<l>"
				+ source.substring(os, os + offset[1]) + "</l>" + source
				.substring(os + offset[1]));
	}

	/**
	 * Appends the next queued message for this peer to history. Focus moves to the send text only
	 * when asked and no more messages are pending; updateGUI then reads any that remain.
	 */
	private synchronized void commandRead(boolean requestFocus) {
		MessageWrapper wrapper = menuParent.getNextMessage(UID);
		historyAppend.append(wrapper, true, false);
		
		PeerNodeWrapper node = getNode();
		if (node != null)
			if (requestFocus && getPeerMenuAPI().getHandlerEventCount(getUID(), MessageNode.class) == 0)
				sendText.requestFocusInWindow();
		updateGUI();
	}
	
	/**
	 * Wraps each link the document finds in the text with link tags, working from the first link
	 * to the last.
	 */
	public String detectURLs(String text) {
		Skin.validateThread();
		InstantMessageDocument doc = (InstantMessageDocument) sendText.getStyledDocument();
		ArrayList<int[]> links = doc.getLinks(text);
		for (int i = 0; i < links.size(); i++) {
			text = applyLink(text, links.get(i), i);
		}
		return(text);
	}

	/**
	 * Clearing the text first lets setSendTextStyle also set the logical style, because the
	 * document is then empty.
	 */
	private void resetTextAttributes() {
		sendText.setText("");
		currentTA.copy(defaultTA);

		setSendTextStyle(currentTA, true);
		syncSendTextStyle();
	}

	/**
	 * Text without attributes is markup already; for a rich-text peer that is not a carbon copy,
	 * it is wrapped in the exported formatting. With attributes, the rich-text choice is taken
	 * from the subscriber and attrib is overwritten with it, so the formatting reset and updateGUI
	 * later run only for rich-text peers. An empty message returns early, and the finally block
	 * still restores the cursor.
	 */
	private synchronized void commandSend(String text, boolean attrib,
			boolean emotes, boolean multi, boolean history, long age, boolean carbon, int carbonUID, boolean modifyForHistory) {
		if (!blockCursor) getSkinFrame().getWindow().setCursor(getPeerMenuAPI().getCursorWait());
		
		try {
			PeerNodeWrapper node = getNode();
			if (node == null) return;
			keyTracker.endSequence();
			boolean detectURLs = true;
			
			// Text given without attributes (sendText) is message markup already and is sent as it
			// is. When the peer takes rich text, the current formatting is exported around a "%1"
			// placeholder and the text is substituted into it; a carbon copy keeps the formatting
			// it was sent with to the first recipient. URL detection is then skipped.
			String message;
			if (!attrib) {
				if (!carbon && subscriber.hasRichText(node.getUID())) {
					String format = exportText.export("%1",
							true, emotes);
					text = Toolbox.replaceAll(format, "%1",
							text);
				}
				message = text;
				detectURLs = false;
			} else {
				attrib = subscriber.hasRichText(node.getUID());
				message = exportText.export(text, attrib,
				emotes);
			}
			if (message.length() == 0) {
				return;
			}
			// The copy for history may differ from what was sent: with modifyForHistory it is
			// exported again with formatting, and link tags are added only when the peer takes
			// rich text.
			subscriber.sendMessage(getUID(), message, age, carbon, carbonUID);
			String localmessage = modifyForHistory ? exportText.export(text, true,
					emotes) : message;
			
			if (attrib && detectURLs && subscriber.hasRichText(node.getUID())) {
					localmessage = detectURLs(localmessage);
			} 
			
			MessageWrapper 	wrapper = new MessageWrapper(localmessage, 0, 0, age, carbon, carbonUID, null);
			sendText.setText("");
			sendText.getUndoListener().clear();
			sendText.requestFocusInWindow();
			MessageWrapperAPI.setMessageTime(wrapper);
			if (attrib) {
				resetTextAttributes();
				sendText.getUndoListener().clear();
				sendText.requestFocusInWindow();
			}
			// A carbon copy sent to the local client's own thread is not added to its history.
			if (carbon && UID == getPeerMenuAPI().getClientThreadID()) {
				history = false;
			}
			// Clean up UI
			if (history)
				historyAppend.append(wrapper, true, false);
			if (attrib)
				updateGUI();
			if (multi) {
				// The multi copy sends the peer's version of the message, not the local history
				// version.
				blockCursor = true;
				sendMulti(message);
				blockCursor = false;
			}
		} finally {
			if (!blockCursor)  getSkinFrame().getWindow().setCursor(getPeerMenuAPI().getCursorNormal());
		}
	}

	/**
	 * The first press selects the whole entry around the caret; once it is fully selected, each
	 * press moves to the entry before, stopping at the first.
	 */
	private synchronized void commandPrevious() {
		HistoryObject object = getSelectedMessage(false);
		if (object == null)
			return;
		if (!isSelectionFull(object)) {
			selectMessageFull(object);
		} else {
			int index = history.indexOf(object);
			if (index > 0) {
				object = history.get(index - 1);
				selectMessageFull(object);
			}
		}
		historyText.requestFocusInWindow();
		updateHistoryLabel();
	}

	/**
	 * Works like commandPrevious, moving forward and stopping at the last entry.
	 */
	private synchronized void commandNext() {
		HistoryObject object = getSelectedMessage(false);
		if (object == null)
			return;
		if (!isSelectionFull(object)) {
			selectMessageFull(object);
		} else {
			int index = history.indexOf(object);
			if (index < history.size() - 1) {
				object = history.get(index + 1);
				selectMessageFull(object);
			}
		}
		historyText.requestFocusInWindow();
		updateHistoryLabel();
	}

	/**
	 * Clears memory and the pane but leaves the log file in place; historyLoaded is reset so
	 * commandShowHistory can load it again.
	 */
	protected synchronized void commandRemoveHistory() {
		Skin.validateThread();

		history.clear();
		historyStatusCount = 0;
		historyText.setText("");
		historyLoaded = false;
		updateGUI();
	}

	protected void setTitle() {
		Skin.validateThread();

		// Only the active tab sets the shared frame title, so background panes do not overwrite
		// it.
		if (isTabActive())
			getSkinFrame().getSkinContentPane()
					.setTitle(subscriber.getTitle(getUID()));
	}

	/**
	 * Prefers the local client's animated avatar and falls back to its large avatar.
	 */
	private void updateLocalAvatar() {
		if (localAvatar != null) {
			Icon icon = getPeerMenuAPI().getPeerAvatar(
					getPeerMenuAPI().getClientThreadID(),
					PeerDescription.AVATAR_ANIMATED);
			if (icon == null) {
				icon = getPeerMenuAPI().getPeerAvatar(
						getPeerMenuAPI().getClientThreadID(),
						PeerDescription.AVATAR_LARGE, true);
			}
			localAvatar.setIcon(icon);
		}
	}

	/**
	 * Email contacts get the skin's email avatar image, external nodes are looked up by their
	 * subscriber's unique identifier, and other peers by UID; each lookup prefers the animated
	 * avatar over the large one.
	 */
	private void updateRemoteAvatar() {
		if (remoteAvatar != null) {
			Icon icon;
			PeerNodeWrapper node = getNode();
			if (node != null) {
				if (node.isEmailClient()) {
					icon = Skin
							.findImage("Image.Friends.Contact.Email.Avatar.Large");
				} else if (node.isExternalNode()) {
					PeerNodeSubscriber peerSub = node.getPeerNodeSubscriber();
					icon = getPeerMenuAPI().getPeerAvatar(
							peerSub.getUniqueIdentifier(),
							PeerDescription.AVATAR_ANIMATED);
					if (icon == null) {
						icon = getPeerMenuAPI().getPeerAvatar(
								peerSub.getUniqueIdentifier(),
								PeerDescription.AVATAR_LARGE, true);
					}
				} else {
					icon = getPeerMenuAPI()
							.getPeerAvatar(UID,
									PeerDescription.AVATAR_ANIMATED);
					if (icon == null) {
						icon = getPeerMenuAPI().getPeerAvatar(
								UID,
								PeerDescription.AVATAR_LARGE,
								true);
					}
				}
				remoteAvatar.setIcon(icon);
			}
		}
	}

	/**
	 * labelInfo has three slots, so the description array must have at most three entries; empty
	 * entries get no tooltip.
	 */
	private void updateInfoDisplay() {
		String info[] = getPeerMenuAPI().getPeerDescription(UID);
		for (int i = 0; i < info.length; i++) {
			labelInfo[i].setText(info[i]);
			labelInfo[i]
					.setToolTipText(info[i].length() == 0 ? null : info[i]);
		}
	}

	/**
	 * Lays out a caption column (name, email, phone) beside a value column that fills labelInfo,
	 * both pinned to the top of the panel with a filler below, and then fills in the values.
	 */
	private void createInfoDisplay(InstancePanel panel) {
		JPanel component;
		JPanel contain;
		JPanel fill;

		contain = new JPanel(new BorderLayout());
		contain.setOpaque(false);

		fill = new JPanel();
		fill.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.add(contain, BorderLayout.NORTH);
		panel.add(fill, BorderLayout.CENTER);

		component = new JPanel(new BorderLayout());
		component.setOpaque(false);

		InstanceLabel label1 = skinAPI.getUtility()
				.createTemplateLabel(
						"MAIN.friends.template.description.labels");
		InstanceLabel label2 = skinAPI.getUtility()
				.createTemplateLabel(
						"MAIN.friends.template.description.labels");
		InstanceLabel label3 = skinAPI.getUtility()
				.createTemplateLabel(
						"MAIN.friends.template.description.labels");
		label1.setText(skinAPI.getSkin().findStringTableEntry(
				"contact.description.name"));
		label2.setText(skinAPI.getSkin().findStringTableEntry(
				"contact.description.email"));
		label3.setText(skinAPI.getSkin().findStringTableEntry(
				"contact.description.phone"));
		component.add(label1, BorderLayout.NORTH);
		component.add(label2, BorderLayout.CENTER);
		component.add(label3, BorderLayout.SOUTH);

		fill = new JPanel(new BorderLayout());
		fill.setOpaque(false);
		labelInfo[0] = skinAPI.getUtility().createTemplateLabel(
				"MAIN.friends.template.description.values");
		labelInfo[1] = skinAPI.getUtility().createTemplateLabel(
				"MAIN.friends.template.description.values");
		labelInfo[2] = skinAPI.getUtility().createTemplateLabel(
				"MAIN.friends.template.description.values");
		((FrameLabel) labelInfo[0].getFrameComponent()).setWrap(false);
		((FrameLabel) labelInfo[1].getFrameComponent()).setWrap(false);
		((FrameLabel) labelInfo[2].getFrameComponent()).setWrap(false);

		fill.add(labelInfo[0], BorderLayout.NORTH);
		fill.add(labelInfo[1], BorderLayout.CENTER);
		fill.add(labelInfo[2], BorderLayout.SOUTH);
		contain.add(component, BorderLayout.WEST);
		contain.add(fill, BorderLayout.CENTER);
		updateInfoDisplay();
	}

	/**
	 * Clears the reference so updateGUI creates a new flasher next time.
	 */
	private void endFlasher() {
		if (flasher != null) {
			flasher.end();
			flasher = null;
		}
	}

	/**
	 * Returns the vertical scroll offset, or 0 when the history pane is not inside a viewport.
	 */
	protected int getCurrentHistoryPosition() {
		if (historyText.getParent() instanceof JViewport) {
			JViewport view = (JViewport) historyText.getParent();
			Point point = view.getViewPosition();
			return (point.y);
		}
		return (0);
	}

	/**
	 * A negative delta moves the view down by its size: delta -20 at y 100 gives 120. Otherwise
	 * the view is set to current minus delta: delta 30 with current 200 gives 170. The result
	 * never goes below 0.
	 */
	protected void adjustHistoryViewPort(int delta, int current) {
		if (historyText.getParent() instanceof JViewport) {
			JViewport view = (JViewport) historyText.getParent();
			Point point = view.getViewPosition();
			if (delta < 0)
				point.y -= delta;
			else
				point.y = current - delta;
			point.y = Math.max(point.y, 0);
			view.setViewPosition(point);
		}
	}

	/**
	 * A null color is ignored. A chosen color goes into the pane and shared defaults, and the
	 * picker's active palette is kept by menuParent for the next showColorPicker.
	 */
	public void colorSelected(ColorPicker picker, Color color) {
		if (color != null) {
			currentTA.color = color;
			InstantMessageCenter.defaultTA.color = color;
			menuParent.updateDefaultAttributes();
			menuParent.setPalette(picker.getActivePalette());
			if (hasSelection())
				setSendTextSelectionStyle(ID_COLOR);
			else
				setSendTextStyle(currentTA, false);
		}
	}

	/**
	 * Opens the picker just below the color button, starting from the current color and the last
	 * palette used.
	 */
	private void showColorPicker() {
		String prompt = skinAPI.getSkin().findStringTableEntry("im.select.color");
		ColorPicker picker = new ColorPicker(this, skinAPI, window
				.getSkinFrame(), prompt, currentTA.color);
		picker.setActivePalette(menuParent.getPalette());
		picker.show(iconColor, 0, iconColor.getHeight());
	}

	/**
	 * Each of these button helpers acts on a single press of an enabled button; a missing button
	 * is skipped.
	 */
	private void processThemeButton(final InstanceQuery themeButton) {
		if (themeButton != null) {
			themeButton.getBaseComponent().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.getClickCount() == 1) {
						if (themeButton.getBaseComponent().isEnabled()) {
							getPeerMenuAPI().getThemeMenuHandler().performThemeMenu(themeButton.getBaseComponent());
						}
					}
				}
			});
		}
	}
	
	private void processGameButton(final InstanceQuery gameButton) {
		if (gameButton != null) {
			gameButton.getBaseComponent().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.getClickCount() == 1) {
						if (gameButton.getBaseComponent().isEnabled()) {
							getPeerMenuAPI().showGameMenu(gameButton.getBaseComponent(), UID);
						}
					}
				}
			});
		}
	}

	private void processHelpDeskButton(final InstanceQuery helpButton) {
		if (helpButton != null) {
			helpButton.getBaseComponent().addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.getClickCount() == 1) {
						if (helpButton.getBaseComponent().isEnabled()) {
							getPeerMenuAPI().showHepDeskMenu(helpButton.getBaseComponent(),getUID());
						}
					}
				}
			});
		}
	}
		
	/**
	 * Builds a temporary skin frame only to create and look up the named components. The container
	 * is removed from it and placed in cwContainer before the frame is disposed. Multi list,
	 * games, themes, helpdesk, settings, remote and local avatar components may be missing and are
	 * checked; the others are used directly.
	 */
	private void jbInit(PeerNodeWrapper node) throws Exception {
		SkinApplication skinFrame = new SkinApplication();

		skinFrame.initializeSkin(skinAPI.getSkin(), window, "PN_INSTANT_MESSAGING", true, true);
		InstancePanel container = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.container", InstancePanel.class);
		bold = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.bold", InstanceToggleIcon.class);
		italic = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.italic", InstanceToggleIcon.class);
		underline = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.underline", InstanceToggleIcon.class);
		InstanceToolIcon emoteButton = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.emote", InstanceToolIcon.class);
		InstanceToolIcon nudgeButton = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.nudge", InstanceToolIcon.class);
		sendText = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.sendtext", InstanceTextPane.class);
		historyText = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.history", InstanceTextPane.class);
		sendText.setDropTarget(new MessageDropTarget(this, false));
		historyText.setDropTarget(new MessageDropTarget(this, true));

		InstancePanel stateContainer = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.state", InstancePanel.class);
		InstanceLabel stateLabel = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.state.message", InstanceLabel.class);
		statemsg = new StateMessage(this, stateContainer, stateLabel);

		Insets margins = (Insets) sendText.getMargin().clone();
		margins.right = skinFrame.getSkin().findConstantInteger("IM.Send.Text.Right.Offset", 80);
		sendText.setMargin(margins);
		sendButton = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.send");
		new ButtonPlacement(this, sendText, sendButton);
			
		multiList = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.multi", InstanceList.class);
		gameButton = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.games");
		processGameButton(gameButton);
		InstanceQuery themeButton = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.themes");
		processThemeButton(themeButton);
		helpdeskButton = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.helpdesk");
		processHelpDeskButton(helpdeskButton);
		splitter = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.splitter", InstanceSplitter.class);
		splitter.setOneTouchExpandable(false);
		splitter.setResizeWeight(1.0);
		av_splitter = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.avatar.splitter", InstanceSplitter.class);
		av_splitter.setOneTouchExpandable(false);
		av_splitter.setResizeWeight(1.0);

		InstancePanel remote = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.remote.avatar", InstancePanel.class);
		InstancePanel local = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.local.avatar", InstancePanel.class);

		toggleAvatar = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.avatar.im", InstanceToggleIcon.class);
		toggleAudio = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.avatar.audio", InstanceToolIcon.class);
		toggleVideo = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.avatar.video", InstanceToolIcon.class);
		setTransmitAction(toggleAvatar, ID_AVATAR);
		setConferenceAction(toggleAudio, ID_AUDIO);
		setConferenceAction(toggleVideo, ID_VIDEO);
		syncTransmitButtons();

		if (remote != null) {
			remoteAvatar = new Avatar(this, remote, false);
			remoteAvatar.setDropTarget(new MessageDropTarget(this, false));
		}
		if (local != null) {
			localAvatar = new Avatar(this, local, true);
		}

		InstancePanel infoPanel = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.remote.information", InstancePanel.class);
		
		createInfoDisplay(infoPanel);

		setStateAction(bold, ID_BOLD);
		setStateAction(italic, ID_ITALIC);
		setStateAction(underline, ID_UNDERLINE);

		
		// The new document is set before InitializeStyles, so the styles are added to the document
		// actually used, and before setSendTextStyle applies currentTA.
		sendText.setDocument(new InstantMessageDocument(this, sendText, getLimit(), 0, null));
		
		InitializeStyles.initialize(this, historyText);
		InitializeStyles.initialize(this, sendText);

		updateLocalAvatar();
		updateRemoteAvatar();

		setSendTextStyle(currentTA, true);
		setLog(getLog());
		setTimeDisplay(getTimeDisplay());

		comboFace = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.font.face", InstanceComboBox.class);
		String fontList[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (int i = 0; i < fontList.length; i++)
			comboFace.addItem(fontList[i]);
		comboFace.addItemListener(this);
		comboFace.addKeyListener(this);
		comboFace.addPopupMenuListener(this);

		comboSize = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.font.size", InstanceComboBox.class);
		// Fixed choices for the size combo box; syncSendTextStyle selects a size by Integer value,
		// so a size outside this list is not selected.
		Integer[] sizeList = new Integer[] { new Integer(8), new Integer(9),
				new Integer(10), new Integer(11), new Integer(12),
				new Integer(14), new Integer(16), new Integer(18),
				new Integer(20), new Integer(22), new Integer(24),
				new Integer(26), new Integer(28), new Integer(36),
				new Integer(48), new Integer(72) };
		for (int i = 0; i < sizeList.length; i++)
			comboSize.addItem(sizeList[i]);
		comboSize.addItemListener(this);
		comboSize.addKeyListener(this);
		comboSize.addPopupMenuListener(this);

		iconColor = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.font.color", InstanceToolIcon.class);
		iconColor.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showColorPicker();
			}
		});

		sendText.getContextListener().setManualControl(true);
		// Arrow and Tab keys recolor spelling from the cursor when a check is pending. Enter sends
		// unless Shift is held or send-on-enter is off, in which case a newline in the normal
		// style is inserted at the caret. Tab moves focus to the send button. Only unconsumed keys
		// other than Escape count as typing activity for keyTracker.
		sendText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_UP
						|| e.getKeyCode() == KeyEvent.VK_LEFT
						|| e.getKeyCode() == KeyEvent.VK_DOWN
						|| e.getKeyCode() == KeyEvent.VK_RIGHT
						|| e.getKeyCode() == KeyEvent.VK_TAB) {
					InstantMessageDocument doc = (InstantMessageDocument) sendText
							.getStyledDocument();
					if (doc.getWatcher() != null && doc.getWatcher().isPending())
						doc.adjustForColors(true, false, InstantMessageDocument.CHECK_FROM_CURSOR, 0);
				} else if (e.getKeyChar() == '\n') {
					if (!e.isShiftDown() && subscriber.getSendOnEnter(UID)) {
						e.consume();
						commandSend(sendText.getText(), true, // attrib
								true, // emotes
								true, // multi
								true, // history
								0, false, 0, true);
						if (menuParent.getAutoHide()){
						window.hide();
					}
					} else {
						e.consume();
						writeToTextPane(sendText, "\n", null, STYLE_NORMAL,
								sendText.getCaretPosition());
					}
				} else if (e.getKeyChar() == '\t') {
					e.consume();
					sendButton.getBaseComponent().requestFocusInWindow();
				}
				if (!e.isConsumed() && e.getKeyCode() != KeyEvent.VK_ESCAPE) {
					keyTracker.processKeyPressed();
				}
			}
		});

		// Every caret move refreshes the toolbar from the formatting at the caret or selection.
		sendText.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				syncSendTextStyle();
			}
		});

		
		URLTrigger listen = new URLTrigger(this, sendText);
		sendText.addMouseListener(listen);
		sendText.addMouseMotionListener(listen);

		historyText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				updateHistoryLabel();
			}

			public void focusGained(FocusEvent e) {
				updateHistoryLabel();
			}
		});

		// Only keys without modifiers step through messages, so Shift or Ctrl arrows keep their
		// usual text behaviour.
		historyText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getModifiers() == 0) {
					if (e.getKeyCode() == KeyEvent.VK_UP
							|| e.getKeyCode() == KeyEvent.VK_LEFT) {
						e.consume();
						commandPrevious();
					} else if (e.getKeyCode() == KeyEvent.VK_DOWN
							|| e.getKeyCode() == KeyEvent.VK_RIGHT) {
						e.consume();
						commandNext();
					}
				}
			}
		});

		emoteButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				getPeerMenuAPI().getEmoticonManager().getEmoticonMenu().display(
						getProtocolName(), sendText, e);
			}
		});

		nudgeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				nudge();
			}
		});

		URLTrigger historyListen = new URLTrigger(this, historyText);
		historyText.addMouseListener(historyListen);
		historyText.addMouseMotionListener(historyListen);

		if (multiList != null) {
			multiList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			multiList.setCellRenderer(new MultiListCellRenderer(this));
			multiList.addMouseListener(new MultiListMouseAdapter(this, multiList));
			multiList.addKeyListener(new MultiListKeyAdapter(this, multiList));
			initializeFriends();
		}

		nudgeButton.setEnabled(subscriber.hasNudge(node.getUID()));
		
		InstanceQuery menu = skinFrame.getSkinContentPane().findComponent("PN_INSTANT_MESSAGING.settings");
		if (menu!=null) new SettingsMenu(this,menu);
		
		// the container must be removed from the skin frame before it is disposed
		skinFrame.getSkinContentPane().remove(container);
		
		cwContainer.add(container, BorderLayout.CENTER);

		// The container has already been moved to cwContainer, so disposing the temporary frame
		// does not dispose it.
		skinFrame.dispose();
	}

	/**
	 * Email contacts are checked first, so they rank as email whether online or not.
	 */
	private int assignValue(Object o) {
		if (o instanceof PeerNodeWrapper) {
			PeerNodeWrapper p = (PeerNodeWrapper) o;
			if (p.isEmailClient())
				return (EMAIL);
			if (p.isQnextClient())
				return (p.isOnline() ? QNEXT_ONLINE : QNEXT_OFFLINE);
			return (p.isOnline() ? PROTOCOL_ONLINE : PROTOCOL_OFFLINE);
		}
		return (OTHER);
	}

	/**
	 * Entries sort by rank first: a Qnext peer online against an email contact gives -1. Two
	 * external-protocol peers with the same rank are ordered by protocol number, and ties fall
	 * back to a case-insensitive comparison of their string forms. The protocol step assumes both
	 * clients are ExternalClient instances.
	 */
	public int compare(Object o1, Object o2) {
		int v1 = assignValue(o1);
		int v2 = assignValue(o2);
		
		if (v1 < v2)
			return (-1);
		if (v1 > v2)
			return (1);
		
		if (v1 == PROTOCOL_ONLINE || v1 == PROTOCOL_OFFLINE) {
			ExternalClient client1 = (ExternalClient) ((PeerNodeWrapper) o1).getPeerNodeSubscriber().getClient();
			ExternalClient client2 = (ExternalClient) ((PeerNodeWrapper) o2).getPeerNodeSubscriber().getClient();
			if (client1.getProtocol() < client2.getProtocol())
				return (-1);
			if (client1.getProtocol() > client2.getProtocol())
				return (1);
		}
		
		return (o1.toString().compareToIgnoreCase(o2.toString()));
	}

	/**
	 * Every listed user starts unticked, and the sorted list selects its first row.
	 */
	private void initializeFriends() {
		ArrayList users = getPeerMenuAPI().getUsers(false, true, false, true, true);

		Object[] data = new Object[users.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = users.get(i);
			multiStates.put(data[i], false);
		}
		Arrays.sort(data, this);

		if (multiList != null) {
			multiList.setListData(data);
			multiList.setSelectedIndex(0);
		}
	}

	/**
	 * This pane's own peer is always ticked; entries not in multiStates, and values that are not
	 * peers, count as unticked.
	 */
	protected boolean calculateState(Object value) {
		if (value instanceof PeerNodeWrapper) {
			if (((PeerNodeWrapper) value).getUID() == UID) {
				return (true);
			} else {
				Object set = multiStates.get(value);
				if (set instanceof Boolean) {
					return (((Boolean) set).booleanValue());
				}
			}
		}
		return (false);
	}

	/**
	 * Flips the entry's tick state. Non-peer values are ignored, and flipping the own peer stores
	 * a value that calculateState does not read.
	 */
	protected void toggleNode(Object value) {
		Skin.validateThread();
		boolean state = !calculateState(value);

		if (value instanceof PeerNodeWrapper) {
			multiStates.put(value, state);
			multiList.repaint();
		}
	}
}
