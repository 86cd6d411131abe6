/* Stand-in for the host platform's API: the output of a distributed job whose rows are dropped. */
package kd.bos.algo.output;

public class IgnoreOutput {
}
