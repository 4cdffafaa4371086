package com.zalrelix.spellchecker;

/* LengthStartData locates the words of one length in a WordDictionary:
   the index of the first such word and how many there are */
public class LengthStartData {
    public int start = -1;
    public int size = 0;
}
