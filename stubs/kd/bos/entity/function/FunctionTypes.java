/* Stand-in for the host platform's API: the function groups an expression may use, and their XML form for the function-setting dialog. */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        for (String id : new String[]{"Math", "String", "Date", "Set", "Logic"}) {
            types.functionGroups.add(new FunctionGroup(id));
        }
        return types;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        types.functionGroups.forEach(g -> xml.append("<FunctionGroup Id=\"").append(g.getId()).append("\"/>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
