/*
 * Holds an initial chunk size, a maximum chunk size and a flag for scaling chunks, all fixed at
 * construction, readable only through getters and never range-checked.
 */
package com.zalrelix.service.resource;

public class ChunkDecription
{
	private int initialChunk,maxChunk;
	private boolean scaleChunks;
	
	public ChunkDecription(int initialChunk, int maxChunk, boolean scaleChunks)
	{
		this.initialChunk = initialChunk;
		this.maxChunk = maxChunk;
		this.scaleChunks = scaleChunks;
	}
	
	public int getInitialChunk()
	{
		return initialChunk;
	}
	
	public int getMaxChunk()
	{
		return maxChunk;
	}
	
	public boolean isScaleChunks()
	{
		return scaleChunks;
	}
}
