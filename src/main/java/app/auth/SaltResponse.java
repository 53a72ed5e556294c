/*
 * Holds the salt parsed from the server's salt reply. It starts as an empty string until setSalt
 * replaces it.
 */
package app.auth;

public class SaltResponse {

    private String salt;

    public SaltResponse() {
        setAvailable(false);
        setSalt("");
    }

    public String getSalt() {
        return salt;
    }

    public void setAvailable(boolean available) {
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }
}
