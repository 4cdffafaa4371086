/*
 * Stores one name and email pair.
 */
package qnext.client.server.storage;

public class EmailEntry 
{
	// For storage marshaling
	
	public EmailEntry()
	{
		
	}
	
	public boolean compare(EmailEntry target)
	{
		// Both fields must be non-null in this entry, so an entry with a null name or email
		// matches nothing, not even itself.
		return name != null && name.equals(target.name) &&
			   email != null && email.equals(target.email);
	}
	
	// General constructor
	
	public EmailEntry(String name, String email)
	{
		this.name = name;
		this.email = email;
	}
	
	private String name, email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
