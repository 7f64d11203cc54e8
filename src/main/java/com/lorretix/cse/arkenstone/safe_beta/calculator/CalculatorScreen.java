/*
 * Runs the calculator panel that is swapped in over the quiz layout of the current quiz activity.
 * A single eagerly built instance keeps the typed expression as a string, mirrors it in the
 * expression display, and evaluates it through ExpressionEvaluator when equals is pressed.
 * showCalculator and showQuiz flip which layout is visible and track that in calculatorVisible.
 * showCalculator re-reads the two displays from the current activity and clears the expression.
 * The constructor already reads views from QuizState's quiz activity, so that activity must exist
 * before the class is first touched.
 */
package com.lorretix.cse.arkenstone.safe_beta.calculator;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorretix.cse.arkenstone.safe_beta.quiz.QuizState;
import com.lorretix.cse.arkenstone.safe_v2.R;

// View controller for the calculator
public class CalculatorScreen {

    /**
     * Built when the class loads, so the constructor's findViewById calls run at that moment
     * against whatever quiz activity QuizState holds.
     */
    public static final CalculatorScreen INSTANCE
            = new CalculatorScreen();

    /**
     * Reported by isCalculatorVisible and changed only by showCalculator (true) and showQuiz
     * (false); nothing here reads the layouts to decide it.
     */
    boolean calculatorVisible = false;

    ExpressionEvaluator evaluator;
    CalculatorFunctions functions;

    /**
     * Tokens exactly as the buttons append them, for example "2+sin(pi/2", ready to hand to the
     * evaluator.
     */
    String expression;

    TextView expressionView;
    TextView resultView;

    private CalculatorScreen() {
        expression = "";
        expressionView = QuizState.getQuizActivity().findViewById(R.id.tv_calc_expression);
        resultView = QuizState.getQuizActivity().findViewById(R.id.tv_calc_result);
        evaluator = new ExpressionEvaluator();
        functions = new CalculatorFunctions();
    }

    /**
     * Every append also refreshes the expression display, so the display always shows the raw
     * expression rather than a formatted one.
     */
    private void appendToExpression(String t) {
        expression += t;
        expressionView.setText(expression);
    }

    /**
     * Resets both displays to "0" but leaves the expression string as it is; showCalculator is
     * what empties it when the panel reopens.
     */
    public void showQuiz() {
        View quiz_ui_parent =
                QuizState.getQuizActivity().findViewById(R.id.quiz_ui_parent);
        View calculatorLayout =
                QuizState.getQuizActivity().findViewById(R.id.calculator_layout);

        quiz_ui_parent.setVisibility(View.VISIBLE);
        calculatorLayout.setVisibility(View.GONE);

        expressionView.setText("0");
        resultView.setText("0");

        calculatorVisible = false;
    }

    public boolean isCalculatorVisible() {
        return calculatorVisible;
    }

    /**
     * Dispatches on the view id, so each view passed here must be one of the calculator buttons.
     * The final log line casts the view to Button on every path, not only the default path.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.bt_equals:
                // The result view shows the evaluator's text, which on a syntax error is an error
                // message rather than a number.
                String result = evaluator.evaluate(expression);
                resultView.setText(result);
                // The expression is cleared but the expression display is not, so the old input
                // stays visible until the next button replaces it with a fresh expression.
                expression = "";
                break;
            case R.id.bt_sin:
                appendToExpression("sin(");
                break;
            case R.id.bt_cos:
                appendToExpression("cos(");
                break;
            case R.id.bt_tan:
                appendToExpression("tan(");
                break;
            case R.id.bt_sqroot:
                appendToExpression("sqrt(");
                break;
            case R.id.bt_log:
                appendToExpression("log(");
                break;
            case R.id.bt_ln:
                appendToExpression("ln(");
                break;
            // Deletes a whole function token at once so that no fragment like "si" is left behind.
            // For example, "3+sqrt(" becomes "3+", "2*pi" becomes "2*", and "12" becomes "1".
            case R.id.bt_del:
                int len = expression.length();

                if (expression.endsWith("sin(") || expression.endsWith("cos(") || expression.endsWith(
                        "tan(") || expression.endsWith("log(")) {
                    expression = expression.substring(0, len - 4);
                } else if (expression.endsWith("ln(")) {
                    expression = expression.substring(0, len - 3);
                } else if (expression.endsWith("pi")) {
                    expression = expression.substring(0, len - 2);
                } else if (expression.endsWith("sqrt(")) {
                    expression = expression.substring(0, len - 5);
                } else if (len > 0) {
                    expression = expression.substring(0, len - 1);
                }

                if (expression.length() > 0) {
                    expressionView.setText(expression);
                } else {
                    expressionView.setText("0");
                }
                break;
            case R.id.bt_clear_exp:
                expression = "";
                expressionView.setText("0");
                resultView.setText("0");
                break;
            case R.id.bt_pi:
                appendToExpression("pi");
                break;
            case R.id.bt_division:
                appendToExpression("/");
                break;
            default:
                // Digits, operators and parentheses append their own button label, so those labels
                // must be valid evaluator syntax.
                appendToExpression(((Button)view).getText().toString());
                Log.d("CalcBt", expression + ":" + expressionView.getText().toString());
        }
        Log.d("CalcBt" , ((Button)view).getText().toString());
    }

    public void showCalculator() {
        View quiz_ui_parent =
                QuizState.getQuizActivity().findViewById(R.id.quiz_ui_parent);
        View calculatorLayout =
                QuizState.getQuizActivity().findViewById(R.id.calculator_layout);

        quiz_ui_parent.setVisibility(View.GONE);
        calculatorLayout.setVisibility(View.VISIBLE);
        // The displays of the current quiz screen (the instance outlives a quiz).
        expressionView = QuizState.getQuizActivity().findViewById(R.id.tv_calc_expression);
        resultView = QuizState.getQuizActivity().findViewById(R.id.tv_calc_result);

        // A new session starts from an empty expression while the result display keeps whatever
        // text it held.
        expression = "";

        calculatorVisible = true;
    }

}
