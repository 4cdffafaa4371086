/*
 * Carries a user UID and an avatar hash as a mutable pair; both start null until the constructor
 * or the setters fill them.
 */
package qnext.client.internal;

public class ServerEventAvatarChange {
	private Integer uid = null;
	private String avatarHash = null;
	
	public ServerEventAvatarChange(Integer uid, String avatarHash) {
		this.uid = uid;
		this.avatarHash = avatarHash;
	}

	public Integer getUid() {
		return uid;
	}

	public void setUid(Integer uid) {
		this.uid = uid;
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
	}

	/**
	 * A null field prints as the text null; for example, uid 7 and hash ab give
	 * ServerEventAvatarChange{uid=7, avatarHash='ab'}.
	 */
	public String toString() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ServerEventAvatarChange{");
    	sb.append("uid=");
    	sb.append (uid);
    	sb.append(", avatarHash='");
    	sb.append (avatarHash);
    	sb.append('\'');
    	sb.append('}');
    	return sb.toString();
    }
	
}
