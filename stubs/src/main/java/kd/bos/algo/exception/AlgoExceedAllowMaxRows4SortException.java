// Stand-in for the host's kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException.
package kd.bos.algo.exception;

public class AlgoExceedAllowMaxRows4SortException extends RuntimeException {
    public AlgoExceedAllowMaxRows4SortException() {
        super("The data set exceeds the maximum number of rows allowed for sorting.");
    }
}
