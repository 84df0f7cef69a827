// Stand-in for the outside editor toolkit (com.veryant.commons.editor): icons of the program-tree nodes, drawn in code.
package com.veryant.commons.editor.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 16x16 icons for {@link IsFragment} nodes: a coloured shape per kind of node. The images live in
 * an image registry that is disposed with the display; callers must not dispose them.
 */
final class FragmentImages {

	static final String PROGRAM = "program", CLASS = "class", PART = "part", METHOD = "method",
			PARAGRAPH = "paragraph", PROCEDURE = "procedure", DATA = "data", SECTION = "section", FD = "fd",
			ENTRY_LIST = "entryList", ENTRY = "entry", ITEM = "item", GROUP = "group", CONDITION = "condition",
			CONSTANT = "constant", OBJECT_REF = "objectRef", CLASS_REF = "classRef", OTHER = "other";

	private enum Shape {
		SQUARE, CIRCLE, SMALL_CIRCLE, DIAMOND, TRIANGLE
	}

	private static ImageRegistry registry;

	private FragmentImages() {
	}

	/** The icon for {@code key}, created on first use; null when no display is available. */
	static synchronized Image get(String key) {
		if (registry == null) {
			Display display = Display.getCurrent();
			if (display == null) {
				display = Display.getDefault();
			}
			if (display == null || display.isDisposed()) {
				return null;
			}
			registry = new ImageRegistry(display);
			final ImageRegistry r = registry;
			display.disposeExec(() -> {
				synchronized (FragmentImages.class) {
					if (registry == r) {
						registry = null;
					}
				}
			});
		}
		Image image = registry.get(key);
		if (image == null) {
			registry.put(key, ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? draw(key) : null));
			image = registry.get(key);
		}
		return image;
	}

	private static ImageData draw(String key) {
		switch (key) {
		case PROGRAM:
			return draw(Shape.SQUARE, new RGB(40, 90, 200));
		case CLASS:
			return draw(Shape.CIRCLE, new RGB(30, 150, 60));
		case PART:
			return draw(Shape.SQUARE, new RGB(230, 160, 30));
		case METHOD:
			return draw(Shape.DIAMOND, new RGB(30, 150, 60));
		case PARAGRAPH:
			return draw(Shape.DIAMOND, new RGB(40, 170, 200));
		case PROCEDURE:
			return draw(Shape.SQUARE, new RGB(140, 70, 180));
		case DATA:
			return draw(Shape.SQUARE, new RGB(150, 100, 50));
		case SECTION:
			return draw(Shape.SQUARE, new RGB(210, 180, 120));
		case FD:
			return draw(Shape.SQUARE, new RGB(30, 150, 150));
		case ENTRY_LIST:
			return draw(Shape.SQUARE, new RGB(200, 50, 50));
		case ENTRY:
			return draw(Shape.TRIANGLE, new RGB(200, 50, 50));
		case GROUP:
			return draw(Shape.CIRCLE, new RGB(40, 90, 200));
		case ITEM:
			return draw(Shape.SMALL_CIRCLE, new RGB(90, 160, 230));
		case CONDITION:
			return draw(Shape.SMALL_CIRCLE, new RGB(230, 200, 30));
		case CONSTANT:
			return draw(Shape.SMALL_CIRCLE, new RGB(140, 140, 140));
		case OBJECT_REF:
			return draw(Shape.CIRCLE, new RGB(230, 130, 30));
		case CLASS_REF:
			return draw(Shape.TRIANGLE, new RGB(30, 150, 60));
		default:
			return draw(Shape.SMALL_CIRCLE, new RGB(120, 120, 120));
		}
	}

	/** Pixel 0 is transparent, 1 the fill colour, 2 a darker outline. */
	private static ImageData draw(Shape shape, RGB fill) {
		RGB edge = new RGB(fill.red * 3 / 5, fill.green * 3 / 5, fill.blue * 3 / 5);
		ImageData data = new ImageData(16, 16, 4, new PaletteData(new RGB[] { new RGB(255, 255, 255), fill, edge }));
		data.transparentPixel = 0;
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				data.setPixel(x, y, pixel(shape, x, y));
			}
		}
		return data;
	}

	private static int pixel(Shape shape, int x, int y) {
		double cx = x - 7.5, cy = y - 7.5;
		switch (shape) {
		case SQUARE:
			if (x < 2 || x > 13 || y < 2 || y > 13) {
				return 0;
			}
			return (x == 2 || x == 13 || y == 2 || y == 13) ? 2 : 1;
		case CIRCLE:
		case SMALL_CIRCLE: {
			double r = shape == Shape.CIRCLE ? 6.5 : 5.0;
			double d = Math.sqrt(cx * cx + cy * cy);
			return d > r ? 0 : d > r - 1.2 ? 2 : 1;
		}
		case DIAMOND: {
			double d = Math.abs(cx) + Math.abs(cy);
			return d > 7.0 ? 0 : d > 5.6 ? 2 : 1;
		}
		case TRIANGLE: {
			// point up: apex at (7.5, 2), base on y = 13
			if (y < 2 || y > 13) {
				return 0;
			}
			double half = (y - 2) * 6.0 / 11.0 + 0.5;
			if (Math.abs(cx) > half) {
				return 0;
			}
			return (y == 13 || Math.abs(cx) > half - 1.2) ? 2 : 1;
		}
		default:
			return 0;
		}
	}
}
