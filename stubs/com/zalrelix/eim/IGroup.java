/*
 * Stand-in for the outside com.zalrelix.eim library (see IClient).
 */
package com.zalrelix.eim;

/** A group of the friend list; the new name is set for a rename. */
public interface IGroup {
	String getName();

	String getNewName();
}
