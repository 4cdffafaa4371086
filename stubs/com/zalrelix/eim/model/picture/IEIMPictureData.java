/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient).
 */
package com.zalrelix.eim.model.picture;

import javax.swing.Icon;

/** An account's picture and its checksum. */
public interface IEIMPictureData {
	/** The picture, or null when none is set. */
	Icon getIcon();

	IChecksum getChecksum();

	public interface IChecksum {
		/** Hex digest of the picture bytes; "" when none is set. */
		String getChecksum();
	}
}
