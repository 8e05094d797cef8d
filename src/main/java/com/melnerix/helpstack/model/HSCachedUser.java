/*
 * Serializable wrapper holding the single user found under the JSON key "data".
 */
package com.melnerix.helpstack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HSCachedUser implements Serializable {
	
	@SerializedName("data")
	private HSUser user;

	public HSUser getUser() {
		return user;
	}

	public void setUser(HSUser user) {
		this.user = user;
	}
}
