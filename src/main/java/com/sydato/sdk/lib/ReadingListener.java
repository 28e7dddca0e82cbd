package com.sydato.sdk.lib;

public interface ReadingListener<T> {
	void OnNewReading(T data);
}
