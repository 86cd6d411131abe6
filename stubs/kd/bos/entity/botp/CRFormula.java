/* Stand-in for the host platform's API: an expression of a conversion rule, with its translated and described forms. */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprTran;
    private String exprDesc;
    private kd.bos.dataentity.entity.LocaleString description = new kd.bos.dataentity.entity.LocaleString();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The description of the expression, per language. */
    public kd.bos.dataentity.entity.LocaleString getDescription() {
        return description;
    }

    public void setDescription(kd.bos.dataentity.entity.LocaleString description) {
        this.description = description;
    }

    public String getExprTran() {
        return exprTran;
    }

    /** The translated (readable) expression; it is also the description. */
    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
        this.exprDesc = exprTran;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
