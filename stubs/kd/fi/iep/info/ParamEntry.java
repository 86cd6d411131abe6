/* Stand-in for the intelligent-accounting module's API (kd.fi.iep): one parameter of an operation's parameter template. */
package kd.fi.iep.info;

public class ParamEntry {
    private String id;
    private String number;
    private String name;
    private boolean require;
    private String paramval;
    private String paramdesc;
    private String paramtype;
    private String comboVal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }

    public String getParamdesc() {
        return paramdesc;
    }

    public void setParamdesc(String paramdesc) {
        this.paramdesc = paramdesc;
    }

    public String getParamtype() {
        return paramtype;
    }

    public void setParamtype(String paramtype) {
        this.paramtype = paramtype;
    }

    public String getComboVal() {
        return comboVal;
    }

    public void setComboVal(String comboVal) {
        this.comboVal = comboVal;
    }
}
