package com.zalrelix.spellchecker;

public class WordMatchData implements Comparable
{
    public WordMatchData()
    {
    }

    public WordMatchData(String w, int matchedCharsCount, int numErrors,int lenDiff, int longestSubstringLen)
    {
        this.word = w;
        this.matchedCharsCount = matchedCharsCount;
        this.numErrors = numErrors;
        this.lenDiff = lenDiff;
        this.longestSubstringLen = longestSubstringLen;

    }

    /**
     * Ranks better matches first: fewer errors, then more matched chars, then a longer common
     * substring, then a smaller length difference, then the longer word. Remaining ties are ordered
     * by the word text, so 0 is returned only for equal words. null sorts before every entry.
     */
    public int compareTo(Object o)
    {
        if (o == null)
            return 1;
        WordMatchData w = (WordMatchData)o;
        
        if (numErrors < w.numErrors)
            return -1;
        if (numErrors > w.numErrors)
            return 1;
        if (matchedCharsCount < w.matchedCharsCount)
            return 1;
        if (matchedCharsCount > w.matchedCharsCount)
            return -1;
        if (longestSubstringLen < w.longestSubstringLen)
            return 1;
        if (longestSubstringLen > w.longestSubstringLen)
            return -1;
        if (lenDiff < w.lenDiff)
            return -1;
        if (lenDiff > w.lenDiff)
            return 1;
        if (word.length() != w.word.length())
            return word.length() > w.word.length() ? -1 : 1;
        return word.compareTo(w.word);
    }

    public String word;
    public int matchedCharsCount;
    public int numErrors;
    public int lenDiff;
    public int longestSubstringLen;
}
