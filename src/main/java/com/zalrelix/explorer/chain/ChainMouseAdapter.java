package com.zalrelix.explorer.chain;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Maps the source component to its item through the id client property and passes the event to
 * that item's listener.
 */
public class ChainMouseAdapter extends MouseAdapter
{
	// Properties
	private Chain chain;

	public ChainMouseAdapter(Chain chain)
	{
		this.chain = chain;
	}

	private ChainItem findItem(MouseEvent event)
	{
		// Get the component that the event originated form
		JComponent button = (JComponent) event.getSource();

		// If the button isn't enabled then ignore
		if (!button.isEnabled())
			return null;

		// If the client property isn't the correct type then ignore
		Object clientProperty = button.getClientProperty(Chain.propertyIdKey);
		if (!(clientProperty instanceof Integer))
			return null;

		// Cast the property to an integer for the ID in question and get the item for that ID
		int instanceId = ((Integer) clientProperty).intValue();
		ChainItem item = chain.getChainItem(instanceId);
		// Items without a listener, such as separators, yield null and are ignored.
		return item == null || item.getListener() == null ? null : item;
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		// Find the related chain item
		ChainItem item = findItem(event);
		if (item == null)
			return;

		// If this is a popup (context) trigger then pass the action
		if (event.isPopupTrigger())
			item.getListener().chainItemContext(item.getID(), event);
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		// Find the related chain item
		ChainItem item = findItem(event);
		if (item == null)
			return;

		// If this is a popup (context) trigger then pass the action
		if (event.isPopupTrigger())
			item.getListener().chainItemContext(item.getID(), event);

		// If this is a mouse pressed (select) trigger then pass the action
		else
			item.getListener().chainItemSelected(item.getID(), event);
	}
}
