/*
 * Stand-in for the outside com.zalrelix.eim library (see com.zalrelix.eim.IClient).
 */
package com.zalrelix.eim.model;

import java.util.Date;

import com.zalrelix.eim.IMessage;

public class EIMMessage implements IMessage {
	private int type;
	private String sender;
	private String recipient;
	private String message;
	private Date timeStamp;
	private IReason reason;

	/** A text message (type 1) sent now. */
	public EIMMessage(String sender, String recipient, String message) {
		this(1, sender, recipient, message, new Date());
	}

	public EIMMessage(int type, String sender, String recipient, String message, Date timeStamp) {
		this.type = type;
		this.sender = sender;
		this.recipient = recipient;
		this.message = message;
		this.timeStamp = timeStamp;
	}

	/** An admin notice; its reason's uid is the text (see IClientListener.adminMessage). */
	EIMMessage(int type, final String key) {
		this(type, null, null, key, new Date());
		this.reason = new IReason() {
			public String getUid() {
				return key;
			}
		};
	}

	public int getType() {
		return type;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getMessage() {
		return message;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public IReason getReason() {
		return reason;
	}
}
