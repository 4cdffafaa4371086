/*
 * Stand-in for the outside com.zalrelix.eim library (see IClient).
 */
package com.zalrelix.eim;

import java.util.Enumeration;

/** A snapshot of a contact list (friends or deny list). */
public interface IContactList {
	IContact[] getContacts();

	IContact getContactInGroup(String name, String group);

	/** Names (String) of every group holding the contact. */
	Enumeration getAllGroupsForContact(String name);

	/** Group names (String). */
	Enumeration getGroups();

	boolean isGroupDefault(String group);
}
