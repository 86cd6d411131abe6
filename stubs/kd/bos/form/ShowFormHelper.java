/* Stand-in for the host platform's API: builds the parameters that open a list. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list for picking (lookup). */
    public static ListShowParameter createShowListForm(String entity, boolean multi) {
        return createShowListForm(entity, multi, 0, true);
    }

    public static ListShowParameter createShowListForm(String entity, boolean multi, int showApproved) {
        return createShowListForm(entity, multi, showApproved, true);
    }

    /** The list of the entity (bos_list), shown in a new tab; lookUp opens it for picking. */
    public static ListShowParameter createShowListForm(String entity, boolean multi, int showApproved, boolean lookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setLookUp(lookUp);
        parameter.getOpenStyle().setShowType(lookUp ? ShowType.Modal : ShowType.MainNewTabPage);
        return parameter;
    }
}
