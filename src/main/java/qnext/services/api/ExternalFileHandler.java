package qnext.services.api;

/**
 * Marker for the file handler an external IM client hands out for one contact
 * (PeerMenuAPI.getFileHandler).
 */
public interface ExternalFileHandler
{
}
