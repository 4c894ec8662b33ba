/*
 * Static shorthand for Activity.findViewById, returning a plain View for callers to cast.
 */
package com.sydera.unzip.utils;

import android.app.Activity;
import android.view.View;

public class ViewUtils {
	public static View find(Activity activity, int id) {
		return activity.findViewById(id);
	}
}
