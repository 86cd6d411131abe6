/*
 * Holds the options of the period-end calculation step as get/set properties, suited to JSON
 * binding by property name. Every field is a wrapper type (Boolean, Integer, Long), so an option
 * missing from the JSON stays null rather than false or zero, and a reader must check for null
 * before unboxing it.
 */
package kd.macc.cad.business.settle.model;

/**
 * Parameters of the period-end calculation step of the calculation wizard, kept as JSON on the
 * step: which calculations to run and the query scheme (by id) to run them with.
 */
public class Acawipcalwizard {
    /**
     * Each Boolean chooses whether one calculation runs; null means the option was not given,
     * which is not the same as false.
     */
    private Boolean matlevelonecalout;
    private Boolean allinvmatcalout;
    private Boolean calcreduct;
    private Boolean calccmpanal;
    private Boolean nestmatautorework;
    private Boolean importfacttransfer;
    /**
     * Integer, so it can be null when not given.
     */
    private Integer calcsize;
    private Boolean negaunitpricedeal;
    /**
     * Null when no scheme was chosen.
     */
    private Long calscheme;

    public Boolean getMatlevelonecalout() {
        return matlevelonecalout;
    }

    public void setMatlevelonecalout(Boolean matlevelonecalout) {
        this.matlevelonecalout = matlevelonecalout;
    }

    public Boolean getAllinvmatcalout() {
        return allinvmatcalout;
    }

    public void setAllinvmatcalout(Boolean allinvmatcalout) {
        this.allinvmatcalout = allinvmatcalout;
    }

    public Boolean getCalcreduct() {
        return calcreduct;
    }

    public void setCalcreduct(Boolean calcreduct) {
        this.calcreduct = calcreduct;
    }

    public Boolean getCalccmpanal() {
        return calccmpanal;
    }

    public void setCalccmpanal(Boolean calccmpanal) {
        this.calccmpanal = calccmpanal;
    }

    public Boolean getNestmatautorework() {
        return nestmatautorework;
    }

    public void setNestmatautorework(Boolean nestmatautorework) {
        this.nestmatautorework = nestmatautorework;
    }

    public Boolean getImportfacttransfer() {
        return importfacttransfer;
    }

    public void setImportfacttransfer(Boolean importfacttransfer) {
        this.importfacttransfer = importfacttransfer;
    }

    public Integer getCalcsize() {
        return calcsize;
    }

    public void setCalcsize(Integer calcsize) {
        this.calcsize = calcsize;
    }

    public Boolean getNegaunitpricedeal() {
        return negaunitpricedeal;
    }

    public void setNegaunitpricedeal(Boolean negaunitpricedeal) {
        this.negaunitpricedeal = negaunitpricedeal;
    }

    public Long getCalscheme() {
        return calscheme;
    }

    public void setCalscheme(Long calscheme) {
        this.calscheme = calscheme;
    }
}
