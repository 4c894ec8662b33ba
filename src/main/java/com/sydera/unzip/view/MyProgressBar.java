/*
 * ProgressBar subclass adding no behaviour; its one constructor serves layout inflation.
 */
package com.sydera.unzip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgressBar extends ProgressBar {
	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
