/*
 * Sets a firm's registered address by storing address_id in the registered_address column of the
 * db_d_firms row given by firm_id. GET and POST both call processRequest, which takes the user,
 * parameters, connection and writer from ServletInitializer and replies with one XML element.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateRegisteredAddress extends HttpServlet {


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        ServletProperties sp = null;

        try {

            sp = ServletInitializer.initialize(request, response);

            if (sp.user != null) {
                sp.out.println("<create_registered_addres>");
                sp.printReceivedParameters();

                int addressId = sp.getIdParameter("address_id");
                int firmId = sp.getIdParameter("firm_id");
                // The address id must not be negative, and the user needs the public-contacts
                // right plus the ability to see both the address and the firm. firmId is checked
                // only through canSeeFirm. If any test fails, the element is written with no
                // result inside.
                if (addressId > -1 && sp.user.hasRight("can see public contacts")
                        && sp.user.canSeeAddress(addressId) && sp.user.canSeeFirm(firmId)) {
                    String q = "update db_d_firms set registered_address = ? where id = ? ";
                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, addressId);
                    s1.setInt(2, firmId);
                    // A failed update is reported inside the element as <failed/>. It is handled
                    // here rather than by the outer catch, so the closing tag below is still
                    // written.
                    try {
                        s1.executeUpdate();
                        sp.out.println("<ok/>");
                    } catch (Exception ex) {
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp, ex);
                    }
                }
                sp.out.println("</create_registered_addres>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        // Runs after both the normal and the exception path, so the response writer is always
        // closed.
        sp.out.close();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
