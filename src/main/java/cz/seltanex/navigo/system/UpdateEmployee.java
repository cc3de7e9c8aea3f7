/*
 * Updates one employee within a single database transaction. The changes are an optional new
 * password, name and surname, the active flag, and a full replacement of group memberships. The
 * work runs only when the user holds "can change rights" and employee_id is at least 0. Statements
 * run between an explicit begin and commit. Any exception triggers a rollback attempt before the
 * error is handed to ExceptionHandler. The reply echoes the received parameters and, on success,
 * returns the employee id with an ok marker.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.Base64;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateEmployee extends HttpServlet {


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<update_employee>");
                // Received parameters are echoed into the reply before any change is made.
                sp.printReceivedParameters();
                int employeeId = sp.getIdParameter("employee_id");
                // If the right is missing or the id is below 0, only the empty update_employee
                // wrapper is returned.
                if (sp.user.hasRight("can change rights") && employeeId > -1) {
                    // Issuing begin as SQL keeps every update below in one transaction. It lasts
                    // until the commit, or the rollback in the catch block.
                    sp.connection.prepareStatement("begin;").executeUpdate();
                    String q = "";
                    PreparedStatement passwordStatement;
                    // The password changes only when it is non-empty and equals password2. A
                    // mismatch silently skips the password, and the rest of the update still runs.
                    if (!sp.getStringParameter("password").equals("") && sp.getStringParameter("password").equals(sp.getStringParameter("password2"))) {
                        q = "update db_d_employees set password = ? where person_id = ? ";
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        byte[] md5Password = md.digest(sp.getStringParameter("password").getBytes("UTF-8"));
                        // MD5 yields 16 bytes, so the stored value is a 24-character Base64 string
                        // of the UTF-8 password digest.
                        String md5String = Base64.encodeBytes(md5Password);
                        passwordStatement = sp.connection.prepareStatement(q);
                        passwordStatement.setString(1, md5String);
                        passwordStatement.setInt(2, employeeId);
                        passwordStatement.executeUpdate();
                        sp.out.println("<password_changed/>");
                    }
                    // Name and surname are always overwritten with the submitted parameters,
                    // whatever the password branch did.
                    q = "update db_d_persons set name = ? , surname = ? where id = ? ";
                    PreparedStatement personStatement = sp.connection.prepareStatement(q);
                    personStatement.setString(1, sp.getStringParameter("name"));
                    personStatement.setString(2, sp.getStringParameter("surname"));
                    personStatement.setInt(3, employeeId);
                    personStatement.executeUpdate();
                    q = "update db_d_employees set active = ? where person_id = ? ";
                    PreparedStatement activeStatement = sp.connection.prepareStatement(q);
                    // The active flag is always set from the active parameter.
                    activeStatement.setBoolean(1, sp.getBooleanParameter("active"));
                    activeStatement.setInt(2, employeeId);
                    activeStatement.executeUpdate();


                    // All existing memberships are deleted first. The loop below then re-inserts
                    // only the checked groups, so unchecked groups end up removed.
                    q = "delete from db_x_employees_groups_of_employees where employee_id = ? ";
                    PreparedStatement deleteStatement = sp.connection.prepareStatement(q);
                    deleteStatement.setInt(1, employeeId);
                    deleteStatement.executeUpdate();

                    // Every existing group is visited. Its checkbox is read from a parameter named
                    // group_ plus its id; for example, group 7 looks up "group_7".
                    q = "select id from db_d_groups_of_employees";
                    ResultSet groupRows = sp.connection.prepareStatement(q).executeQuery();
                    q = "insert into db_x_employees_groups_of_employees (group_id, employee_id) values ( ? , ? )";
                    PreparedStatement insertStatement = sp.connection.prepareStatement(q);
                    // The employee id is bound once outside the loop. Only the group id in slot 1
                    // changes for each insert.
                    insertStatement.setInt(2, employeeId);
                    while (groupRows.next()) {
                        if (sp.getBooleanParameter("group_" + groupRows.getString("id"))) {
                            insertStatement.setInt(1, groupRows.getInt("id"));
                            insertStatement.executeUpdate();
                        }
                    }
                    // Commit happens only after every update and insert above has succeeded.
                    sp.connection.prepareStatement("commit").executeUpdate();
                    sp.out.println("<employee_id>" + employeeId + "</employee_id><ok/>");
                }
                sp.out.println("</update_employee>");
            }
            // The connection is closed on the normal path, including when no update ran.
            sp.connection.close();
        } catch (Exception ex) {
            try {
                // A rollback is attempted for any exception, undoing the partial changes made
                // after begin.
                sp.connection.prepareStatement("rollback").executeUpdate();
            } catch (Exception eex) {
                // A failure of the rollback itself is reported separately, before the original
                // exception.
                ExceptionHandler.process(sp, eex);
            }
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed on both the success and failure paths.
        sp.out.close();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
