/*
 * Callback that receives the account string of a friend to add.
 */
package com.talbetec.base;

public interface AddFriendListener {
	void addFriend(String account);
}
