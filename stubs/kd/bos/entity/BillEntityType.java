/* Stand-in for the host platform's API: the type of a bill, with its status field. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billStatus;

    public BillEntityType(String name, String billStatus) {
        super(name);
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
