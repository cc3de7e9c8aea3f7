/*
 * Creates or updates a contact group for users holding the right to change contact groups, and
 * answers in XML. processRequest uses group_id to pick the branch: a value above -1 updates that
 * group, and any other value inserts one. Both branches bind name, comment, parent and the
 * protected flag the same way. A parent_id of -1 or below becomes SQL NULL, so the group has no
 * parent. The reply gives the group id and ok, or failed when the statement throws.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Create or update contact group
 * <create_or_update_contact_group>
 * <group_id>I</group_id>
 * <name>N</name>
 * <comment>C</comment>
 * <parent_id>I</parent_id>
 * <protected>P</protected>
 *
 * <group_id>I|-1</group_id>
 * <ok/> | <failed/>
 * </create_or_update_contact_group>
 * |
 * </user_menu>
 */
public class CreateOrUpdateContactGroup extends HttpServlet {


    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;

        try {
            sp = ServletInitializer.initialize(request, response);

            if (sp.user != null) {
                sp.out.println("<create_or_update_contact_group>");
                sp.printReceivedParameters();

                // Without the right, the element holds only the echoed parameters.
                if (sp.user.hasRight("can change contact groups")) {
                    // update
                    int groupId = sp.getIdParameter("group_id");

                    if (groupId > -1) {
                        String q = "update db_d_contact_groups set name = ? , comment = ? , parent_id = ? , protected = ?  where id = ? ";

                        PreparedStatement updateStatement = sp.connection.prepareStatement(q);
                        updateStatement.setString(1, sp.getStringParameter("name"));
                        updateStatement.setString(2, sp.getStringParameter("comment"));

                        // A parent_id above -1 is stored as given; for example, 5 stores 5.
                        // Otherwise setString with null stores SQL NULL, leaving the group without
                        // a parent.
                        if (sp.getIdParameter("parent_id") > -1) {
                            updateStatement.setInt(3, sp.getIdParameter("parent_id"));
                        } else {
                            updateStatement.setString(3, null);
                        }

                        // protected is stored as a boolean, in the same position in both
                        // statements.
                        updateStatement.setBoolean(4, sp.getBooleanParameter("protected"));
                        updateStatement.setInt(5, groupId);

                        try {
                            updateStatement.executeUpdate();
                            // The requested id is echoed because an update does not change it.
                            sp.out.println("<group_id>" + groupId + "</group_id>" + "<ok/>");
                        } catch (Exception ex) {
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp, ex);
                        }
                    // insert
                    } else {
                        String q = "insert into db_d_contact_groups (name, comment, parent_id, protected) values ( ? , ? , ? , ? )";

                        PreparedStatement insertStatement = sp.connection.prepareStatement(q);

                        insertStatement.setString(1, sp.getStringParameter("name"));
                        insertStatement.setString(2, sp.getStringParameter("comment"));

                        // Same parent rule as the update: -1 gives a NULL parent_id, and any id
                        // above -1 is stored directly.
                        if (sp.getIdParameter("parent_id") > -1) {
                            insertStatement.setInt(3, sp.getIdParameter("parent_id"));
                        } else {
                            insertStatement.setString(3, null);
                        }

                        insertStatement.setBoolean(4, sp.getBooleanParameter("protected"));


                        try {
                            insertStatement.executeUpdate();

                            // currval gives the id the contact groups sequence last handed out in
                            // this session, so it names the row just inserted.
                            q = "select currval('db_d_contact_groups_id_seq'::text)";
                            PreparedStatement currvalStatement = sp.connection.prepareStatement(q);
                            ResultSet currval = currvalStatement.executeQuery();

                            currval.next();
                            // For example, a new group drawn as id 9 is reported as
                            // <group_id>9</group_id> and then <ok/>.
                            sp.out.println("<group_id>" + currval.getString("currval") + "</group_id>");

                            sp.out.println("<ok/>");
                        } catch (Exception ex) {
                            // No group_id is written on failure; the exception goes to
                            // ExceptionHandler.
                            sp.out.println("<failed/>");

                            ExceptionHandler.process(sp, ex);
                        }
                    }
                }

                // The closing tag is written for every logged-in request, whatever branch ran.
                sp.out.println("</create_or_update_contact_group>");
            }

            sp.connection.close();
        } catch (Exception ex) {
            ExceptionHandler.process(sp, ex);
        }

        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
