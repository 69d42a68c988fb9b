// Stand-in for Google+'s Person: the profile fields the app reads from the signed-in account.
package com.google.android.gms.plus.model.people;

public interface Person {

	String getId();

	Name getName();

	String getBirthday();

	int getGender();

	public interface Name {
		String getGivenName();
	}

	public static final class Gender {
		public static final int MALE = 0;
		public static final int FEMALE = 1;
		public static final int OTHER = 2;

		private Gender() {
		}
	}
}
