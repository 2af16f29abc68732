// Stand-in for the Kingdee Cosmic platform: runs a formula; "var.field" reads a field of a variable's DynamicObject, Rhino evaluates the rest.
package kd.bos.formula.platform.engine;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import kd.bos.dataentity.entity.DynamicObject;

public class FormulaEngine {
    public static Object runFormula(String formula, Map<String, Object> variables) throws RunFormulaException {
        Matcher m = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\.([A-Za-z_][A-Za-z0-9_.]*)").matcher(formula);
        StringBuffer js = new StringBuffer();
        while (m.find()) {
            Object var = variables.get(m.group(1));
            Object v = var instanceof DynamicObject ? ((DynamicObject) var).get(m.group(2)) : null;
            String literal = v == null ? "null" : v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "\\'") + "'";
            m.appendReplacement(js, Matcher.quoteReplacement(var instanceof DynamicObject ? literal : m.group()));
        }
        m.appendTail(js);
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            return Context.jsToJava(cx.evaluateString(scope, js.toString(), "formula", 1, null), Object.class);
        } catch (RuntimeException e) {
            throw new RunFormulaException(formula, e);
        } finally {
            Context.exit();
        }
    }
}
