/*
 * Stand-in for the outside com.zalrelix.eim library (see IClient).
 */
package com.zalrelix.eim;

/** What a client can do on its network. */
public interface IEIMCaps {
	public enum Cap {
		UserAdd, UserRemove, UserMove, UserCopy, UserInMultipleGroup, GroupAdd, GroupRemove, GroupRename, Conference, SetPicture, Nudge, FTMain
	}

	boolean isSupported(Cap cap);

	boolean isSupportedStatus(int status);

	/** Whether a contact property of the given kind can be changed. */
	boolean isSupportedPropKey(int kind, String key);

	int getLengthTextMax();
}
