// Stand-in for Nokia's UI API class, which no registry serves: a canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws on addCommand, but this one does not.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
