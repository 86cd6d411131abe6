/* Stand-in for the host platform's API: a field that references several base data of another entity. */
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
}
