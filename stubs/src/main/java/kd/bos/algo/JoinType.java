// Stand-in for the host's kd.bos.algo.JoinType.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL, CROSS
}
