// Stand-in for Simple Facebook's com.sromku.simple.fb.Permission (only its nested Type enum), not the real library.
package com.sromku.simple.fb;

public final class Permission {

	public enum Type {
		READ, PUBLISH
	}

	private Permission() {
	}
}
