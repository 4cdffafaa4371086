/*
 * Holds the contact-list display and account status settings kept in stored configuration.
 * Defaults apply to a blank instance, and a second constructor copies current values from an
 * account. Equality covers every setting except version, and Configuration.compare uses it to
 * decide whether the header block changed.
 */
package qnext.client.server.storage;

import qnext.client.user.Account;

public class Header 
{
	public boolean isValid()
	{
		// Always true, so for the header Configuration.isValid depends only on the header being
		// present.
		return true;
	}
	
	//--------------------------------------------------
    //
    // Attributes
    //
    //--------------------------------------------------
	
	private static final int DEFAULT_VERSION = 100;
	
	/**
	 * version starts at DEFAULT_VERSION and is neither copied from the account nor part of equals.
	 * The other defaults here are what the no-argument constructor leaves in place.
	 */
	private int version = DEFAULT_VERSION, onClose = 1;
	
	private boolean showOnClose = true;
	
	private int displayType = 1;
	
	private boolean showOffline = true, showEmptyGroups = false;
	
	/**
	 * sortType, displayType, onClose and accountStatus are opaque ints here: they are copied from
	 * the account and compared exactly, with no range check.
	 */
	private int sortType = 0;
	
	private boolean showContainers = false;
	
	private int accountStatus = 0;
	
	/**
	 * Starts as an empty string rather than null because equals calls accountMessage.equals; a
	 * null message stored later makes equals throw NullPointerException.
	 */
	private String accountMessage = "";
	
	private boolean linked = false;
	
	private boolean sortEvents = true;
	
	private boolean hiliteOnline = true;
	
	private int awayIdleTime = 10;
	
	private boolean showNotify = true;
	
	private boolean initEIMRequired = true;
	
	private boolean showEmails = true;
	
	/**
	 * The no-argument form keeps every field at its default, to be filled in through the setters.
	 */
	public Header()
	{
		
	}
	
	//--------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------
	
	public Header(Account src)
	{
		// Each setting is read either from the account's settings object or from the account
		// itself; version is left at its default.
		onClose = src.settings.getCloseAction();
		showOnClose = src.settings.isShowOnClose();
		displayType = src.settings.getDisplayMode();
		showOffline = src.settings.isShowOffline();
		showEmptyGroups = src.settings.isShowEmptyGroups();
		sortType = src.settings.getSortOrder();
		showContainers = src.settings.isShowContainers();
		showEmails = src.settings.isShowEmails();
		accountStatus = src.getStatus();
		accountMessage = src.getStatusMessage();
		linked = src.isLinked();
		sortEvents = src.isSorted();
		showNotify = src.isNotifyEnabled();
		hiliteOnline = src.isHighlighted();
		awayIdleTime = src.getIdleTime();
		initEIMRequired = src.isEimEnabled();
	}

	//--------------------------------------------------
    //
    // Comparison
    //
    //--------------------------------------------------
	
	@Override
	public boolean equals(Object object)
	{
		// Any non-Header, including null, is unequal. Booleans and ints compare by value and the
		// message by content, so two headers with different versions but identical settings are
		// equal.
		if(object instanceof Header)
		{
			Header src = (Header)object;
			
			return (onClose == src.onClose &&
			       showOnClose == src.showOnClose &&
			       displayType == src.displayType &&
			       showOffline == src.showOffline &&
			       showEmails == src.showEmails &&
			       showEmptyGroups == src.showEmptyGroups &&
			       sortType == src.sortType &&
			       showContainers == src.showContainers &&
			       accountStatus == src.accountStatus &&
			       accountMessage.equals(src.accountMessage) &&
			       linked == src.linked &&
			       sortEvents == src.sortEvents &&
			       showNotify == src.showNotify &&
			       hiliteOnline == src.hiliteOnline &&
			       awayIdleTime == src.awayIdleTime &&
			       initEIMRequired == src.initEIMRequired);
		}
		
		return false;
	}
	
    //--------------------------------------------------
    //
    // Accessor methods
    //
    //--------------------------------------------------
	
	public int getVersion() {
		return version;
	}

	/**
	 * version changes only here or by default, and changing it never affects equals.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public int getOnClose() {
		return onClose;
	}

	public void setOnClose(int onClose) {
		this.onClose = onClose;
	}

	public boolean getShowOnClose() {
		return showOnClose;
	}

	public void setShowOnClose(boolean showOnClose) {
		this.showOnClose = showOnClose;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public boolean getShowEmails() {
		return showEmails;
	}

	public void setShowEmails(boolean showEmails) {
		// Every setter stores its argument unchecked, and equals later compares the stored values
		// exactly.
		this.showEmails = showEmails;
	}

	public boolean getShowOffline() {
		return showOffline;
	}

	public void setShowOffline(boolean showOffline) {
		this.showOffline = showOffline;
	}

	public boolean getShowEmptyGroups() {
		return showEmptyGroups;
	}

	public void setShowEmptyGroups(boolean showEmptyGroups) {
		this.showEmptyGroups = showEmptyGroups;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public boolean getShowContainers() {
		return showContainers;
	}

	public void setShowContainers(boolean showContainers) {
		this.showContainers = showContainers;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getAccountMessage() {
		return accountMessage;
	}

	public void setAccountMessage(String accountMessage) {
		this.accountMessage = accountMessage;
	}

	public boolean getLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	public boolean getSortEvents() {
		return sortEvents;
	}

	public void setSortEvents(boolean sortEvents) {
		this.sortEvents = sortEvents;
	}

	public boolean getShowNotify() {
		return showNotify;
	}

	public void setShowNotify(boolean showNotify) {
		this.showNotify = showNotify;
	}

	public boolean getHiliteOnline() {
		return hiliteOnline;
	}

	public void setHiliteOnline(boolean hiliteOnline) {
		this.hiliteOnline = hiliteOnline;
	}

	public int getSetAwayIdleTime() {
		return awayIdleTime;
	}

	public void setSetAwayIdleTime(int awayIdleTime) {
		this.awayIdleTime = awayIdleTime;
	}
	
	
	public boolean getInitEIMRequired() {
		return initEIMRequired;
	}

	public void setInitEIMRequired(boolean initEIMRequired) {
		this.initEIMRequired = initEIMRequired;
	}
	
	@Override
	public String toString()
	{
		// Renders version and the other settings in a fixed order; linked appears under the key
		// isLinked and awayIdleTime under setAwayIdleTime.
		return "Header{" +
			"version=" + version +
			", onClose=" + onClose +
			", showOnClose=" + showOnClose +
			", displayType=" + displayType +
			", showOffline=" + showOffline +
			", showEmails=" + showEmails +
			", showEmptyGroups=" + showEmptyGroups +
			", sortType=" + sortType +
			", showContainers=" + showContainers +
			", accountStatus=" + accountStatus +
			", accountMessage='" + accountMessage + '\'' +
			", isLinked=" + linked +
			", sortEvents=" + sortEvents +
			", showNotify=" + showNotify +
			", hiliteOnline=" + hiliteOnline +
			", setAwayIdleTime=" + awayIdleTime +
			'}';
	}
}
