/*
 * Stand-in for the outside com.zalrelix.eim library (see IClient).
 */
package com.zalrelix.eim;

import java.util.Date;

/** A message between two accounts, or an admin notice from the network. */
public interface IMessage {
	int getType();

	String getSender();

	String getRecipient();

	String getMessage();

	Date getTimeStamp();

	/** The cause of an admin notice; null for other messages. */
	IReason getReason();

	public interface IReason {
		/** The cause: a string-table key, or the network's own words. */
		String getUid();
	}
}
