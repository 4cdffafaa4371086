package qnext.client.internal;

/**
 * Result holder; a null count means it was never set, which is not the same as zero.
 */
public class UnregisterResourceResponse {
	/** 
	 * A counter for the total number of resources unregistered.
	 */
	public Integer totalUnregistered = null;
}
