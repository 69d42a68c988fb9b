// Stand-in for Simple Facebook's com.sromku.simple.fb.entities.Profile, not the real library.
package com.sromku.simple.fb.entities;

import java.util.ArrayList;
import java.util.List;

public class Profile {

	private final String id;
	private final String name;
	private final String gender;
	private final String email;

	public Profile(String id, String name, String gender, String email) {
		this.id = id;
		this.name = name;
		this.gender = gender;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getGender() {
		return gender;
	}

	public String getEmail() {
		return email;
	}

	/** The profile fields asked for; the stand-in answers with every field it has. */
	public static class Properties {

		private final List<String> properties;

		private Properties(List<String> properties) {
			this.properties = properties;
		}

		public static class Builder {

			private final List<String> properties = new ArrayList<String>();

			public Builder add(String property) {
				properties.add(property);
				return this;
			}

			public Properties build() {
				return new Properties(new ArrayList<String>(properties));
			}
		}
	}
}
