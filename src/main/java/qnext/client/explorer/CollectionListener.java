package qnext.client.explorer;

/**
 * Implemented by whoever puts content on the desk; told when that content is replaced.
 */
public interface CollectionListener 
{
	/**
	 * notifies that collection is no longer visible
	 */
	public void collectionRemoved();
}
