/*
 * Holds the settings as plain mutable fields with defaults and turns them into nested XML through
 * writeXml, which puts the view settings under contacts and the close and transfer settings under
 * close. The class does no validation or locking; callers set the fields and then write.
 */
package qnext.client.server;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The options of one account: how the contact list is shown and what closing the main window
 * does. ConfigurationLoader reads back what writeXml writes, under accounts/account/options.
 */
public final class CloseSettings
{
	// Contact list view
	private int displayMode = 0;
	private int sortOrder = 0;
	/**
	 * A new account starts with every contact list element shown and tooltips on.
	 */
	private boolean showEmails = true;
	private boolean showOffline = true;
	private boolean showContainers = true;
	private boolean showEmptyGroups = true;
	private boolean tooltipsDisabled = false;

	// Closing the main window: action 0 exits, 1 hides the window
	private int closeAction = 0;
	private boolean showOnClose = true;
	private boolean warningEnabled = true;

	// Transfer mode (0 disabled, 1 enabled), unless forced
	private int mode = 1;
	/**
	 * Written next to the transfer mode, inside the close element.
	 */
	private boolean forced = false;


	public int getDisplayMode()
	{
		return displayMode;
	}

	public void setDisplayMode(int displayMode)
	{
		this.displayMode = displayMode;
	}

	public int getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(int sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	public boolean isShowEmails()
	{
		return showEmails;
	}

	public void setShowEmails(boolean showEmails)
	{
		this.showEmails = showEmails;
	}

	public boolean isShowOffline()
	{
		return showOffline;
	}

	public void setShowOffline(boolean showOffline)
	{
		this.showOffline = showOffline;
	}

	public boolean isShowContainers()
	{
		return showContainers;
	}

	public void setShowContainers(boolean showContainers)
	{
		this.showContainers = showContainers;
	}

	public boolean isShowEmptyGroups()
	{
		return showEmptyGroups;
	}

	public void setShowEmptyGroups(boolean showEmptyGroups)
	{
		this.showEmptyGroups = showEmptyGroups;
	}

	public boolean isTooltipsDisabled()
	{
		return tooltipsDisabled;
	}

	public void setTooltipsDisabled(boolean tooltipsDisabled)
	{
		this.tooltipsDisabled = tooltipsDisabled;
	}

	public int getCloseAction()
	{
		return closeAction;
	}

	/**
	 * Any int is stored and later written as is; only 0 and 1 have a meaning given above.
	 */
	public void setCloseAction(int closeAction)
	{
		this.closeAction = closeAction;
	}

	public boolean isShowOnClose()
	{
		return showOnClose;
	}

	public void setShowOnClose(boolean showOnClose)
	{
		this.showOnClose = showOnClose;
	}

	public boolean isWarningEnabled()
	{
		return warningEnabled;
	}

	public void setWarningEnabled(boolean warningEnabled)
	{
		this.warningEnabled = warningEnabled;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean isForced()
	{
		return forced;
	}

	public void setForced(boolean forced)
	{
		this.forced = forced;
	}

	/**
	 * Each opening tag is written at the current level with a post-increment, so its children sit
	 * one level deeper, and each closing tag pre-decrements first, so it lines up with its opening
	 * tag. For example, called with 2, options is at 2, contacts at 3, format at 4 and its mode at
	 * 5, and the closing options tag is back at 2.
	 */
	public void writeXml(QnextServerCore server, OutputStreamWriter os, int indentLevel) throws IOException
	{
		server.writeIndented(os, indentLevel++, "<options>");
			server.writeIndented(os, indentLevel++, "<contacts>");
				server.writeIndented(os, indentLevel++, "<format>");
					// The element name mode recurs under format, sort and close, so a reader has
					// to tell the three values apart by their parent element.
					server.writeIndented(os, indentLevel, "<mode>" + displayMode + "</mode>");
				server.writeIndented(os, --indentLevel, "</format>");
				server.writeIndented(os, indentLevel, "<emails>" + showEmails + "</emails>");
				server.writeIndented(os, indentLevel, "<offline>" + showOffline + "</offline>");
				server.writeIndented(os, indentLevel, "<containers>" + showContainers + "</containers>");
				// The stored value is the negation of tooltipsDisabled, so a default account
				// writes true, meaning tooltips are shown.
				server.writeIndented(os, indentLevel, "<tooltips>" + !tooltipsDisabled + "</tooltips>");
				server.writeIndented(os, indentLevel, "<empty>" + showEmptyGroups + "</empty>");
				server.writeIndented(os, indentLevel++, "<sort>");
					server.writeIndented(os, indentLevel, "<mode>" + sortOrder + "</mode>");
				server.writeIndented(os, --indentLevel, "</sort>");
			server.writeIndented(os, --indentLevel, "</contacts>");
			server.writeIndented(os, indentLevel++, "<close>");
				server.writeIndented(os, indentLevel, "<show>" + showOnClose + "</show>");
				server.writeIndented(os, indentLevel, "<action>" + closeAction + "</action>");
				server.writeIndented(os, indentLevel, "<warn>" + warningEnabled + "</warn>");
				// The transfer mode and its forced flag sit inside close rather than in a block of
				// their own.
				server.writeIndented(os, indentLevel, "<mode>" + mode + "</mode>");
				server.writeIndented(os, indentLevel, "<forced>" + forced + "</forced>");
			server.writeIndented(os, --indentLevel, "</close>");
		server.writeIndented(os, --indentLevel, "</options>");
	}
}
