package beldetia.nfunk.jep.util;

import java.util.Stack;

/**
 * The evaluation stack that the parser hands to a function's run method.
 */
public class OptStack extends Stack {
}
