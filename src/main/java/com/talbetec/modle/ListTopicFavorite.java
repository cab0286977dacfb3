/*
 * Read-only reply holder; favoriteTopicList is null when the reply carries no favourites.
 */
package com.talbetec.modle;

import java.util.List;

/**
 * Reply of act 212: one page of the user's favourite topics.
 */
public class ListTopicFavorite {

	private List<TopicFavorite> favoriteTopicList;

	public List<TopicFavorite> getFavoriteTopicList() {
		return favoriteTopicList;
	}
}
