/*
 * Stand-in for the ZAPI client library (package netapp.manage), which no registry serves:
 * a small replacement written from its callers in this project.
 */
package netapp.manage;

/** Thrown for an HTTP error or a reply that is not a ZAPI reply. */
public class NaProtocolException extends Exception {
    private static final long serialVersionUID = 1L;

    public NaProtocolException(String message) {
        super(message);
    }
}
