/* Stand-in for the host platform's API: a long integer field. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
