/*
 * Builds the prefix name for a chalcogen link (oxygen, sulfur, selenium or tellurium) together
 * with the part hanging from it, such as alkoxy, phenoxy, sulfanyl or peroxy. getName takes the
 * substituent Part's prefix name and folds a nested same-element ether into a peroxide. It then
 * picks a shortened, parenthesized or plain form and records the complex flag. complex() reruns
 * getName to read that flag.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

abstract class Ether extends SimplePart{
    /**
     * Must be set through setSubstituent before getName, which dereferences it without a null
     * check.
     */
    private Part substituent; // of oxy (peroxi)
    MolAtom atom; // oxygen or its chalcogen analog
    boolean peroxide;
    MolAtom atom2; // for peroxide only
    int atno;
    /**
     * Written by getName; for example it is false for a phenoxy name and copies the substituent's
     * flag for a shortened name.
     */
    boolean complex;
    String name;

    Ether(Molecule m, int atno){
        super(m);
        this.atno = atno;
    }

    Ether(MolAtom root, MolAtom atom){
        super(root);
        this.atom = atom;
        this.atno = atom.getAtno();
    }

    Ether(MolAtom root, MolAtom atom, MolAtom atom2){
        this(root,atom);
        this.atom2 = atom2;
        this.peroxide = atom2 != null;
    }

    String getName(){
        if(!peroxide && substituent instanceof Ether){
            Ether e = (Ether)substituent;
            // A same-element Ether below this one is absorbed: its atom becomes atom2 and its
            // substituent becomes ours, so R-O-O- is named once as peroxy instead of as nested oxy
            // prefixes.
            if(e.atom.getAtno() == atno){ // convert ether to peroxide
                substituent = e.substituent;
                atom2 = e.atom;
                peroxide = true;
            }
        }
        String innerName = substituent.getPrefixName();
        // Example: the inner name 4-methylphenyl loses its last six characters and becomes
        // 4-methylphenoxy.
        if(atno == 8 && !peroxide && innerName.endsWith("phenyl")){ // special case: phenyl
            name = innerName.substring(0,innerName.length()-6)+"phenoxy";
            complex = false;
        }else{
            String prefix = etherName();
            int shortenedName = 0;
            // Identity test that holds only when etherName returned the literal oxy unchanged, so
            // lambda, peroxy and radical forms are never shortened.
            if(prefix=="oxy"){ 
                shortenedName = shortName(innerName);
            }
            // Example: ethyl with 2 characters dropped gives ethoxy; butane with 3 dropped gives
            // butoxy.
            if(shortenedName>0){ // creating short ether name
                name = innerName.substring(0,innerName.length()-shortenedName)+prefix;
                complex = substituent.complex();
            }else if(substituent.complex()){
                name = Util.parenthesize(innerName)+prefix;
                complex = true;
            }else{
                name = innerName+prefix;
                complex = true;
            }
        }
        if(modifiers.isEmpty())return name;
        StringBuffer res = new StringBuffer();
        modifiers.printSubstituents(null,res);
        Util.appendRemovingVowel(name,res);
        return res.toString();
    }

    String etherName(){
        String prefix = etherAnalogPrefix();
        int valence = atom==null ? -1: HeteroAnalyser.lambdaValence(atom);
        // With no atom, or a lambda valence of zero or less, the bare prefix is used; otherwise
        // the valence printed by HeteroAnalyser sits between hyphens before it.
        if(valence<=0)return prefix;
        StringBuffer res = new StringBuffer("-");
        HeteroAnalyser.printLambda(valence, res);
        res.append('-').append(prefix);
        return res.toString(); 
    }

    String etherAnalogPrefix() throws Error{
        switch(atno){
            case 8:
                return peroxide ? "peroxy" : isRadical() ? "oxidanyl" : "oxy";
            case 34:
                return peroxide ? "diselanyl" : "selanyl";
            case 52:
                return peroxide ? "ditellanyl" : "tellanyl";
            case 16:
                return peroxide ? "disulfanyl" : "sulfanyl";
        }
        throw new Error("incorrect ether");
    }

    static int shortName(String innerName){
        if(innerName.endsWith("ethyl") || innerName.endsWith("propyl") || innerName.endsWith("butyl")){
            return 2;
        }else if(innerName.endsWith("ethane") || innerName.endsWith("propane") || innerName.endsWith("butane")){
            return 3;
        }
        return 0;
    }

    boolean complex(){
        getName();
        return complex;
    }

    boolean isRadical(){
        if(atom==null)return false;
        return Chem.isRealRadical(atom);
    }

    int[][][] recognize(){
        return null;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix){
        return getName();
    }
    
    Part getRealParent(MolAtom atom){
        if(this.atom!=null && atom == SubmoleculeBuilder.originalAtom(this.atom))return this;
        if(atom2!=null && atom == SubmoleculeBuilder.originalAtom(atom2))return this;
        Part res = substituent.getRealParent(atom);
        if(res != null)return res;
        return super.getRealParent(atom);
    }
    Part getSubstituent(){
        return substituent;
    }

    void setSubstituent(Part substituent){
        this.substituent = substituent;
        substituent.parent = this;
    }

    void addSubstituent(Part substituent){
        if(substituent==this.substituent)return;
        super.addSubstituent(substituent);
    }
}
