/* Stand-in for the host platform's API: a holder a method puts a value into. */
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
