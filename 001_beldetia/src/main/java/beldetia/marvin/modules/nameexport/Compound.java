package beldetia.marvin.modules.nameexport;

/**
 * The name of the whole compound from the names of its fragments: cations first, then the
 * others, as separate words.
 */
class Compound {
    final Part[] parts;

    Compound(Part[] parts) {
        this.parts = parts;
    }

    String getName() {
        StringBuffer cations = new StringBuffer();
        StringBuffer others = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            StringBuffer to = parts[i].hasCharge() && parts[i].getCharge() > 0 ? cations : others;
            if (to.length() > 0) to.append(' ');
            to.append(parts[i].getName());
        }
        if (cations.length() > 0 && others.length() > 0) cations.append(' ');
        return cations.append(others).toString();
    }
}
