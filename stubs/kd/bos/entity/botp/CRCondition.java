// Stand-in for the Kingdee Cosmic platform: a condition built in the condition form: its expression and its description.
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
