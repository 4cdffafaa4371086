package com.zalrelix.comm;

/**
 * Base of the packet interfaces IPacketIn and IPacketOut; it declares nothing.
 */
public interface Marker
{
}
