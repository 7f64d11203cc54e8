/*
 * Extends the Javaluator double evaluator with a one-argument "sqrt" function, which the static
 * block adds to the library's default parameters before any instance passes them to the
 * superclass.
 */
package com.lorretix.cse.arkenstone.safe_beta.calculator;

import com.fathzer.soft.javaluator.DoubleEvaluator;
import com.fathzer.soft.javaluator.Function;
import com.fathzer.soft.javaluator.Parameters;

public class CalculatorFunctions extends DoubleEvaluator {

    private static final Function sqrtFunction = new Function("sqrt", 1);

    private static final Parameters functionTable = DoubleEvaluator.getDefaultParameters();

    static {
        functionTable.add(sqrtFunction);
    }

    public CalculatorFunctions() {
        super(functionTable);
    }
}
