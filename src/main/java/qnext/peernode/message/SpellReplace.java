/*
 * Holds an index, the original word and its replacement word. The constructor sets all three, and
 * they are package-visible with no accessors.
 */
package qnext.peernode.message;

public class SpellReplace
{
	protected	int		index = 0;
	protected	String	originalWord = null;
	protected	String	replaceWord = null;

	// Constructor
	public SpellReplace(int index, String originalWord, String replaceWord)
	{
		this.index = index;
		this.originalWord = originalWord;
		this.replaceWord = replaceWord;
	}
}
