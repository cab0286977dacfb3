package com.talbetec.modle;

import java.io.Serializable;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * Named group of roster contacts with a new-message flag and online statistics. Online means a
 * user's Smack presence type is available.
 */
public class MyRosterGroup implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	private String groupName;
	private List<UserEntity> users;
	private boolean hasNewMsg;

	private String id;

	public MyRosterGroup() {
		super();
	}

	public MyRosterGroup(String name) {
		super();
		this.groupName = name;
	}

	public MyRosterGroup(String groupName, List<UserEntity> users) {
		super();
		this.groupName = groupName;
		this.users = users;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean hasNewMsg() {
		return hasNewMsg;
	}

	public void setNewMsg(boolean hasNewMsg) {
		this.hasNewMsg = hasNewMsg;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * A null user list counts as an empty group.
	 */
	public int getGroupCount() {
		return users != null ? users.size() : 0;
	}

	public int getOnLineCount() {
		int online= 0;
		if (users != null && users.size()> 0) {
			for (UserEntity user : users) {
				// Null users and users with no status are counted as offline.
				if (null != user&&user.getStatus()!=null && user.getStatus() == Presence.Type.available) {
					online++;
				}
			}
			return online;
		} else {
			return 0;
		}
	}

	/**
	 * Returns an online/total string, not a percentage: three available users out of five gives
	 * "3/5".
	 */
	public String getOnlineTotalPercent() {
		return getOnLineCount() + "/" + getGroupCount();
	}


	public List<UserEntity> getUsers() {
		return users;
	}

	public void setUsers(List<UserEntity> users) {
		this.users = users;
	}
}
