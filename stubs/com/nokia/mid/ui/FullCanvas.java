// Stand-in for com.nokia.mid.ui.FullCanvas from Nokia's UI API, which no package registry serves:
// a plain MIDP Canvas that sets itself full screen. Only MenuCanvas (the 128-pixel version) uses it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
