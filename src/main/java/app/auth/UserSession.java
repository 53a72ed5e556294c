/*
 * Value object for a signed-in user: name, password and a UserRank. The constructor accepts a
 * session id but does not store it. UserRank maps the server's numeric rank codes to enum
 * constants and back, and isReadOnlyRank decides which ranks count as writable.
 */
package app.auth;

import java.util.HashMap;
import java.util.Map;

public class UserSession {

    public enum UserRank {
        USER_RANK_UNDEFINED(-2),
        USER_RANK_READ_ONLY(0),
        USER_RANK_READ_WRITE(1),
        USER_RANK_STATION(2),
        USER_RANK_GATEWAY(3),
        USER_RANK_SUPERUSER(4),
        USER_RANK_LBBE(6),
        USER_RANK_ADMIN(10);

        /**
         * Filled once from values() when the enum loads, giving fromValue a direct lookup. Codes
         * with no constant, such as 5, map to null.
         */
        private static final Map<Integer, UserRank> rankByValue = new HashMap<>();

        static {
            for (UserRank rank : UserRank.values()) {
                rankByValue.put(rank.getValue(), rank);
            }
        }

        private int value;

        private UserRank(int value) {
            this.value = value;
        }

        public static UserRank fromValue(int value) {
            return rankByValue.get(value);
        }

        public int getValue() {
            return value;
        }
    }

    private UserRank rank;

    private String username;
    private String password;

    public UserSession(String username, String password, String sessionId, UserRank rank) {
        setUsername(username);
        setPassword(password);
        setSessionId(sessionId);
        setRank(rank);
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Only READ_WRITE, SUPERUSER and ADMIN are writable. Every other rank, including STATION,
     * GATEWAY, LBBE, UNDEFINED and a null rank, counts as read-only.
     */
    public boolean isReadOnlyRank() {
        return (this.rank != UserRank.USER_RANK_READ_WRITE &&
                this.rank != UserRank.USER_RANK_SUPERUSER &&
                this.rank != UserRank.USER_RANK_ADMIN
        );
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRank(UserRank rank) {
        this.rank = rank;
    }

    // The session id is not kept in this object.
    public void setSessionId(String sessionId) {
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
