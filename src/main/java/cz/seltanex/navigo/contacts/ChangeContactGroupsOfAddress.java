/*
 * Replaces the whole set of contact groups of one address with the groups ticked in the request.
 * After the right and visibility checks pass, it deletes every link row of the address and reads
 * every group id. It then inserts a link for each group whose group_checked_<id> parameter equals
 * "on" and that the user can see. The delete and inserts run on sp.connection without an explicit
 * transaction here. <ok/> is written whenever a user is present.
 */
package cz.seltanex.navigo.contacts;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeContactGroupsOfAddress extends HttpServlet {


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<change_contact_groups_of_address>");
                sp.printReceivedParameters();
                int addressId = sp.getIdParameter("address_id");

                // If any check fails, no rows are touched, yet the ok element below is still
                // printed.
                if (sp.user.hasRight("can see public contacts") && addressId > -1 && sp.user.canSeeAddress(addressId)) {
                    // --- Remove all previous associations
                    String q = "delete from db_x_addresses_contact_groups where address_id = ? ";
                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, addressId);
                    s1.executeUpdate();
                    // ---------------------------------------


                    // --- Obtains a list of possible groups
                    q = " select id from db_d_contact_groups ";
                    Statement s11 = sp.connection.createStatement();
                    ResultSet rs11 = s11.executeQuery(q);

                    // --- Add a new associations
                    q = "insert into db_x_addresses_contact_groups " +
							"(address_id, group_id) values (?, ?)";
                    PreparedStatement s2 = sp.connection.prepareStatement(q);
                    // The address id is bound once; each matching group only rebinds the second
                    // parameter before executing.
                    s2.setInt(1, addressId);
                    while (rs11.next()) {
                        int groupId = rs11.getInt("id");
                        // For example, with groups 1, 2 and 5, a request with group_checked_2=on
                        // and group_checked_5=on, and a user who sees only group 2, only the link
                        // to group 2 is inserted.
                        if (sp.getStringParameter("group_checked_" + groupId + "").equals("on") && sp.user.canSeeGroupOfContacts(groupId)) {
                            s2.setInt(2, groupId);
                            s2.executeUpdate();
                        }
                    }
                }
                // Printed even when the checks above stopped the change.
                sp.out.println("<ok/>");
                sp.out.println("</change_contact_groups_of_address>");
            }

            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        sp.out.close();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
