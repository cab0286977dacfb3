/*
 * Holds one food entry for listing, with its name, rating and picture, paired with two restaurants
 * that each carry a name, distance, pay value and id. Objects are filled either through one of
 * three constructors, which differ only in whether the food id and restaurant ids are set, or
 * through the no-argument constructor followed by setters. Fields a constructor does not take stay
 * null, so readers must check ids before use. The class is Serializable so instances can be passed
 * whole between components.
 */
package com.talbetec.modle;

import java.io.Serializable;

public class ExplorerEntity implements Serializable{
	/**
	 * Every value, including rating, distances and pay, is kept as a String, so any numeric
	 * parsing or formatting is up to the caller.
	 */
	private String foodId,foodName,foodRating,restaurantName1,distance1,
	pay1,restaurantName2,distance2,pay2,foodPic_m;//foodPic_m：食物图片
	
	/**
	 * Only the twelve-argument constructor or the setters fill these; the other constructors leave
	 * both null.
	 */
	private String restaurantId1,restaurantId2;//商家id1和2
	 /**
	  * Leaves every field null, for callers that fill the object through setters.
	  */
	 public ExplorerEntity(){
		 super();
	 }

	/**
	 * Sets everything except foodId and the two restaurant ids, which remain null.
	 */
	public ExplorerEntity(String foodName, String foodRating,
			String restaurantName1, String distance1, String pay1, String restaurantName2,
			String distance2, String pay2,String _foodPic_m) {
		super();
		this.foodName = foodName;
		this.foodRating = foodRating;
		this.restaurantName1 = restaurantName1;
		this.distance1 = distance1;
		this.pay1 = pay1;
		this.restaurantName2=restaurantName2;
		this.distance2=distance2;
		this.pay2=pay2;

		this.foodPic_m=_foodPic_m;
	}
	public String getFoodPic_m() {
		return foodPic_m;
	}

	public void setFoodPic_m(String foodPic_m) {
		this.foodPic_m = foodPic_m;
	}

	/**
	 * Same as the nine-argument form plus foodId; restaurantId1 and restaurantId2 are still null.
	 */
	public ExplorerEntity(String _foodId,String foodName, String foodRating,
			String restaurantName1, String distance1, String pay1, String restaurantName2,
			String distance2, String pay2, String _foodPic_m) {
		super();
		this.foodId=_foodId;
		this.foodName = foodName;
		this.foodRating = foodRating;
		this.restaurantName1 = restaurantName1;
		this.distance1 = distance1;
		this.pay1 = pay1;
		this.restaurantName2=restaurantName2;
		this.distance2=distance2;
		this.pay2=pay2;

		this.foodPic_m=_foodPic_m;
	}	 
	/**
	 * The only constructor that fills every field, including both restaurant ids.
	 */
	public ExplorerEntity(String _foodId,String foodName, String foodRating,
			String _restaurantId1,String restaurantName1, String distance1, String pay1, String _restaurantId2,String restaurantName2,
			String distance2, String pay2, String _foodPic_m){
		this.foodId=_foodId;
		this.foodName = foodName;
		this.foodRating = foodRating;
		this.restaurantId1=_restaurantId1;
		this.restaurantName1 = restaurantName1;
		this.distance1 = distance1;
		this.pay1 = pay1;
		this.restaurantId2=_restaurantId2;
		this.restaurantName2=restaurantName2;
		this.distance2=distance2;
		this.pay2=pay2;

		this.foodPic_m=_foodPic_m;
	}

	public String getFoodId() {
		return foodId;
	}

	public void setFoodId(String foodId) {
		this.foodId = foodId;
	}

	public String getFoodName() {
		return foodName;
	}
	public void setFoodName(String foodName) {
		this.foodName = foodName;
	}
	public String getFoodRating() {
		return foodRating;
	}
	public void setFoodRating(String foodRating) {
		this.foodRating = foodRating;
	}
	public String getRestaurantName1() {
		return restaurantName1;
	}
	public void setRestaurantName1(String restaurantName1) {
		this.restaurantName1 = restaurantName1;
	}
	public String getDistance1() {
		return distance1;
	}
	public void setDistance1(String distance1) {
		this.distance1 = distance1;
	}
	public String getPay1() {
		return pay1;
	}
	/**
	 * The parameter is named pay but it is stored in pay1; pay2 has its own setter.
	 */
	public void setPay1(String pay) {
		this.pay1 = pay;
	}
	public String getRestaurantName2() {
		return restaurantName2;
	}
	public void setRestaurantName2(String restaurantName2) {
		this.restaurantName2 = restaurantName2;
	}
	public String getDistance2() {
		return distance2;
	}
	public void setDistance2(String distance2) {
		this.distance2 = distance2;
	}
	public String getPay2() {
		return pay2;
	}
	public void setPay2(String pay2) {
		this.pay2 = pay2;
	}
	public String getRestaurantId1() {
		return restaurantId1;
	}
	public void setRestaurantId1(String restaurantId1) {
		this.restaurantId1 = restaurantId1;
	}
	public String getRestaurantId2() {
		return restaurantId2;
	}
	public void setRestaurantId2(String restaurantId2) {
		this.restaurantId2 = restaurantId2;
	}

	/**
	 * Delegates to Object, so the result is the class name and hash code rather than any field
	 * values.
	 */
	@Override
	public String toString() {
		return super.toString();
	}
	
}
