/*
 * Checks HTTP Basic credentials from a servlet request against active rows of db_d_employees and
 * returns a User on a match. The password is hashed with MD5 and Base64-encoded so it can be
 * compared with the stored password column. A match hands the login to User.login, which works on
 * the same connection. A missing header, a non-Basic scheme or no matching row sets a 401
 * challenge; any exception during the lookup is only printed, and null is returned.
 */
package cz.seltanex.navigo.authentication;

import cz.seltanex.navigo.helpers.Base64;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MainAuthenticator {

    /**
     * Sets status 401 and a Basic challenge header so the client prompts for credentials again; no
     * body is written.
     */
    private static void sendNotAuthenticated(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setContentType("text/xml; charset=UTF-8");
        response.setHeader("WWW-Authenticate", "BASIC realm=\"Navigo Port\"");

    }

    public static User Authenticate(HttpServletRequest request,
            HttpServletResponse response, Connection con) {
        User result = null;

        String authString;
        authString = request.getHeader("Authorization");

        if (authString != null) {
            if ((authString.toUpperCase()).startsWith("BASIC")) {
                String userPassString;

                // Skips the six characters of "Basic " (scheme plus one space); the scheme test
                // above ignores case, but this offset assumes exactly one space.
                userPassString = authString.substring(6);
                // decode the username and password
                userPassString = new String(cz.seltanex.navigo.helpers.Base64.decode(userPassString));

                PreparedStatement s;
                try {
                    s = con.prepareStatement("select * from db_d_employees where login= ? and password= ? and active = true ");
                    // For "user:secret" the colon is at 4, so the login is "user" and the hashed
                    // password is "secret"; with no colon the index is -1, substring throws, and
                    // the catch below returns null without setting 401.
                    int colonPosition = userPassString.indexOf(':');
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    byte[] md5Password = md.digest(userPassString.substring(colonPosition + 1).getBytes("UTF-8"));

                    s.setString(1, userPassString.substring(0, colonPosition));
                    String md5String = cz.seltanex.navigo.helpers.Base64.encodeBytes(md5Password);
                    s.setString(2, md5String);

                    ResultSet rs = s.executeQuery();
                    if (rs.next()) {
                        result = User.login(con, rs.getString("login"));
                    }else{
                        sendNotAuthenticated(response);
                    }
                } catch (Exception ex) {
                    System.out.println("MainAuthenticator: exception message: "+ex.getMessage()
                            +" exception class: "+ex.getClass());
                }
            }else{
                sendNotAuthenticated(response);
            }
        }else{
            sendNotAuthenticated(response);
        }

        return result;

    }
}
