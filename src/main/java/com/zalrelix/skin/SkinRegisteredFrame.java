package com.zalrelix.skin;

/**
 * A frame registered with the skin, to be parsed from its jar when it is first needed.
 */
public class SkinRegisteredFrame
{
	public String templateName;
	public boolean controlPane;
	public String controlPath;
	public String jarFile;
	public String fileName;
	public String resourcePath;
	public boolean preload;

	public SkinRegisteredFrame(String templateName, boolean controlPane, String controlPath, String jarFile, String fileName, String resourcePath, boolean preload)
	{
		this.templateName = templateName;
		this.controlPane = controlPane;
		this.controlPath = controlPath;
		this.jarFile = jarFile;
		this.fileName = fileName;
		this.resourcePath = resourcePath;
		this.preload = preload;
	}
}
