// Stand-in for Simple Facebook's com.sromku.simple.fb.listeners.OnLoginListener, not the real library.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener {

	void onThinking();

	void onNotAcceptingPermissions(Permission.Type type);

	void onLogin();

	void onException(Throwable throwable);

	void onFail(String reason);
}
