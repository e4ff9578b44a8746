/*
 * Offers the precisions 0 to 6 and "inf" as a single selection. A null value selects index 2, a
 * numeric value selects that index, and non-numeric text such as "inf" selects the last entry.
 */
package beldetia.marvin.plugin.gui;

public class PrecisionItem extends SingleSelectionItem {

    Choice[] CHOICES = {
        new Choice("0", "0", false),
        new Choice("1", "1", false),
        new Choice("2", "2", false),
        new Choice("3", "3", false),
        new Choice("4", "4", false),
        new Choice("5", "5", false),
        new Choice("6", "6", false),
        new Choice("inf", "inf", false)
    };

    PrecisionItem(String key, String label, String value) {
        super(key, label);
        int sel = 2;
        if (value != null) {
            try {
                sel = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {
                sel = CHOICES.length-1; 
            }
        }
        CHOICES[sel].selected = true;
        setChoices(CHOICES);
    }
}
