package cz.seltanex.navigo.helpers;

import java.sql.Connection;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * Closes the database connection that ServletInitializer opened for a request once the request
 * ends, so that a job which stopped on an exception before its own close leaves none open.
 * Closing a connection that the job has closed already does nothing.
 */
public class ConnectionCloser implements ServletRequestListener {

    public void requestInitialized(ServletRequestEvent event) {
    }

    public void requestDestroyed(ServletRequestEvent event) {
        Connection connection = (Connection) event.getServletRequest().getAttribute(ConnectionCloser.class.getName());
        try {
            if (connection != null) connection.close();
        } catch (Exception ex) {
            System.out.println("ConnectionCloser: " + ex.getMessage());
        }
    }
}
