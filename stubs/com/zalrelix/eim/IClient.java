/*
 * Stand-in for the outside com.zalrelix.eim library, which can't be had. It holds only the members
 * the program calls; the one implementation (StandinClient) speaks to the stand-in IM network of
 * standin.eim.ImNetwork instead of the real IM networks.
 */
package com.zalrelix.eim;

import java.util.Map;

import javax.swing.Icon;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.picture.IEIMPictureData;

/**
 * One account on an IM network. Contact lists: 1 is the friend list, 3 the deny list.
 */
public interface IClient {
	/** Connection settings to hand back to connect; the network address comes from the stand-in's setting. */
	PropertiesConnection getPropertiesConnectDefault();

	/** Logs on; false when the network can't be reached or refuses the account. */
	boolean connect(PropertiesConnection prop);

	void disconnect();

	boolean isOnline();

	String getName();

	String getNickName();

	int getStatus();

	void setStatus(int status, String message);

	void setPermitMode(int mode);

	boolean sendMessage(IMessage msg);

	IEIMCaps getCaps();

	IContactList getContactList();

	IContactList getDenyList();

	IContact getContact(int list, String name);

	IManipulatorContact getManipulatorContact(int list);

	void changePropertiesUser(String name, Map<String, String> properties, int list);

	IEIMPictureData getPictureData(boolean load);

	boolean isValidPictureChecksum(String checksum);

	void setAvatar(Icon icon);

	/** The stand-in network carries no files: the listener is kept and never called. */
	void addFileTransferInvitationListener(Object listener);

	/**
	 * Edits one contact list (friends or deny list) on the server; the result comes back through
	 * the client listener.
	 */
	public interface IManipulatorContact {
		void addContactToList(String name, String alias, String group);

		void removeContact(String name, String group);

		void moveContact(String name, String fromGroup, String toGroup);

		void copyContact(String name, String toGroup);

		void addGroup(String group);

		void renameGroup(String group, String newName);

		void removeGroup(String group);
	}
}
