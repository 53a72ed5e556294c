/*
 * Pulls single values out of the sign-in server's XML replies. Every public method asks
 * readElement for one element name. readElement runs a fresh pull parser over the whole string and
 * returns the trimmed text of the first matching start tag at any depth, or null, which each
 * caller maps to its own default.
 */
package app.device;

import android.util.Xml;

import app.auth.SaltResponse;
import app.auth.UserSession;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the sign-in server's XML answers, e.g. {@code <response><salt>S</salt></response>}.
 */
public class ResponseParser {

    // Text of the first element with the given name, or null when the response has none.
    private static String readElement(String response, String name) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(response));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && name.equals(parser.getName())) {
                return parser.nextText().trim();
            }
        }
        return null;
    }

    public static SaltResponse parseSalt(String response) throws XmlPullParserException, IOException {
        SaltResponse salt = new SaltResponse();
        String value = readElement(response, "salt");
        // Only a found salt sets the value and marks it available; otherwise the new SaltResponse
        // is returned untouched.
        if (value != null) {
            salt.setSalt(value);
            salt.setAvailable(true);
        }
        return salt;
    }

    // The session id, or null when the response holds none.
    public static String parseLogin(String response) throws XmlPullParserException, IOException {
        return readElement(response, "sid");
    }

    public static int parseRank(String response) throws XmlPullParserException, IOException {
        String value = readElement(response, "rank");
        // A missing rank gives USER_RANK_UNDEFINED's value, while present text that is not an
        // integer throws NumberFormatException.
        return value == null ? UserSession.UserRank.USER_RANK_UNDEFINED.getValue() : Integer.parseInt(value);
    }
}
