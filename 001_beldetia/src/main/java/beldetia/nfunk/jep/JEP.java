package beldetia.nfunk.jep;

/**
 * The expression parser of the program: the served JEP parser under the program's own name.
 */
public class JEP extends org.nfunk.jep.JEP {
}
