package qnext.client.izones;

import java.io.Serializable;

import javax.swing.Icon;

/**
 * Game offer message sent between a host and a subscriber.
 */
public final class GamePackage implements Serializable
{
	/**
	 * Values for opcode: 0 offer, 1 rescinded, 2 accept, 3 decline, 4 zone URL.
	 */
	public int opcode = 0;			// Game command or response.
	public int hostUID;				// UID for host offering the game.
	public int subscriberUID;		// UID for subscriber receiving the offer.
	public String hash = null;		// Offer/response hash code.
	public String name = null;		// Name of the game service.
	public String id = null;		// Identification of the game service.
	public String url = null;		// URL of the zone created for the game.
	public Icon icon = null;		// Icon of the game service.

	/**
	 * Create a game offer package.
	 */
	public GamePackage(Icon icon, String name, String id, int hostUID, int subscriberUID)
	{
		this(0, hostUID, subscriberUID);
		this.icon = icon;
		this.name = name;
		this.id = id;
	}

	/**
	 * Create a game package.
	 * 
	 * @param opcode event code
	 * @param hostUID UID of user offering the game
	 * @param subscriberUID UID of user receiving the offer
	 */
	public GamePackage(int opcode, int hostUID, int subscriberUID)
	{
		this.opcode = opcode;
		this.hostUID = hostUID;
		this.subscriberUID = subscriberUID;
	}

	/**
	 * Create a game package that carries the URL of the game zone.
	 */
	public GamePackage(int opcode, int hostUID, int subscriberUID, String url)
	{
		this(opcode, hostUID, subscriberUID);
		this.url = url;
	}
}
