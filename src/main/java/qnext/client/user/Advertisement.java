/*
 * Holds an advertisement's active and content flags, description and keywords, copies them between
 * instances and writes them out as an advertisement XML element through the server's indented
 * writer.
 */
package qnext.client.user;

import com.zalrelix.sax.Utility;

import java.io.IOException;
import java.io.OutputStreamWriter;

import qnext.client.server.QnextServerCore;

public class Advertisement
{
	private boolean active = true;
	private boolean content = true;
	private String description = "";
	private String keywords = "";
	private boolean quickSave = true;
	
	/**
	 * Copies four fields only; quickSave is not copied, so the target keeps its own value.
	 */
	public void copyFrom(Advertisement ads)
	{
		this.active = ads.active;
		this.content = ads.content;
		this.description = ads.description;
		this.keywords = ads.keywords;
	}
	public boolean isActive()
	{
		return active;
	}
	public void setActive(boolean active) 
	{
		this.active = active;
	}
	public boolean isContent() 
	{
		return content;
	}
	public void setContent(boolean primary)
	{
		this.content = primary;
	}
	public String getDescription() 
	{
		return description;
	}
	public void setDescription(String description) 
	{
		this.description = description;
	}
	public String getKeywords()
	{
		return keywords;
	}		
	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}
	/**
	 * Cleared for the temporary zones a game offer creates.
	 */
	public void setQuickSave(boolean quickSave)
	{
		this.quickSave = quickSave;
	}
	/**
	 * Booleans are written as true or false, while description and keywords pass through
	 * Utility.xmlEncode; quickSave is not written.
	 */
	public void writeXml(QnextServerCore server, OutputStreamWriter os, int indentLevel) throws IOException 
	{	
		// Post-incrementing the level writes the opening tag at the caller's level and the child
		// elements one level deeper.
		server.writeIndented(os, indentLevel++, "<"+"advertisement>");		
			server.writeIndented(os, indentLevel, "<"+"active>" + isActive() + "<"+"/active>");	
			server.writeIndented(os, indentLevel, "<"+"content>" + isContent() + "<"+"/content>");	
			server.writeIndented(os, indentLevel, "<"+"description>" + Utility.xmlEncode(getDescription()) + "<"+"/description>");	
			server.writeIndented(os, indentLevel, "<"+"keywords>" + Utility.xmlEncode(getKeywords()) + "<"+"/keywords>");	
		// Pre-decrementing returns to the caller's level, so the closing tag lines up with the
		// opening tag.
		server.writeIndented(os, --indentLevel, "<"+"/advertisement>");
		// Adds an empty line at level zero after the element.
		server.writeIndented(os, 0, "");
	}
	
		
}
