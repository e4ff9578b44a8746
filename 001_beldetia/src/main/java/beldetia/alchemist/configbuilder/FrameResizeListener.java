/*
 * Keeps the builder frame at least 640 by 480 pixels. After each resize it raises either dimension
 * that fell below its limit; for example, 500 by 700 becomes 640 by 700.
 */
package beldetia.alchemist.configbuilder;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameResizeListener extends ComponentAdapter {
	private final ConfigBuilder configBuilder;

	FrameResizeListener(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	@Override
	public void componentResized(final ComponentEvent e) {
		int width = configBuilder.configBuilderFrame.getWidth();
		int height = configBuilder.configBuilderFrame.getHeight();

		if (width < 640) {
			width = 640;
		}
		if (height < 480) {
			height = 480;
		}
		configBuilder.configBuilderFrame.setSize(width, height);
	}
}
