// Stand-in for the Kingdee Cosmic platform: a formula that could not run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends Exception {
    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
