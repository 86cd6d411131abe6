/* Stand-in for the host platform's API: the entry to distributed data set jobs (here run in this JVM). */
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
