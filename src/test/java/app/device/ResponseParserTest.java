/*
 * Checks that ResponseParser pulls the salt, the session id and the rank out of the server's XML
 * replies, and what each reply gives when its element is absent: an empty salt, a null session id
 * and the value of the undefined rank.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.auth.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void readsTheServerRepliesAndTheirMissingValues() throws Exception {
        assertEquals("5a1t", ResponseParser.parseSalt("<response><salt>5a1t</salt></response>").getSalt());
        assertEquals("", ResponseParser.parseSalt("<response></response>").getSalt());
        assertEquals("s-1", ResponseParser.parseLogin("<response><sid>s-1</sid></response>"));
        // A reply that carries other elements but no sid still gives null.
        assertNull(ResponseParser.parseLogin("<response><rank>1</rank></response>"));
        assertEquals(10, ResponseParser.parseRank("<response><rank>10</rank></response>"));
        assertEquals(UserSession.UserRank.USER_RANK_UNDEFINED.getValue(), ResponseParser.parseRank("<response/>"));
    }
}
