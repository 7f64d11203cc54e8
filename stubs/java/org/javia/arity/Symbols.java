// Stand-in for Arity (org.javia:arity, not served by any registry): evaluates an arithmetic
// expression by handing it to the served javaluator (DoubleEvaluator: + - * / ^ %, pi, e, sin, cos,
// tan, ln, log..., numbers also as 1.5E-3), with sqrt added.
package org.javia.arity;

import com.fathzer.soft.javaluator.DoubleEvaluator;
import com.fathzer.soft.javaluator.Function;
import com.fathzer.soft.javaluator.Parameters;

import java.util.Iterator;

public class Symbols {
    private static final Function SQRT = new Function("sqrt", 1);

    private final DoubleEvaluator evaluator;

    public Symbols() {
        Parameters parameters = DoubleEvaluator.getDefaultParameters();
        parameters.add(SQRT);
        evaluator = new DoubleEvaluator(parameters, true) {
            @Override
            protected Double evaluate(Function function, Iterator<Double> arguments, Object context) {
                if (function == SQRT) {
                    return Math.sqrt(arguments.next());
                }
                return super.evaluate(function, arguments, context);
            }
        };
    }

    public double eval(String expression) throws SyntaxException {
        try {
            return evaluator.evaluate(expression);
        } catch (IllegalArgumentException e) {
            throw new SyntaxException(e.getMessage(), e);
        }
    }
}
