/*
 * Tracks the pointer over the list for the delayed tooltip. Each move records the position,
 * restarts the tooltip timer and hides any tooltip already showing, so one appears only after the
 * pointer rests.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ListMouseMotionHandler extends MouseMotionAdapter {
	private final ConfigBuilder configBuilder;

	ListMouseMotionHandler(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void mouseMoved(final MouseEvent evt) {
		super.mouseMoved(evt);
		configBuilder.mousePosition = evt.getPoint();
		configBuilder.toolTipTimer.restart();
		if (configBuilder.toolTip != null) {
			configBuilder.toolTip.hide();
			configBuilder.toolTip = null;
		}
	}
}
