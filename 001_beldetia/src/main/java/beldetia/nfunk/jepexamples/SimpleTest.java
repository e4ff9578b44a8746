package beldetia.nfunk.jepexamples;

import beldetia.nfunk.jep.JEP;

/***************************************************************
* A simple example of parsing and evaluating an expression
*
***************************************************************/

public class SimpleTest {

	public static void main(String[] args)
		throws Exception {
	        JEP myParser = new JEP();

        	myParser.parseExpression("1+2");

	        // getValue evaluates the expression parsed above; for "1+2" that is 3.
	        System.out.println("1+2 = "+myParser.getValue());

    }


}
