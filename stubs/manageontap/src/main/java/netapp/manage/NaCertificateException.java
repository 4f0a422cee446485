/*
 * Stand-in for the ZAPI client library (package netapp.manage), which no registry serves:
 * a small replacement written from its callers in this project.
 */
package netapp.manage;

/** Thrown for a failure of the SSL handshake. */
public class NaCertificateException extends NaProtocolException {
    private static final long serialVersionUID = 1L;

    public NaCertificateException(String message) {
        super(message);
    }
}
