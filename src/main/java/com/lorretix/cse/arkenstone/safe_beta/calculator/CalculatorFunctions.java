package com.lorretix.cse.arkenstone.safe_beta.calculator;

import d.e.a.a.d_2;
import d.e.a.a.e_2;
import d.e.a.a.g_2;

public class CalculatorFunctions extends d_2 {

    private static final e_2 sqrtFunction = new e_2("sqrt", 1);

    /**
     * Shared static table; the static block registers sqrt once, before any instance is built.
     */
    private static final g_2 functionTable = d_2.b();

    static {
        functionTable.a(sqrtFunction);
    }

    public CalculatorFunctions() {
        // Every instance shares the same table, including the added sqrt entry.
        super(functionTable);
    }
}
