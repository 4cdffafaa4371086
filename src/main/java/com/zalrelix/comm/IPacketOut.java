package com.zalrelix.comm;

/**
 * Marker interface for a complete outgoing packet.
 */

public interface IPacketOut extends Marker
{
}
