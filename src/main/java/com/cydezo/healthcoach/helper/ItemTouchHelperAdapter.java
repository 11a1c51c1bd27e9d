package com.cydezo.healthcoach.helper;

/**
 * Adapter side of drag and swipe handling: SimpleItemTouchHelperCallback reports moves and
 * dismissals through it.
 */
public interface ItemTouchHelperAdapter {

	/** An item was dragged from fromPosition to toPosition. */
	void onItemMove(int fromPosition, int toPosition);

	/** The item at position was swiped away. */
	void onItemDismiss(int position);
}
