package com.dalnenor.bleapi.interfaces;

/**
 * Receives human-readable progress lines (services found, raw values, states) from the library.
 */
public interface UpdateContentListener {

	void onUpdateContent(String content);
}
