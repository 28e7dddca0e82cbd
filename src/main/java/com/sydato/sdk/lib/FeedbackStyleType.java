/*
 * Lists feedback rendering styles, each carrying an explicit integer code 0 to 3 that getInt
 * returns.
 */
package com.sydato.sdk.lib;

public enum FeedbackStyleType {
	BG_FADE_ON_LOCK (0),
	BG_DEBUG_RENDER (1),
	BG_NO_FADE (2),
	BG_RAW (3);

	private final int value;
	FeedbackStyleType(int value) {
		this.value = value;
	}
	
	public final int getInt() {
		return this.value;
    }
}
