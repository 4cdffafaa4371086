package com.zalrelix.skin;

import com.zalrelix.utility.LockObject;
import com.zalrelix.utility.Toolbox;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog that hosts the control panel.
 * Handles control activation, changing, and tear down.
 */
public class SkinControlPanel extends SkinDialog implements ApplicationCallback {
	private SkinControlTree controlTree = null;
	private InstancePanel container = null;
	private int accessibleState = 0;
	private SkinControlTree.ControlItem currentItem = null;
	private boolean modalWaiting = false;
	private ArrayList<SkinControlTree.ControlItem> extraItems = new ArrayList<SkinControlTree.ControlItem>();
	private Skin skin = null;
	private StatusControl statusControl = null;
	private LockObject lock = new LockObject();
	private boolean activationResult = false;

	/**
	 * The dialog is built from the skin with no initial frame; the skin is kept so panels can be
	 * loaded lazily later.
	 */
	public SkinControlPanel(Skin skin, JFrame parent, String name, boolean modal, Dimension screen) throws SkinException {
		super(skin, null, parent, name, modal, screen);

		this.skin = skin;
		getSkinContentPane().parent = this;
	}

	/**
	 * Initialize the dialog.
	 */
	public void initialize() throws SkinException {
		// The tree and container are required and throw if missing; the status label is wrapped
		// without a null check.
		InstanceTree option = getSkinContentPane().findComponent("ControlPanel.Tree", InstanceTree.class);
		container = getSkinContentPane().findComponent("ControlPanel.Container", InstancePanel.class);
		InstanceLabel status = getSkinContentPane().findComponent("ControlPanel.Status", InstanceLabel.class);
		statusControl = new StatusControl(status);
		if (option == null)
			throw new SkinException("Option Tree control 'ControlPanel.Tree' not found");
		if (container == null)
			throw new SkinException("Container control 'ControlPanel.Container' not found");

		ComponentTree comp = (ComponentTree)option.getComponentTemplate();
		FrameTree tree = (FrameTree)option.getFrameComponent();
		Insets insets = tree.getBorderInsets(getSkin(), comp);
		controlTree = new SkinControlTree(this, comp, tree, insets);

		// The tree must sit in a scroll pane, because its grandparent is cast to
		// InstanceScrollPane next and gets the control tree as its viewport.
		if (tree.getScrollPane() == null)
			throw new SkinException("Option Tree control 'ControlPanel.Tree' requires a scrollpane parent");

		InstanceScrollPane pane = (InstanceScrollPane)option.getParent().getParent();
		// Bounds start at zero because the viewport sizes the tree from here on.
		controlTree.setBounds(0, 0, 0, 0);
		pane.setViewportView(controlTree.getBaseComponent());
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Parse all controls that are part of the tree
		Object templates[] = getSkin().getControlPaneFrames();
		// Every frame must be registered before the model is set, so expansion below sees the
		// whole tree.
		for (int i = 0; i < templates.length; i++)
			registerFrame(templates[i]);

		// Expand all of the paths
		controlTree.setModel(controlTree.treeModel);
		Enumeration e = ((DefaultMutableTreeNode)controlTree.treeModel.getRoot()).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			// Only ControlPath folders are expanded, so every folder starts open.
			if (node.getUserObject() instanceof SkinControlTree.ControlPath)
				controlTree.expandPath(new TreePath(node.getPath()));
		}
	}

	/**
	 * Return the status control for this panel.
	 */
	public StatusControl getStatusControl() {
		return statusControl;
	}

	/**
	 * Call the superclass display from the inner runnable.
	 */
	private void showSuper() {
		// Lets the anonymous Runnable reach super.showSkin(); calling showSkin() there would
		// re-enter this override.
		super.showSkin();
	}
	
	/**
	 * Display the dialog.
	 */
	@Override
	protected void showSkin() {
		// Bridges are shown before the dialog itself, both inside one Runnable passed to
		// Toolbox.invokeAndWait.
		Runnable show = new Runnable() {
			public void run() {
				// Show all of the controls that are tree members
				Enumeration e = ((DefaultMutableTreeNode)controlTree.treeModel.getRoot()).depthFirstEnumeration();
				while (e.hasMoreElements()) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
					if (node.getUserObject() instanceof SkinControlTree.ControlItem) {
						SkinControlTree.ControlItem control = (SkinControlTree.ControlItem)node.getUserObject();
						if (control.bridge != null)
							control.bridge.show();
					}
				}

				showSuper();
			}
		};
		Toolbox.invokeAndWait(show);
	}

	/**
	 * Hide the dialog.
	 */
	@Override
	protected void hideSkin() {
		// Hide controls and unlock any modal requests
		Enumeration e = ((DefaultMutableTreeNode)controlTree.treeModel.getRoot()).depthFirstEnumeration();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if (node.getUserObject() instanceof SkinControlTree.ControlItem) {
				SkinControlTree.ControlItem control = (SkinControlTree.ControlItem)node.getUserObject();
				if (control.bridge != null)
					control.bridge.hide();
			}
		}
		// Frees any thread blocked in simulateModal whenever the dialog hides. Clearing the
		// selection means no stale item is selected when it next shows.
		releaseModal();
		controlTree.clearSelection();
		super.hideSkin();
	}

	/**
	 * Show/hide the busy indicator.
	 */
	public void setBusy(boolean flag) {
		if (flag) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			controlTree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// The tree goes back to the hand cursor its constructor sets, not the default arrow.
			controlTree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	/**
	 * Resolve any lazy linked templates.
	 */
	private boolean resolveLink(SkinControlTree.ControlItem item) {
		// If there is a registered link, lazy load the template
		if (item.reglink != null) {
			// A registered link is loaded only once. Clearing reglink after success means later
			// calls only re-parse. If loading fails, the item stays unresolved.
			FrameTemplate link = skin.loadFrameTemplate(item.reglink.templateName);
			if (link == null)
				return false;

			item.link = link;
			item.reglink = null;
		}

		item.link = skin.parseFrameTemplate(item.link);
		return true;
	}

	/**
	 * Build a panel for the control item.
	 */
	private boolean buildItemPanel(SkinControlTree.ControlItem item) {
		try {
			// The item.parent check and the build both happen under the lock. The finally releases
			// it on every return path.
			lock.waitForLock();

			// Already built counts as success.
			if (item.parent != null)
				return true;

			if (!resolveLink(item))
				return false;
	
			// Get insets of the original container border and use it to calculate the new bounds
			Insets insets = ((SkinBorder)container.getBorder()).getBorderInsets(container);
			FramePanel cont = new FramePanel();
			// Example: container insets top 2, left 3, bottom 4, right 5 give x 3, y 2, width
			// "tag{controlpanel.container}.width-3-5" and height "...height-2-4". The panel then
			// fills the area inside the border.
			cont.getBounds().setX(Integer.toString(insets.left));
			cont.getBounds().setY(Integer.toString(insets.top));
			cont.getBounds().setWidth("tag{controlpanel.container}.width-"+Integer.toString(insets.left)+"-"+Integer.toString(insets.right));
			cont.getBounds().setHeight("tag{controlpanel.container}.height-"+Integer.toString(insets.top)+"-"+Integer.toString(insets.bottom));

			// Create a panel with the container's template
			InstancePanel panel = new InstancePanel(this, container.getComponentTemplate(), cont, new Insets(0, 0, 0, 0));
	
			// Realize the frame with the border cleared, then restore the border
			String border = container.getFrameComponent().getBorder(container.getComponentTemplate());
			// Cleared so the new panel does not draw a second copy of the container border; it is
			// put back right after realizing.
			container.getComponentTemplate().getAttributes().setBorder(null);
			cont.setSkinBounded(true);
			panel.setVisible(false);
			cont.realizeParent(container, panel);
			cont.realizeComponent(getSkin(), panel, container.getComponentTemplate());
			container.getComponentTemplate().getAttributes().setBorder(border);
	
			// Realize the panel template
			try {
				item.link.realizeTemplate(this, null, null, panel);
			} catch (SkinException e) {
				e.printStackTrace();
				return false;
			}
			// Set only after the template realizes, so a failed build leaves parent null and a
			// later call retries.
			item.parent = panel;

			// Detach the panel from the container and make it visible
			container.getBaseComponent().remove(item.parent);
			panel.setVisible(true);

			return true;
		} finally {
			lock.releaseLock();
		}
	}

	/**
	 * Set the current control item.
	 */
	private void setCurrentItem(SkinControlTree.ControlItem control) {
		currentItem = control;
		if (control.node != null) {
			TreePath path = new TreePath(control.node.getPath());
			controlTree.setSelectionPath(path);
		}
	}

    /**
     * Process an activation request.
     */
    private boolean activateItem(final SkinControlTree.ControlItem item) {
		if (!resolveLink(item))
			return false;

		// Let's not do anything if the panel is inactive
		if (!isAccessible(item.link))
			return false;

		// Let's not do anything if the panel is the same
		if (currentItem == item) {
			// Same item: only the tree selection is refreshed; the panel is already showing.
			setCurrentItem(item);
			return true;
		}

		// The old pane is deactivated before its components are released, while they are still
		// bound.
		getSkin().performStateAction(this, "controlpane.deactivate");
		if (currentItem != null && currentItem.bridge != null)
			currentItem.bridge.deactivate();

		// Release all of the old data
		Component released[] = container.getComponents();
		getSkinContentPane().releaseComponents(released, false);
		getSkinContentPane().resetState();

		// Lazy create the container if necessary
		if (item.parent == null) {
			try {
				// The finally restores the cursor even when a build fails and the method returns
				// false.
				setBusy(true);

				if (!buildItemPanel(item))
					return false;

				// Build any linked panels as well
				ArrayList links = item.link.getLinks();
				for (int i = 0; i < links.size(); i++) {
					SkinControlTree.ControlItem ci = findItem((String)links.get(i));
					if (ci != null) {
						if (buildItemPanel(ci)) {
							if (ci.bridge == null)
								ci.bridge = item.bridge;
						}
					}
				}

			// Initialize the panel now
				if (item.bridge != null) {
					// A bridge that fails to initialize is dropped and the item runs without one.
					if (!item.bridge.initialize(this, item.link))
						item.bridge = null;
				}
			} finally {
				setBusy(false);
			}
		}

		// Hide the old container
		if (currentItem != null)
			currentItem.parent.setVisible(false);

		// Remove all old container data
		container.getBaseComponent().removeAll();

		// Set the container and stuff it in
		item.parent.setVisible(false);
		// The panel, hidden just above, stays hidden until binding, focus lookup and activation
		// finish.
		container.getBaseComponent().add(item.parent);
		getSkinContentPane().resizeComponents();

		try {
			// A binding failure is printed and activation still goes on.
			getSkinContentPane().bindComponents(container.getComponents());
		} catch (SkinException e) {
			e.printStackTrace();
		}

		// Update the frame state and select the new item
		getSkin().synchronizeFrameState(this);
		setCurrentItem(item);

		// Find the first focusable control that is not inactive and set focus
		Component target = getSkinContentPane().findFocusable(item.parent.getComponents());

		// The bridge's initial focus beats the first focusable control, but only if that component
		// is inside this dialog.
		if (item.bridge != null) {
			InstanceQuery query = item.bridge.getInitialFocus();
			if (query != null && isAncestorOf(query.getBaseComponent()))
				target = query.getBaseComponent();
		}

		// Activation happens before the panel becomes visible.
		getSkin().performStateAction(this, "controlpane.activate");
		if (item.bridge != null)
			item.bridge.activate();

		item.parent.setVisible(true);

		if (target != null)
			target.requestFocusInWindow();

		// Bind the default button
		SkinWindow.bindDefaultButton(getRootPane(), getContentPane().getComponents());
		return true;
	}

	/**
	 * Activate an item safely and from the GUI thread.
	 */
	protected boolean activateItemSafely(final SkinControlTree.ControlItem item) {
		// Activating a control pane should always occur on the GUI thread
		Runnable run = new Runnable() {
			public void run() {
				activationResult = activateItem(item);
			}
		};
		// Reset first so the result stays false unless activateItem ran and succeeded.
		activationResult = false;
		Toolbox.invokeAndWait(run);
		return activationResult;
	}

    /**
     * Activate a component from the hosted container.
     */
    public boolean activateRequest(String name) {
		SkinControlTree.ControlItem control = findItem(name);
		if (control == null)
			return false;

		return activateItemSafely(control);
    }

    /**
     * Get the current accessibility state.
     */
    public int getAccessibleState() {
		return accessibleState;
	}

    /**
     * Set the current accessibility state.
     */
    public void setAccessibleState(int state) {
		accessibleState = state;
		controlTree.repaint();  // Redraw because the tree shows which panels are accessible
	}

    /**
     * See if the panel passed in is accessible given the current state.
     */
    public boolean isAccessible(FrameTemplate panel) {
		// Bitmask test: accessible if the panel shares a bit with the state. Example: mask 6 with
		// state 2 gives 2, accessible; state 8 gives 0, not. A result whose only shared bit is the
		// sign bit is negative and also fails. A null panel is never accessible.
		return (panel != null) && (panel.getAccessible() & getAccessibleState()) > 0;
	}

	/**
	 * Find an item by its template name, searching the tree first and then the extra items.
	 */
	protected SkinControlTree.ControlItem findItem(String name) {
		// Search normal template
		Enumeration e = ((DefaultMutableTreeNode)controlTree.treeModel.getRoot()).depthFirstEnumeration();
		// Names match ignoring case. Tree items are searched first, so they shadow extra items of
		// the same name.
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if (node.getUserObject() instanceof SkinControlTree.ControlItem) {
				SkinControlTree.ControlItem control = (SkinControlTree.ControlItem)node.getUserObject();
				if (control.link.getName().equalsIgnoreCase(name))
					return control;
			}
		}

		// Search extra templates
		for (int i = 0; i < extraItems.size(); i++) {
			SkinControlTree.ControlItem control = extraItems.get(i);
			if (control.link != null &&
				control.link.getName().equalsIgnoreCase(name))
				return control;
			// Extra items not yet loaded match on their registered template name.
			if (control.reglink != null &&
				control.reglink.templateName.equalsIgnoreCase(name))
				return control;
		}
		return null;
	}

	/**
	 * Return the skin control pane bridge associated with this control pane.
	 */
	public SkinControlPaneBridge findControlPaneBridge(String name) {
		// Return associated bridge only
		SkinControlTree.ControlItem control = findItem(name);
		if (control != null)
			return control.bridge;
		return null;
	}

	/**
	 * Recursively find or create path nodes.
	 */
	private DefaultMutableTreeNode findOrCreatePathNode(DefaultMutableTreeNode parent, String[] names, int index, int max) {
		// Walks names from index to max, reusing a child whose text matches ignoring case and
		// creating a ControlPath otherwise. It returns the node for names[max]; with max below
		// index it still returns the node for names[index].
		DefaultMutableTreeNode proper = null;

		Enumeration e = parent.children();
		while (e.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if (node.toString().equalsIgnoreCase(names[index])) {
				proper = node;
				break;
			}
		}

		// If not found, add it and return
		if (proper == null) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(new SkinControlTree.ControlPath(names[index]));
			controlTree.treeModel.insertNodeInto(node, parent, parent.getChildCount());
			proper = node;
		}

		if (index < max)
			return findOrCreatePathNode(proper, names, index+1, max);
		return proper;
	}

	/**
	 * Add a template node.
	 */
	private void addTemplateNode(String name, DefaultMutableTreeNode parent, FrameTemplate template) {
		SkinControlTree.ControlItem control = new SkinControlTree.ControlItem(name, template.getControlImage(), template);
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(control);
		control.node = child;
		controlTree.treeModel.insertNodeInto(child, parent, parent.getChildCount());
		control.bridge = getSkin().getBridge().getControlPaneBridge(template.getName());
	}

	/**
	 * Register a frame.
	 */
	private void registerFrame(Object obj) throws SkinException {
		String name = "";
		String template = "";

		if (obj instanceof FrameTemplate) {
			name = ((FrameTemplate)obj).getControlPath();
			template = ((FrameTemplate)obj).getName();
		}

		if (obj instanceof SkinRegisteredFrame) {
			name = ((SkinRegisteredFrame)obj).controlPath;
			template = ((SkinRegisteredFrame)obj).templateName;
		}

		// Only a null path makes an extra item, which may be a loaded template or a
		// SkinRegisteredFrame resolved later by resolveLink.
		if (name == null) {
			// Panels without a control path are kept as "extra" items outside the tree
			SkinControlTree.ControlItem control = new SkinControlTree.ControlItem("", obj);
			control.bridge = getSkin().getBridge().getControlPaneBridge(template);
			extraItems.add(control);
			return;
		}

		// Tree items need a loaded template, so a registered frame with a path is rejected.
		if (!(obj instanceof FrameTemplate))
			throw new SkinException("FrameTemplate control pane not preloaded: "+template);

		// Figure out where to add it in the tree
		StringTokenizer st = new StringTokenizer(name, ":", false);
		// Empty segments are dropped, so "a::b" gives a and b.
		String names[] = new String[st.countTokens()];
		int count = 0;
		while (st.hasMoreTokens())
			names[count++] = st.nextToken();

		DefaultMutableTreeNode root = (DefaultMutableTreeNode)controlTree.treeModel.getRoot();
		// All tokens but the last are folders; the last names the item. Example:
		// "General:Audio:Input" puts Input under General/Audio. A single token gives max -1, so a
		// folder of that name is still made and the item goes inside it. No tokens makes names[0]
		// throw.
		DefaultMutableTreeNode next = findOrCreatePathNode(root, names, 0, names.length-2);
		addTemplateNode(names[names.length-1], next, (FrameTemplate)obj);
	}

    /**
     * Forward a parse action to the control pane.
     */
    public void parseAction(InstanceQuery query, String[] tokens, int count) {
		if (currentItem.bridge != null)
			currentItem.bridge.parseAction(query, tokens, count);
	}

	/**
	 * Release a modal request.
	 */
	public synchronized void releaseModal() {
		modalWaiting = false;
		notifyAll();
	}

	/**
	 * Wait this dialog in a modal mode.
	 */
	public synchronized void simulateModal() {
		// Blocks the caller until releaseModal clears the flag. The loop re-checks after every
		// wakeup, and interrupts are ignored, so only releaseModal ends the wait.
		modalWaiting = true;
		while (modalWaiting) {
			try {
				wait();
			} catch (InterruptedException e) {
				// We don't care if we were interrupted
			}
		}
	}

	/**
	 * Find a component on this pane.
	 */
	public InstanceQuery findComponent(FrameTemplate panel, String id) {
		if (panel == null || id == null)
			return null;

		SkinControlTree.ControlItem item = findItem(panel.getName());
		if (item == null || item.parent == null)
			return null;

		// Search for the component in the parent panel
		InstanceQuery comp = getSkinContentPane().findByIdQuiet(item.parent.getComponents(), id);
		if (comp != null)
			return comp;

		// Search the associated linked containers
		ArrayList links = panel.getLinks();
		for (int i = 0; i < links.size(); i++) {
			SkinControlTree.ControlItem ci = findItem((String)links.get(i));
			if (ci != null) {
				comp = findComponent(ci.link, id);
				if (comp != null)
					return comp;
			}
		}

		return null;
	}

	/**
	 * Find a component of the requested type on this pane.
	 */
	public InstanceQuery findComponent(FrameTemplate panel, String id, Class type) {
		InstanceQuery comp = findComponent(panel, id);
		// Needs an exact class match; a subclass of type is rejected.
		if (comp != null && comp.getClass() == type)
			return comp;
		return null;
	}
}
