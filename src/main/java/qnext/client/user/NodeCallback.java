/*
 * Single-method callback told when a node changes, given the zone rule that triggered it and
 * action flags.
 */
package qnext.client.user;

public interface NodeCallback
{
	void onNodeChanged (Zone TriggeringRule, int ActionFlags);
}
