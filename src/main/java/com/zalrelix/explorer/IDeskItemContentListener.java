/*
 * Told by DeskPane.setContent when a collection's view leaves or enters the viewport.
 */
package com.zalrelix.explorer;

public interface IDeskItemContentListener {

	public void contentAdded(DeskItemCollection collection);
	public void contentRemoved(DeskItemCollection collection);

}
