/*
 * Keeps a sorted set of lowercased user words behind synchronized methods; every add, remove and
 * lookup lowercases its argument first, so matching ignores case.
 */
package com.zalrelix.spellchecker;

import java.util.TreeSet;

public class UserDictionary {
	
	private TreeSet<String> words;
	
	public UserDictionary() {
		words = new TreeSet<String>();
	}
	
	public synchronized void add( String word ) {
		
		final String wordLower = word.toLowerCase();
		
		if ( contains( wordLower ) ) { return; }
		
		words.add( wordLower );
	}
	
	public synchronized void add( Object[] words ) {
		
		if ( words == null ) { return; }
		
		for ( int i = 0; i < words.length; i++ ) {
			add( (String) words[ i ] );
		}
	}
	
	/**
	 * toArray gives a new array in sorted order, so later changes to the set don't show in it.
	 */
	public synchronized Object getProxyObject() {
		return words.toArray();
	}
	
	public synchronized void remove( String word ) {
		words.remove( word.toLowerCase() );
	}
	
	public synchronized boolean contains( String word ) {
		return words.contains( word.toLowerCase() );
	}

}
