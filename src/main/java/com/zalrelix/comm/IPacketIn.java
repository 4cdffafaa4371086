package com.zalrelix.comm;

/**
 * Marker interface for a complete incoming packet.
 */

public interface IPacketIn extends Marker
{
}
