/*
 * Stand-in for the ZAPI client library (package netapp.manage), which no registry serves:
 * a small replacement written from its callers in this project.
 */
package netapp.manage;

/** Thrown for the server refused the credentials (HTTP 401). */
public class NaAuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NaAuthenticationException(String message) {
        super(message);
    }
}
