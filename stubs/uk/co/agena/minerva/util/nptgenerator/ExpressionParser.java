// Stands in for the Bayesian-network engine's expression parser, handing on to the expression library.
package uk.co.agena.minerva.util.nptgenerator;

import com.singularsys.jep.Jep;
import com.singularsys.jep.Variable;
import com.singularsys.jep.parser.Node;

/** Parses and evaluates a node's expressions over the variables added to it. */
public class ExpressionParser {

    private final Jep jep = new Jep();

    /** Adds a variable expressions may name. */
    public Variable addVariable(String name) {
        return jep.addVariable(name);
    }

    /** Adds a variable with its value. */
    public Variable addVariable(String name, Object value) {
        return jep.addVariable(name, value);
    }

    /** Parses an expression. */
    public Node parse(String expression) throws Exception {
        return jep.parse(expression);
    }

    /** Evaluates a parsed expression with the variables' current values. */
    public Object evaluate(Node expression) throws Exception {
        return jep.evaluate(expression);
    }
}
