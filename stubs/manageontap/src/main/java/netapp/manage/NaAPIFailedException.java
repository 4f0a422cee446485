/*
 * Stand-in for the ZAPI client library (package netapp.manage), which no registry serves:
 * a small replacement written from its callers in this project.
 */
package netapp.manage;

/** Thrown when the server answers a call with status "failed". */
public class NaAPIFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errno;

    public NaAPIFailedException(int errno, String reason) {
        super(reason);
        this.errno = errno;
    }

    public int getErrno() {
        return errno;
    }
}
