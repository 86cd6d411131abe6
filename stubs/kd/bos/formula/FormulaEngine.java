/* Stand-in for the host platform's API: the expression engine: the variables an expression reads (names that are not functions, keywords or text). */
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s+|'[^']*'|\"[^\"]*\"|\\d+(\\.\\d+)?|([A-Za-z_$\\u4e00-\\u9fa5][\\w.$\\u4e00-\\u9fa5]*)(\\s*\\()?|<>|<=|>=|[-+*/=<>(),!&|%]");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "true", "false", "null");

    /** The variables in order of first use; a FormulaException when the expression does not parse. */
    public static String[] extractVariables(String expression) {
        Set<String> vars = new LinkedHashSet<>();
        Matcher m = TOKEN.matcher(expression);
        int depth = 0;
        int at = 0;
        while (at < expression.length()) {
            if (!m.find(at) || m.start() != at) {
                throw new FormulaException("unexpected '" + expression.charAt(at) + "' at " + at);
            }
            String token = m.group();
            if (m.group(2) != null && m.group(3) == null && !KEYWORDS.contains(token.toLowerCase())) {
                vars.add(token);
            }
            depth += token.endsWith("(") ? 1 : ")".equals(token) ? -1 : 0;
            if (depth < 0) {
                throw new FormulaException("unbalanced ')' at " + at);
            }
            at = m.end();
        }
        if (depth != 0) {
            throw new FormulaException("missing ')'");
        }
        return vars.toArray(new String[0]);
    }
}
