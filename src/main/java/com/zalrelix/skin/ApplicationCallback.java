package com.zalrelix.skin;

/**
 * Receives the "application" and "instance" actions of a skin frame. tokens holds the action
 * tokens and count how many of them are valid.
 */
public interface ApplicationCallback
{
	public void parseAction(InstanceQuery query, String[] tokens, int count);
}
