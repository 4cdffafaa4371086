/*
 * Stand-in for the outside com.zalrelix.eim library (see IClient).
 */
package com.zalrelix.eim;

import java.util.Map;

import com.zalrelix.eim.model.picture.IEIMPictureData;

/** One entry of a contact list, as last reported by the network. */
public interface IContact {
	String getName();

	String getNickName();

	String getGroup();

	/** 0 offline, else the protocol's status number. */
	int getStatus();

	String getCustomAwayMessage();

	/** Idle time in seconds. */
	int getIdleTime();

	boolean isMobile();

	String getProperty(String key);

	/** A copy of the contact's properties ("StrNameAlias" is the alias). */
	Map<String, String> getProperties();

	IEIMPictureData getPictureData(boolean load);

	boolean isValidPictureChecksum(String checksum);
}
