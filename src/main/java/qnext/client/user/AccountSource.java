/*
 * Represents an email account node in the peer tree, holding login credentials, sync options, a
 * protocol code and two arrays of contact records, one visible and one hidden. The password field
 * holds the decrypted text. It is converted to hex-encoded encrypted text on the way out
 * (encodePassword, encodeDefaultPassword) and back on the way in (loadPassword,
 * loadDefaultPassword), using either the client key from ProxySettings or a fixed built-in key.
 * tryClaim and markChecked form a check cycle guarded by a busy flag and a 60-second timeout.
 * writeAccount serializes the account, its entries and its group children as indented XML through
 * the server core.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.Toolbox;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import qnext.client.portmapping.ProxySettings;
import qnext.client.server.QnextServerCore;
import qnext.protocol.DataRecord;

public class AccountSource extends PeerNode
{
	/**
	 * Milliseconds (60 s) that must pass after the last markChecked before isStale reports the
	 * account as due for another check.
	 */
	public static final int TIMEOUT = 60000;
	
	/**
	 * Protocol codes are stored in protocol and written as a plain number in the account XML; NONE
	 * is what protocolFromName returns for an unrecognised name.
	 */
	public static final int NONE = 0;
	public static final int GMAIL = 1;
	public static final int MSN = 2;
	public static final int AOL = 3;
	public static final int DOTMAC = 4;
	public static final int YAHOO = 5;
	
	private String username;
	private String password;
	private boolean autoSync;
	private boolean newVisible;
	/**
	 * Both entry arrays start empty rather than null, so lookups and serialization can loop over
	 * them before any list is loaded.
	 */
	private DataRecord[] visibleEntries = new DataRecord[0];
	private DataRecord[] hiddenEntries = new DataRecord[0];
	private int protocol;
	/**
	 * Zero means the account has never been checked, so the first isStale call passes the timeout
	 * test.
	 */
	private long lastCheckTime = 0;
	private boolean busy;
	
	public AccountSource (NodeTreeManager Manager, String Name, int Uid, int Attributes)
	{
		super(Manager, Name, Uid, Attributes);
	}

    /**
     * Case-insensitive mapping, e.g. "Yahoo" gives YAHOO (5) and "icq" gives NONE; a null name
     * throws NullPointerException.
     */
    public static int protocolFromName (String Name)
    {
    	if (Name.equalsIgnoreCase("gmail"))
    		return GMAIL;
    	else if (Name.equalsIgnoreCase("msn"))
    		return MSN;
    	else if (Name.equalsIgnoreCase("aol"))
    		return AOL;
    	else if (Name.equalsIgnoreCase("dotmac"))
    		return DOTMAC;
    	else if (Name.equalsIgnoreCase("yahoo"))
    		return YAHOO;
    	return NONE;
    }
    
    public boolean isContainer()
    {
    	return true;
    }
    
    public boolean isEmailContainer()
    {
    	return true;
    }
    
	/**
	 * Entries are matched on value6, ignoring case, and value2 is replaced in the matching record
	 * of each list, so a contact present in both lists is updated in both.
	 */
	public void updateEntry (String Value1, String Value2)
	{
		DataRecord record = findEntry(visibleEntries, Value1);
		if (record != null) record.setValue2(Value2);
		record = findEntry(hiddenEntries, Value1);
		if (record != null) record.setValue2(Value2);
	}

	/**
	 * Linear scan returning the first record whose value6 equals UID ignoring case, or null when
	 * none does.
	 */
	private DataRecord findEntry (DataRecord[] Records, String UID)
	{
		for (int index = 0; index < Records.length; index++)
		{
			if (Records[index].getValue6().equalsIgnoreCase(UID))
				return Records[index];
		}
		return null;
	}
	
	/**
	 * Moves the entry with the given UID from visible to hidden. The visible array is rebuilt
	 * without it, and a new record carrying only Name (as value2) and UID (as value6) is appended
	 * to hidden. Nothing happens when UID is not in the visible list.
	 */
	public void hideEntry (String Name, String UID)
	{
		DataRecord record = findEntry(visibleEntries, UID);
		if (record != null)
		{
			int newIndex = 0;
			// Sized on the basis that exactly one visible record matches UID.
			DataRecord[] newRecords = new DataRecord[visibleEntries.length - 1];
			for (int index = 0; index < visibleEntries.length; index++)
			{
				if (!visibleEntries[index].getValue6().equalsIgnoreCase(UID))
					newRecords[newIndex++] = visibleEntries[index];
			}
			setVisibleEntries(newRecords);
		
			newRecords = new DataRecord[hiddenEntries.length + 1];
			System.arraycopy(hiddenEntries, 0, newRecords, 0, hiddenEntries.length);
			// Only the name and UID positions are filled; every other field is an empty string.
			newRecords[newRecords.length - 1] = new DataRecord("", Name, "", "", "", UID, "", "", "", "", "", "", "",
				"", "", "", "", "");
			setHiddenEntries(newRecords);
		}
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol (int Protocol)
	{
		protocol = Protocol;
	}

	public String getUsername ()
	{
		return username;
	}
	
	public void setUsername (String Username)
	{
		username = Username;
	}
	
	public String getPassword ()
	{
		return password;
	}
	
	public void setPassword (String Password)
	{
		password = Password;
	}
	
	public boolean isAutoSync ()
	{
		return autoSync;
	}
	
	public void setAutoSync (boolean AutoSync)
	{
		autoSync = AutoSync;
	}
	
	public boolean isNewVisible ()
	{
		return newVisible;
	}
	
	public void setNewVisible (boolean NewVisible)
	{
		newVisible = NewVisible;
	}
	
	public DataRecord[] getVisibleEntries ()
	{
		return visibleEntries;
	}
	
	public void setVisibleFromList (List <DataRecord> List)
	{
		DataRecord[] array = new DataRecord[List.size()];
		// toArray fills the presized array in list order.
		List.toArray(array);
		setVisibleEntries(array);
	}
	
	public void setVisibleEntries (DataRecord[] VisibleEntries)
	{
		visibleEntries = VisibleEntries;
	}
	
	public DataRecord[] getHiddenEntries ()
	{
		return hiddenEntries;
	}
	
	public void setHiddenFromList (List <DataRecord> List)
	{
		DataRecord[] array = new DataRecord[List.size()];
		List.toArray(array);
		setHiddenEntries(array);
	}
	
	public void setHiddenEntries (DataRecord[] HiddenEntries)
	{
		hiddenEntries = HiddenEntries;
	}
	
	public boolean isBusy()
	{
		return busy;
	}
	
	/**
	 * True only when no claim is outstanding and more than TIMEOUT ms have passed; e.g. with the
	 * last check at t=0, the account is stale from t=60001 onward.
	 */
	public boolean isStale ()
	{
		return (!busy) && (System.currentTimeMillis() - lastCheckTime > TIMEOUT);
	}
	
	/**
	 * Records the check time and clears the busy flag set by tryClaim, ending the claim.
	 */
	synchronized public void markChecked ()
	{
		lastCheckTime = System.currentTimeMillis();
		busy = false;
	}
	
	/**
	 * Synchronized so two callers cannot both see the account as stale and both set busy; only one
	 * gets true until markChecked runs.
	 */
	synchronized public boolean tryClaim ()
	{
		if (isStale())
		{
			busy = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Fixed key used by the default-password methods, as opposed to the client key from
	 * ProxySettings; the bytes come from the platform default charset.
	 */
	private byte[] getKey ()
	{
		return "REPLACE_WITH_SECRET_KEY_".getBytes();
	}
	
	/**
	 * Expects the hex text produced by encodePassword; any failure in hex decoding or decryption
	 * leaves the current password in place.
	 */
	public void loadPassword (String Password)
	{
		try
		{
			byte[] encrypted = BitStream.decodeHexString(Password);
			byte[] decrypted = Toolbox.decryptData(encrypted, ProxySettings.getInstance().getClientKey());
			String passwordString = new String(decrypted);
			setPassword(passwordString);
		}
		catch (Exception Ex)
		{
			// undecodable value: password is left unchanged
		}
	}

	/**
	 * Counterpart of encodeDefaultPassword, decrypting with the built-in key instead of the client
	 * key.
	 */
	public void loadDefaultPassword (String Password)
	{
		try
		{
			byte[] encrypted = BitStream.decodeHexString(Password);
			byte[] decrypted = Toolbox.decryptData(encrypted, getKey());
			String passwordString = new String(decrypted);
			setPassword(passwordString);
		}
		catch (Exception Ex)
		{
			// undecodable value: password is left unchanged
		}
	}
	
	/**
	 * Prints the stack trace and returns null if encryption fails, including when no password is
	 * set.
	 */
	public String encodeDefaultPassword ()
	{
		try
		{
			byte[] encryptedPassword = Toolbox.encryptData(getPassword().getBytes(), getKey());
			return BitStream.encodeHexString(encryptedPassword);
		}
		catch (Exception Ex)
		{
			Ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Encrypts with the client key from ProxySettings; this is the form writeAccount stores in the
	 * password element.
	 */
	public String encodePassword ()
	{
		try
		{
			byte[] encryptedPassword = Toolbox.encryptData(getPassword().getBytes(), ProxySettings.getInstance().getClientKey());
			return BitStream.encodeHexString(encryptedPassword);
		}
		catch (Exception Ex)
		{
			Ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Level is incremented for the child elements and decremented back for the closing tag, so the
	 * fields sit one step deeper than the node tag.
	 */
	private void writeEntry (QnextServerCore Core, OutputStreamWriter Writer, int Level, DataRecord Record)
		throws IOException
	{
		Core.writeIndented(Writer, Level++, "<node>");
		Core.writeIndented(Writer, Level, "<username>" + Utility.xmlEncode(Record.getValue2()) + "</username>");
		Core.writeIndented(Writer, Level, "<email>" + Utility.xmlEncode(Record.getValue6()) + "</email>");
		Core.writeIndented(Writer, --Level, "</node>");
	}
	
	/**
	 * Writes an empty wrapper element when Records has no entries.
	 */
	private void writeEntries (QnextServerCore Core, OutputStreamWriter Writer, int Level, String TagName, DataRecord[] Records)
		throws IOException
	{
		Core.writeIndented(Writer, Level++, "<" + TagName + ">");
		for (int recordIndex = 0; recordIndex < Records.length; recordIndex++)
			writeEntry(Core, Writer, Level, Records[recordIndex]);
		Core.writeIndented(Writer, --Level, "</" + TagName + ">");
	}
	
	/**
	 * Writes the group's name and zone ids. For each child that is an email client it also writes
	 * that child's unique tag and zone ids; other children are skipped. The cast to EmailPeerNode
	 * relies on isEmailClient.
	 */
	private void writeGroup (QnextServerCore Core, OutputStreamWriter Writer, int Level, PeerNode Group)
		throws IOException
	{
		Core.writeIndented(Writer, Level++, "<group>");
		Core.writeIndented(Writer, Level, "<name>" + Utility.xmlEncode(Group.getName()) + "</name>");
		Integer[] ids = Group.zones.getZoneIds();
		for (int idIndex = 0; idIndex < ids.length; idIndex++)
			Core.writeIndented(Writer, Level, "<zone>" + ids[idIndex] + "</zone>");
		PeerNode[] children = Group.getChildren();
		for (int index = 0; index < children.length; index++)
		{
			if (children[index].isEmailClient())
			{
				Core.writeIndented(Writer, Level++, "<node>");
				EmailPeerNode email = (EmailPeerNode)children[index];
				Core.writeIndented(Writer, Level, "<email>" + Utility.xmlEncode(email.getUniqueTag()) + "</email>");
				ids = children[index].zones.getZoneIds();
				for (int idIndex = 0; idIndex < ids.length; idIndex++)
					Core.writeIndented(Writer, Level, "<zone>" + ids[idIndex] + "</zone>");
				Core.writeIndented(Writer, --Level, "</node>");
			}
		}
		Core.writeIndented(Writer, --Level, "</group>");
	}
	
	/**
	 * Element order is credentials and options, then the visible and hidden entries, then one
	 * group element per child that reports isGroup. The Level passed to the helpers is already one
	 * deeper than the account tag.
	 */
	public void writeAccount (QnextServerCore Core, OutputStreamWriter Writer, int Level)
		throws IOException
	{
		Core.writeIndented(Writer, Level++, "<account>");
		Core.writeIndented(Writer, Level, "<username>" + Utility.xmlEncode(getUsername()) + "</username>");
		Core.writeIndented(Writer, Level, "<password>" + Utility.xmlEncode(encodePassword()) + "</password>");
		Core.writeIndented(Writer, Level, "<autosync>" + String.valueOf(isAutoSync()) + "</autosync>");
		Core.writeIndented(Writer, Level, "<newVisible>" + String.valueOf(isNewVisible()) + "</newVisible>");
		Core.writeIndented(Writer, Level, "<protocol>" + getProtocol() + "</protocol>");
		writeEntries(Core, Writer, Level, "visible", getVisibleEntries());
		writeEntries(Core, Writer, Level, "hidden", getHiddenEntries());
		PeerNode[] Groups = getChildren();
		for (int index = 0; index < Groups.length; index++)
		{
			if (Groups[index].isGroup())
				writeGroup(Core, Writer, Level, Groups[index]);
		}
		Core.writeIndented(Writer, --Level, "</account>");
	}
}
