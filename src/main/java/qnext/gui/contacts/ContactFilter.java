package qnext.gui.contacts;

/**
 * Filter applied to contact names.
 */
public interface ContactFilter
{
	/**
	 * When false, matches accepts every name.
	 */
	public boolean hasFilter();

	public boolean matches(String name);
}
