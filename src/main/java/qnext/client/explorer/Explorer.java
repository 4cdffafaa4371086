/*
 * Wraps a Desktop, which holds the chain of ChainString terms, and a DeskPane, which holds the
 * title, the shown content, the active path, the path registry and a sidebar with an
 * OptionManager. Almost every method delegates to these objects. They are null until initialize
 * runs, so initialize must come first. The class also keeps one CollectionListener for the content
 * currently shown and notifies it when that content is replaced.
 */
package qnext.client.explorer;

import com.zalrelix.explorer.DeskItemCollection;
import com.zalrelix.explorer.DeskItemCollectionView;
import com.zalrelix.explorer.DeskPane;
import com.zalrelix.explorer.Desktop;
import com.zalrelix.explorer.PathRegistry;
import com.zalrelix.explorer.chain.ChainString;
import com.zalrelix.explorer.sidebar.OptionManager;
import com.zalrelix.utility.QnextPermission;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import qnext.client.server.QnextServerCore;

public final class Explorer
{
	private QnextServerCore server;
	
	private OptionManager options;
	
	private Desktop desktop;
	
	private DeskPane deskPane;

	private CollectionListener collectionListener;

	public Explorer(QnextServerCore server)
	{
		this.server = server;
	}

	/**
	 * The caller must hold QnextPermission "Access Server", or checkPermission throws a
	 * SecurityException. It also relies on a security manager being installed. Home calls this in
	 * its constructor.
	 */
	protected QnextServerCore getServer()
	{
		System.getSecurityManager().checkPermission(new QnextPermission("Access Server"));
		return(this.server);
	}

	public Window getWindow()
	{
		// SwingUtilities returns null while the pane's component is not yet inside a window.
		return(SwingUtilities.getWindowAncestor(deskPane.getComponent()));
	}

	public JComponent getContent()
	{
		return(deskPane.getComponent());
	}

	public Component getDeskContent()
	{
		return(deskPane.getDeskPaneContent());
	}
	
	public void truncateChain(int depth)
	{
		desktop.truncateChain(depth, true);
	}

	public void setChain(ChainString[] terms)
	{
		desktop.setChain(terms);
	}
	
	public void appendChain(ChainString[] terms)
	{
		desktop.appendChain(terms);
	}
	
	public void setTitle(String title)
	{
		deskPane.setTitle(title);
	}
	
	public String[] getActivePath()
	{
		return(deskPane.getActivePath());
	}
	
	public boolean isActivePath(String[] path)
	{
		return(deskPane.isActivePath(path));
	}

	/**
	 * The outgoing listener is told it was removed before the new one is stored. Passing null, as
	 * Home does, leaves nothing to notify at the next replacement.
	 */
	private void setCollectionListener(CollectionListener listener)
	{
		if (this.collectionListener != null) this.collectionListener.collectionRemoved();
		this.collectionListener = listener;
	}
	
	/**
	 * Returns false and changes nothing if the path is already active, unless force is set.
	 * Otherwise it swaps the listener, makes a view from server.skin, places the view with its
	 * path, and only then calls build on it.
	 */
	public boolean setDeskCollection(CollectionListener listener, DeskItemCollection collection, String[] path, boolean force)
	{
		if (!force && deskPane.isActivePath(path)) return(false);

		setCollectionListener(listener);
		DeskItemCollectionView view = collection.getView(server.skin);
		deskPane.setContent(view, path, force);
		view.build();

		return(true);
	}

	/**
	 * Same path check and listener swap as setDeskCollection, but shows a ready-made component
	 * that needs no build step.
	 */
	public boolean setDeskCustomView(CollectionListener listener, JComponent view, String[] path, boolean force)
	{
		if (!force && deskPane.isActivePath(path)) return(false);
		
		setCollectionListener(listener);
		deskPane.setContent(view, path, force);
		
		return(true);
	}
	
	public PathRegistry getRegistry()
	{
		return(deskPane.getRegistry());
	}

	public OptionManager getOptions()
	{
		return(options);
	}

	/**
	 * Creates the desktop with the root chain term and the pane with its title, starts with an
	 * empty chain, and nests the pane inside the desktop and the desktop in the parent's CENTER.
	 * It then shows an unbuilt "home" collection with no path. The OptionManager is created last,
	 * so getOptions returns null until this finishes.
	 */
	public void initialize(JComponent parent, ChainString root, String title)
	{
		desktop = new Desktop(server.skin, root);

		deskPane = new DeskPane(server.skin);
		deskPane.setTitle(title);
		
		desktop.setChain(new ChainString[0]);
		desktop.setContent(deskPane.getComponent());
		
		parent.add(desktop.getComponent(), BorderLayout.CENTER);
		
		DeskItemCollectionView view = new DeskItemCollection("home").getView(server.skin);
		deskPane.setContent(view, null, false);
		
		options = new OptionManager(server.skin);
		deskPane.getSidebar().getContainer().add(options, BorderLayout.CENTER);
	}

}
