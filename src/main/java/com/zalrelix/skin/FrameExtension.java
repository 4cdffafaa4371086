package com.zalrelix.skin;

/**
 * The frame element "extension": a panel built from its template, where the application adds
 * its own components.
 */
public class FrameExtension extends FramePanel
{
}
