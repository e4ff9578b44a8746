/*
 * Turns a molecule into a name. The molecule is canonicalized and published in the static fields
 * globalMolecule and topologyAnalyser, then analysed into parts. Compound names those parts, and
 * rewrite swaps systematic fragments for retained ones such as "acetic acid". The static state is
 * shared, so the whole analyse-and-name step runs under one class-wide lock.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

class NamingCentral {
    static final Object lock = new Object();
    static TopologyAnalyser topologyAnalyser;

    String getName(Molecule molecule) throws IUPACNamer.Error {
        // An empty molecule returns "" without taking the lock.
        if (molecule.getAtomCount() == 0) {
            return "";
        }

        final String result;
        synchronized (lock) { // static variables

            try {
                Compound compound = new Compound(analyse(molecule));
                result = rewrite(compound.getName());
            } catch (Throwable cause) {
                throw new IUPACNamer.Error("Name generation failed", cause);
            }
        }

        return result;
    }

    static Part[] analyse(Molecule molecule) {
        molecule = Canonicalizer.canonicalize(molecule, true);
        // The canonical molecule becomes globalMolecule. MonoNuclear.getName compares its own
        // molecule against this field by identity.
        SubmoleculeBuilder.globalMolecule = molecule;
        topologyAnalyser = new TopologyAnalyser(molecule);
        return topologyAnalyser.analyse();
    }
    
    String rewrite(String name) {
        // Only the exact whole name "ethyne" is replaced, so longer names that contain it are left
        // alone.
        if (name.equals("ethyne")) {
            return "acetylene";
        }
        
        // These are substring replacements applied in order, and the methane forms must come
        // first. "ethanoic acid" also occurs inside "methanoic acid", so running the ethane rule
        // first would turn "methanoic acid" into "macetic acid".
        name = StringUtil.replaceAll(name, "methanoic acid", "formic acid");
        name = StringUtil.replaceAll(name, "ethanoic acid", "acetic acid");
        name = StringUtil.replaceAll(name, "methanoate", "formate");
        name = StringUtil.replaceAll(name, "ethanoate", "acetate");
        name = StringUtil.replaceAll(name, "methanamid", "formamid");
        name = StringUtil.replaceAll(name, "ethanamid", "acetamid");
        name = StringUtil.replaceAll(name, "methanenitrile", "formonitrile");
        name = StringUtil.replaceAll(name, "ethanenitrile", "acetonitrile");
        name = StringUtil.replaceAll(name, "methanoyl", "formyl");
        name = StringUtil.replaceAll(name, "ethanoyl", "acetyl");
        name = StringUtil.replaceAll(name, "methanehydrazid", "formohydrazid");
        name = StringUtil.replaceAll(name, "ethanehydrazid", "acetohydrazid");
        name = StringUtil.replaceAll(name, "methanal", "formaldehyde");
        name = StringUtil.replaceAll(name, "ethanal", "acetaldehyde");
        name = StringUtil.replaceAll(name, "phenylcarbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzenecarbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "benzene-1-carbonyl", "benzoyl");
        name = StringUtil.replaceAll(name, "-1,4-oxazine", "-oxazine");
        
        // traditionalGroups is false under Options.IUPAC and true after Options.traditional.
        if (Options.traditionalGroups) {
            name = rewriteTraditional(name);
        }
        
        return name;
    }
    
    String rewriteTraditional(String name) {
        name = StringUtil.replaceAll(name, "benzene-1,2-dicarboxylate", "phthalate");
        return name;
    }
}
