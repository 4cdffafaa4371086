package com.zalrelix.skin;

/**
 * Loads skin resources for a parser that reads from a class loader instead of a jar file.
 */
public interface SkinResourceLoader
{
	public String resolveResource(String name);
	public byte[] loadResource(String name) throws Exception;
}
