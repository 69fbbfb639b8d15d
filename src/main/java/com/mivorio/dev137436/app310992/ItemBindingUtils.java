package com.mivorio.dev137436.app310992;

import android.database.Cursor;
import android.view.View;

/**
 * Fills a list row from the cursor row it stands for.
 */
public abstract class ItemBindingUtils {
	/**
	 * @param imageRatio Width to height of the row's image.
	 */
	public abstract void bind(View row, Cursor c, boolean mediaSupported, float imageRatio);
}
