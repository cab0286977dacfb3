/*
 * Mutable favourite-topic row with a setter for every field, so it can be filled from a parsed
 * reply or built field by field from a local table row. All fields are Strings, answerCount and
 * isFavor included, so they are compared and stored as text, and the favourite's date and time are
 * kept apart.
 */
package com.talbetec.modle;

/**
 * One favourite topic of the user (act 212), also kept in the FavoriteTopic table.
 */
public class TopicFavorite {

	private String id;
	private String title;
	private String answerCount;
	private String isFavor;
	private String favorDate;
	private String favorTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAnswerCount() {
		return answerCount;
	}

	public void setAnswerCount(String answerCount) {
		this.answerCount = answerCount;
	}

	public String getIsFavor() {
		return isFavor;
	}

	public void setIsFavor(String isFavor) {
		this.isFavor = isFavor;
	}

	public String getFavorDate() {
		return favorDate;
	}

	public void setFavorDate(String favorDate) {
		this.favorDate = favorDate;
	}

	public String getFavorTime() {
		return favorTime;
	}

	public void setFavorTime(String favorTime) {
		this.favorTime = favorTime;
	}
}
