// Stand-in for the BitGym SDK (com.sydato.sdk.lib): its reading listener.
package com.sydato.sdk.lib;

public interface ReadingListener<T> {
	void OnNewReading(T data);
}
