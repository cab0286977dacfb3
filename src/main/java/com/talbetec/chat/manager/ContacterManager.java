/*
 * Turns the XMPP roster into UserEntity objects, both as a shared cache keyed by jid and as
 * grouped lists for display, and adds users to roster groups. init fills the cache from a live
 * connection and destroy empties it. The other methods read the roster they are given and leave
 * the cache alone.
 */
package com.talbetec.chat.manager;

import android.util.Log;

import com.talbetec.modle.MyRosterGroup;
import com.talbetec.modle.UserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 联系人管理：花名册与UserEntity之间的转换
 */
public class ContacterManager {

	private static final String TAG = "ContacterManager";

	/**
	 * 未分组联系人所在的默认分组
	 */
	private static final String DEFAULT_GROUP = "我的好友";

	/**
	 * 所有联系人，key为不带资源的jid
	 */
	public static Map<String, UserEntity> contacters = Collections
			.synchronizedMap(new HashMap<String, UserEntity>());

	/**
	 * Clears and refills inside one block synchronized on the map, so code that also locks the map
	 * never sees it half filled. Each user's presence is read once, at this call.
	 */
	public static void init(XMPPConnection connection) {
		Roster roster = connection.getRoster();
		synchronized (contacters) {
			contacters.clear();
			for (RosterEntry entry : roster.getEntries()) {
				contacters.put(entry.getUser(), transEntryToUser(entry, roster));
			}
		}
	}

	public static void destroy() {
		contacters.clear();
	}

	/**
	 * 花名册条目转换为用户
	 */
	public static UserEntity transEntryToUser(RosterEntry entry, Roster roster) {
		UserEntity user = new UserEntity();
		user.setJid(entry.getUser());
		// parseName keeps the part before '@', so user1@host gets the user name user1.
		user.setUserName(StringUtils.parseName(entry.getUser()));
		user.setName(entry.getName());
		Presence presence = roster.getPresence(entry.getUser());
		user.setStatus(presence.getType());
		user.setAvailable(presence.isAvailable());
		// 状态文字作为签名
		user.setSignature(presence.getStatus());
		return user;
	}

	/**
	 * 所有分组及其联系人，未分组的联系人放在默认分组
	 */
	public static List<MyRosterGroup> getGroupsDefault(Roster roster) {
		List<MyRosterGroup> groups = new ArrayList<MyRosterGroup>();
		MyRosterGroup defaultGroup = null;
		for (RosterGroup group : roster.getGroups()) {
			List<UserEntity> users = new ArrayList<UserEntity>();
			for (RosterEntry entry : group.getEntries()) {
				users.add(transEntryToUser(entry, roster));
			}
			MyRosterGroup myGroup = new MyRosterGroup(group.getName(), users);
			// A real group that has the default name is kept, so unfiled entries join it instead
			// of a second group of the same name.
			if (DEFAULT_GROUP.equals(group.getName())) {
				defaultGroup = myGroup;
			}
			groups.add(myGroup);
		}
		if (roster.getUnfiledEntryCount() > 0) {
			// A default group is created only when none exists, and it goes to index 0. Groups A
			// and B plus two unfiled entries give [我的好友(2), A, B].
			if (defaultGroup == null) {
				defaultGroup = new MyRosterGroup(DEFAULT_GROUP, new ArrayList<UserEntity>());
				groups.add(0, defaultGroup);
			}
			for (RosterEntry entry : roster.getUnfiledEntries()) {
				defaultGroup.getUsers().add(transEntryToUser(entry, roster));
			}
		}
		return groups;
	}

	public static List<RosterGroup> getGroups(Roster roster) {
		return new ArrayList<RosterGroup>(roster.getGroups());
	}

	/**
	 * 把用户加入分组，不在花名册中的用户先加为联系人
	 */
	public static void addUserToGroup(UserEntity user, String groupName,
			XMPPConnection connection) {
		Roster roster = connection.getRoster();
		RosterEntry entry = roster.getEntry(user.getJid());
		try {
			// For an unknown user, the roster entry is created in the named group, or with a null
			// group array when no name is given. For a known user with no group name, nothing
			// changes.
			if (entry == null) {
				String[] groups = null;
				if (groupName != null && groupName.length() > 0) {
					groups = new String[] { groupName };
				}
				roster.createEntry(user.getJid(), user.getName(), groups);
			} else if (groupName != null && groupName.length() > 0) {
				RosterGroup group = roster.getGroup(groupName);
				if (group == null) {
					group = roster.createGroup(groupName);
				}
				group.addEntry(entry);
			}
		} catch (XMPPException e) {
			Log.v(TAG, "addUserToGroup XMPPException =" + e.getMessage());
		}
	}
}
