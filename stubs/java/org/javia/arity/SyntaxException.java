// Stand-in for Arity (org.javia:arity, not served by any registry): thrown when an expression cannot
// be parsed or evaluated.
package org.javia.arity;

public class SyntaxException extends Exception {
    public SyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
