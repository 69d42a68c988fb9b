/*
 * Immutable row data for one of the user's own needs, filled once through the constructor and read
 * through getters.
 */
package org.obrebex.obrebex.adapters;

/**
 * Row data for one of the user's own needs. needType is 1 for a need and 2 for an offer, payment 2
 * means paid. dateDestroy is "" when the need has no end date.
 */
public class NeedItem {

	private String id;
	private String name;
	private String description;
	private String photo;
	private int needType;
	private int payment;
	private String dateCreate;
	private String dateDestroy;

	/**
	 * Values are stored as given, with no checks; there are no setters, so an item never changes
	 * after it is built.
	 */
	public NeedItem(String id, String name, String description, String photo, int needType, int payment,
			String dateCreate, String dateDestroy) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.photo = photo;
		this.needType = needType;
		this.payment = payment;
		this.dateCreate = dateCreate;
		this.dateDestroy = dateDestroy;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoto() {
		return photo;
	}

	public int getNeedType() {
		return needType;
	}

	public int getPayment() {
		return payment;
	}

	public String getDateCreate() {
		return dateCreate;
	}

	public String getDateDestroy() {
		return dateDestroy;
	}
}
