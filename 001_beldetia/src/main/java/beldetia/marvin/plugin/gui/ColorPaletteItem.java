package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.ColorPaletteUtil;

/**
 * A special single selection item appearing in a parameter panel,
 * listing available color palettes.
 *
 */
public class ColorPaletteItem extends SingleSelectionItem {
	private static final Object[] PALETTES = ColorPaletteUtil.getBuiltInPalettes();

	ColorPaletteItem(String key, String label, String selectedItem) {
		super(key, label);

		Choice[] paletteChoices = new Choice[PALETTES.length];
		for (int i = 0; i < PALETTES.length; i++) {
			String palette = (String) PALETTES[i];
			boolean selected = palette.equalsIgnoreCase(selectedItem);
			paletteChoices[i] = new Choice(palette, palette, selected);
		}
		setChoices(paletteChoices);
	}
}
