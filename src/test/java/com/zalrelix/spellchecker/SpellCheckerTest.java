/*
 * Builds dictionary files on the fly. load writes a header with the word count and the body's byte
 * length, an empty line, then one word per line, and hands the file's path to WordDictionary. One
 * test checks suggestions for two typos, the second also for capitals. The other writes a header
 * promising three words over a body of two and expects WORD_COUNT_INVALID.
 */
package com.zalrelix.spellchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Loads a small dictionary file (headers, a blank line, then the words grouped by length and
 * sorted) and asks the spell checker for suggestions.
 */
public class SpellCheckerTest
{
	/**
	 * Grouped by length and sorted within each group: 1, 2, 2, 3, 3, 4, 4, 5 and 5 letters.
	 */
	private static final String[] WORDS = { "a", "at", "be", "cat", "dog", "help", "hold", "hello", "world" };

	@Test
	public void suggestsTheDictionaryWordForATypo() throws Exception
	{
		WordDictionary dictionary = load(WORDS);
		assertEquals(WordDictionary.DICTIONARY_LOADED, dictionary.getStatus());

		// "helo" is one letter short of "hello".
		List<String> suggestions = words(new SpellChecker(dictionary).getSpellingSuggestions("helo"));
		assertTrue(suggestions.toString(), suggestions.contains("hello"));

		// A capitalised typo gets capitalised suggestions.
		suggestions = words(new SpellChecker(dictionary).getSpellingSuggestions("Wrold"));
		assertTrue(suggestions.toString(), suggestions.contains("World"));
	}

	@Test
	public void rejectsAFileWhoseWordCountDoesNotMatch() throws Exception
	{
		// Only two words follow a header that promises three.
		File file = write("Word-Count: 3\nContent-Length: 20\n\ncat\ndog\n");
		assertEquals(WordDictionary.WORD_COUNT_INVALID, new WordDictionary(file.getPath(), null).getStatus());
	}

	private static List<String> words(java.util.SortedSet suggestions)
	{
		List<String> result = new ArrayList<String>();
		// Each element of the sorted set is a WordMatchData; only its word is kept, in the set's
		// order.
		for (Iterator i = suggestions.iterator(); i.hasNext(); )
			result.add(((WordMatchData) i.next()).word);
		return result;
	}

	private static WordDictionary load(String[] words) throws Exception
	{
		StringBuilder body = new StringBuilder();
		int length = 0;
		for (String word : words)
		{
			body.append(word).append('\n');
			// Each word adds its length plus one for its newline; the words are ASCII, so
			// characters and UTF-8 bytes agree. For WORDS that is 29 letters plus 9 newlines, so
			// Content-Length is 38.
			length += word.length() + 1;
		}
		// "\n\n" ends the last header line and adds the empty line that separates the header from
		// the body.
		File file = write("Word-Count: " + words.length + "\nContent-Length: " + length + "\n\n" + body);
		return new WordDictionary(file.getPath(), null);
	}

	private static File write(String text) throws Exception
	{
		File file = File.createTempFile("words", ".dic");
		file.deleteOnExit();
		// Written as UTF-8 explicitly rather than in the platform's default charset.
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
		out.write(text);
		out.close();
		return file;
	}
}
