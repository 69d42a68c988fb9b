// Stand-in for Simple Facebook's com.sromku.simple.fb.listeners.OnProfileListener, not the real library.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/** Callers override only onComplete; the other callbacks do nothing by default. */
public abstract class OnProfileListener {

	public void onThinking() {
	}

	public void onException(Throwable throwable) {
	}

	public void onFail(String reason) {
	}

	public void onComplete(Profile response) {
	}
}
