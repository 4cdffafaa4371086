/*
 * Connects a skinned text field and icon to the contact tree as a prefix filter on contact names.
 * SearchFieldController pushes the field text into setQuery. setQuery stores the text lowercased,
 * swaps the icon between the search and cancel images, and calls establishTreeLock on the user
 * tree. matches then accepts names whose lowercase form starts with the stored query. Enter in the
 * field runs the default node menu on the tree model's selected peer, and pressing the icon clears
 * the field.
 */
package qnext.gui.contacts;

import com.zalrelix.audio.SoundEffects;
import com.zalrelix.skin.InstanceImage;
import com.zalrelix.skin.InstanceTextField;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import qnext.client.implement.PeerNodeMenu;
import qnext.client.server.QnextServerCore;
import qnext.client.user.PeerNode;

/**
 * Wires the contact search field and icon to the contact tree filter.
 */
public class ContactSearchBox implements ContactFilter, ActionListener
{
//--- Fields ----------------------------------------------------------

	private QnextServerCore client;
	private InstanceImage searchIcon;
	private ImageIcon searchIconImage, cancelIconImage;
	/**
	 * Never null and always stored lowercase by setQuery; an empty string means no filter is
	 * active.
	 */
	private String query = "";
	private InstanceTextField searchField;

//--- Initialization --------------------------------------------------

	/**
	 * @param window is the container
	 */
	public ContactSearchBox(QnextServerCore client, SkinWindow window)
	{
		this.client = client;
		searchField = (InstanceTextField)window.findComponent(
		  "MAIN.contact.find", InstanceTextField.class);
		searchIcon = (InstanceImage)window.findComponent(
		  "MAIN.contact.find.icon", InstanceImage.class);

		// The icon is used without a null check, so the constructor requires the skin to provide
		// it; the field is optional and is checked below.
		searchIcon.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				clearSearch();
			}
		});
		searchIconImage = Skin.findImage("Input.Search");
		cancelIconImage = Skin.findImage("Input.Cancel");

		if(searchField != null)
		{
			searchField.addActionListener(this);
			// The controller's constructor registers it as the field's listener, so no reference
			// to it needs to be kept here.
			new SearchFieldController(client.skin, this, searchField, false);
		}
	}

//--- Properties ------------------------------------------------------

	private void clearSearch()
	{
		if(searchField == null)
			return;
		// Emptying the field fires a document removal, which makes SearchFieldController set the
		// query to "". Moving focus away then lets its focusLost restore the help text.
		searchField.setText("");
		searchField.transferFocus();
	}

//--- ActionListener Methods ------------------------------------------

	/**
	 * With a query set, runs the default menu action on the model's peer;
	 * the search is cleared afterwards.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// With no query, and also when no peer is selected or no default menu exists, the method
		// ends by clearing the field. A missing selection additionally plays the notify sound.
		if(query.length() > 0)
		{
			PeerNode node = ((AbstractContactTreeModel)client.qnextApp.getUserTree().
			  getModel()).getSelectedPeer();
			if(node == null)
				SoundEffects.play("notify");
			else
			{
				PeerNodeMenu menu = client.getDefaultNodeMenu();
				if(menu != null)
				{
					// The search is cleared before the menu action runs, so the filter is already
					// gone when the action runs.
					clearSearch();
					menu.actionPerformed(node.getUID(), "perform");
					return;
				}
			}
		}
		clearSearch();
	}

//--- ContactFilter Methods -------------------------------------------

	public boolean hasFilter()
	{
		return query.length() > 0;
	}

	public boolean matches(String name)
	{
		// The query must already be lowercase, which setQuery ensures. Example: the query "al"
		// matches "Alice" and "alan" but not "Sal".
		return query.length() == 0 ||
		  name.toLowerCase().startsWith(query);
	}

//--- Overrideables ---------------------------------------------------

	protected String getQuery()
	{
		return query;
	}

	/**
	 * Called from SearchFieldController
	 */
	protected void setQuery(String query)
	{
		// The new text is compared to the stored lowercase query before lowercasing. "Al"
		// therefore differs from a stored "al" and is re-applied, with the same result. A null
		// argument is ignored.
		if(query != null && !query.equals(this.query))
		{
			this.query = query.toLowerCase();
			searchIcon.setIcon(hasFilter() ? cancelIconImage : searchIconImage);
			client.qnextApp.getUserTree().establishTreeLock();
		}
	}
}
