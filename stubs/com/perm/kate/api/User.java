// Stand-in for the Kate VK API's com.perm.kate.api.User (a VK profile), not the real library.
package com.perm.kate.api;

public class User {

	public String first_name;
	public Integer sex;
}
