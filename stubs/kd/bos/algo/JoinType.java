/* Stand-in for the host platform's API: how two data sets are joined. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
