package com.lorretix.cse.arkenstone.safe_beta.calculator;

import j.a.a.a0;
import j.a.a.w;
import j.a.a.x;

public class ExpressionEvaluator {
    private final w parser;
    /**
     * Evaluates to 5, the number of decimal places passed with the 12 to the result formatting.
     */
    private static final int SCALE = Math.max(5, 0);

    public ExpressionEvaluator() {
        this.parser = new w();
    }

    public String evaluate(String expression) {
        try {
            // A parse failure becomes a readable message instead of propagating to the click
            // handler.
            return "" + a0.b(parser.g(expression), 12, SCALE);
        } catch (x e) {
            e.printStackTrace();
            return "Error: Invalid Expression";
        }
    }
}
