package com.cydezo.healthcoach.helper;

/**
 * View holder side of drag handling: told when its item is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

	void onItemSelected();

	void onItemClear();
}
