package org.obrebex.obrebex.adapters;

import android.text.Spannable;

/**
 * Row data for a thanks entry. needId is not set by the constructor and stays 0 until setNeedId is
 * called.
 */
public class ThanksItem {

	private String id;
	private String name;
	private int needId;
	private Spannable description;
	private String photo;
	private boolean isChecked;
	
	public ThanksItem(String id, String name,Spannable description, String photo, boolean isChecked) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.photo = photo;
		this.isChecked = isChecked;
	}
	
	/**
	 * Only isChecked and needId can change after construction.
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked; 
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}


	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	

	/**
	 * @return the description
	 */
	public Spannable getDescription() {
		return description;
	}
	

	/**
	 * @return the photo
	 */
	public String getPhoto() {
		return photo;
	}
	

	/**
	 * @return the isChecked
	 */
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * @return the needId
	 */
	public int getNeedId() {
		return needId;
	}

	/**
	 * @param needId the needId to set
	 */
	public void setNeedId(int needId) {
		this.needId = needId;
	}
	
}
