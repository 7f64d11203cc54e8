/*
 * Evaluates a typed expression with arity's Symbols parser and formats the double through arity's
 * Util with 12 and SCALE (5). A SyntaxException is caught and turned into an error string, so
 * callers always get text back.
 */
package com.lorretix.cse.arkenstone.safe_beta.calculator;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

public class ExpressionEvaluator {
    private final Symbols parser;
    private static final int SCALE = Math.max(5, 0);

    public ExpressionEvaluator() {
        this.parser = new Symbols();
    }

    public String evaluate(String expression) {
        try {
            return "" + Util.doubleToString(parser.eval(expression), 12, SCALE);
        } catch (SyntaxException e) {
            e.printStackTrace();
            return "Error: Invalid Expression";
        }
    }
}
