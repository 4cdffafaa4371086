/*
 * Records a group's name and the unique tags of its email-client members, and compares groups by
 * name and by member order.
 */
package qnext.client.server.storage;

import java.util.ArrayList;

import qnext.client.user.EmailPeerNode;
import qnext.client.user.PeerNode;

public class EmailGroup 
{
	// For storage marshaling
	
	public EmailGroup()
	{
		
	}
	
	public EmailGroup(PeerNode source)
	{
		name = source.getName();
		
		PeerNode[] peerNodes = source.getChildren();
		
		for(int i = 0; i < peerNodes.length; i++)
		{
			// Children that are not email clients are skipped, so the member count can be lower
			// than the child count.
			if(peerNodes[i].isEmailClient())
			{
				EmailPeerNode emailNode = (EmailPeerNode)peerNodes[i];
				
				members.add(emailNode.getUniqueTag());
			}
		}
	}
	
	public boolean compare(EmailGroup target)
	{
		// Names match case-sensitively here, unlike the case-insensitive lookup in
		// EmailAccount.findGroup, and members must match in the same order.
		if(name == null || target.name == null || !name.equals(target.name) || members == null ||
		   target.members == null || members.size() != target.members.size())
		{
			return false;
		}
		
		for(int i = 0; i < members.size(); i++)
		{
			if(!members.get(i).equals(target.members.get(i)))
				return false;
		}
		
		return true;
	}
	
	private String name;
	
	private ArrayList<String> members = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> getMembers() {
		return members;
	}

	public void setMembers(ArrayList<String> members) {
		this.members = members;
	}
}
