package com.talbetec.base;

import com.talbetec.modle.UserEntity;

/**
 * good friend character can change.
 *
 */
public interface IFriendList {
	/**
	 * get subscrip user account
	 */
	void subscripUserReceive(String account);
	
	/**
	 * add a new friend
	 * @param userEntity
	 */
	void addUserReceive(UserEntity userEntity);
	
	/**
	 * delete a friend
	 * @param userEntity
	 */
	void deleteUserReceive(UserEntity userEntity);
	
	/**
	 * update a friend
	 * @param userEntity
	 */
	void updateUserReceive(UserEntity userEntity);
	
	/**
	 * change presence state
	 * @param userEntity
	 */
	void changePresenceReceive(UserEntity userEntity);
}
