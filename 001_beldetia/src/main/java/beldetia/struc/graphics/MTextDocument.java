package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Styled text: a sequence of sections, each a string with its attributes (null: the defaults).
 * Neighbouring sections have different attributes.
 */
public class MTextDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A run of text with one set of attributes.
     */
    public static class Section implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String text;
        private final MTextAttributes attributes;

        Section(String text, MTextAttributes attributes) {
            this.text = text;
            this.attributes = attributes;
        }

        public String getText() {
            return text;
        }

        public MTextAttributes getAttributes() {
            return attributes;
        }
    }

    private List<Section> sections = new ArrayList<Section>();
    private MFont defaultFont = new MFont("SansSerif", Font.PLAIN, 10);
    private List<MFont> fonts = new ArrayList<MFont>();

    public Section getSection(int i) {
        return sections.get(i);
    }

    public int getSectionCount() {
        return sections.size();
    }

    /** The font of text whose attributes set no font. */
    public MFont getDefaultFont() {
        return defaultFont;
    }

    void setDefaultFont(MFont f) {
        defaultFont = f;
    }

    /**
     * The font used for text with the given attributes (null: default attributes).
     */
    public MFont getAttrFont(MTextAttributes attr) {
        MFont f = attr != null ? attr.getBaseFont() : null;
        return f != null ? f : defaultFont;
    }

    /**
     * The font of the given values, shared with earlier requests for the same values.
     */
    public MFont reuseFont(String family, int style, double size) {
        MFont f = new MFont(family, style, size);
        int i = fonts.indexOf(f);
        if (i >= 0) {
            return fonts.get(i);
        }
        fonts.add(f);
        return f;
    }

    /** The whole text. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sections.size(); i++) {
            sb.append(sections.get(i).text);
        }
        return sb.toString();
    }

    public int length() {
        int n = 0;
        for (int i = 0; i < sections.size(); i++) {
            n += sections.get(i).text.length();
        }
        return n;
    }

    /**
     * The index of the section holding the character before position pos (the first section
     * at position 0), or -1 for empty text.
     */
    int sectionIndexAt(int pos) {
        if (sections.isEmpty()) {
            return -1;
        }
        int n = 0;
        for (int i = 0; i < sections.size(); i++) {
            n += sections.get(i).text.length();
            if (pos <= n) {
                return i;
            }
        }
        return sections.size() - 1;
    }

    /** The attributes of every character. */
    MTextAttributes[] charAttributes() {
        MTextAttributes[] a = new MTextAttributes[length()];
        int k = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section s = sections.get(i);
            for (int j = 0; j < s.text.length(); j++) {
                a[k++] = s.attributes;
            }
        }
        return a;
    }

    /**
     * Replaces the content, joining neighbouring characters of equal attributes into sections.
     */
    void setContent(String text, MTextAttributes[] attrs) {
        sections = new ArrayList<Section>();
        int start = 0;
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || !same(attrs[i], attrs[start])) {
                sections.add(new Section(text.substring(start, i), attrs[start]));
                start = i;
            }
        }
    }

    private static boolean same(MTextAttributes a, MTextAttributes b) {
        return a == null ? b == null : a.equals(b);
    }

    MTextDocument copy() {
        MTextDocument d = new MTextDocument();
        d.sections = new ArrayList<Section>(sections);
        d.defaultFont = defaultFont;
        d.fonts = new ArrayList<MFont>(fonts);
        return d;
    }
}
