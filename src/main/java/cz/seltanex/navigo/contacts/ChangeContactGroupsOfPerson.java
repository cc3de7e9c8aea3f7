/*
 * Replaces the set of contact groups linked to one person with the groups ticked in the request.
 * The flow checks the public-contacts right, a non-negative person id and visibility of the
 * person. It then deletes all existing links of that person and iterates over every id in
 * db_d_contact_groups. For each id it rebinds the prepared insert and adds a link only when
 * group_checked_<id> is "on" and the user can see the group. Failures anywhere are passed to
 * ExceptionHandler, and the writer is always closed at the end.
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

public class ChangeContactGroupsOfPerson extends HttpServlet {


  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  public void destroy() {
  }

  protected void processRequest(HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
    ServletProperties sp = null;
    try {
      sp = ServletInitializer.initialize(request, response);
      if (sp.user != null) {
        sp.out.println("<change_contact_groups_of_person>");
        sp.printReceivedParameters();
        int personId = sp.getIdParameter("person_id");
        
        // The right and the id are tested before canSeePerson, so that check only ever receives a
        // non-negative id.
        if(sp.user.hasRight("can see public contacts") &&
        		personId > -1 &&
        		sp.user.canSeePerson(personId)) {

        	// --- Remove all previous associations
        	String q = "delete from db_x_persons_contact_groups where person_id = ? ";
        	PreparedStatement s1 = sp.connection.prepareStatement(q);
        	s1.setInt(1, personId);
        	s1.executeUpdate();
        	// ---------------------------------------

        	// --- Obtains a list of possible groups
        	q = " select id from db_d_contact_groups ";
        	Statement s11 = sp.connection.createStatement();
        	// The result set stays open while inserts run on the same connection, one per ticked
        	// group.
        	ResultSet rs11 = s11.executeQuery(q);

        	// --- Add a new associations
        	q = "insert into db_x_persons_contact_groups " +
        			"(person_id, group_id) values (?, ?)";
        	PreparedStatement s2 = sp.connection.prepareStatement(q);
        	// Binding the person id once outside the loop means only the group id varies between
        	// executions.
        	s2.setInt(1, personId);
        	while (rs11.next()) {
        		int groupId = rs11.getInt("id");
        		// For example, with groups 4 and 9, a request with group_checked_4=on and
        		// group_checked_9 absent, and visibility of both groups, only the link to group 4
        		// is re-created. The link to group 9 stays deleted.
        		if(sp.getStringParameter("group_checked_" + groupId + "").equals("on")
        				&& sp.user.canSeeGroupOfContacts(groupId)) {
        			s2.setInt(2, groupId);
        			s2.executeUpdate();
        		}
        	}
        }
        
        // Written whenever the user is present, including when the checks above prevented any
        // change.
        sp.out.println("<ok/>");
        sp.out.println("</change_contact_groups_of_person>");
      }

      // Closed only on the non-throwing path; ExceptionHandler receives sp when an exception
      // occurs.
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
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // GET and POST share processRequest, so either method can change the links.
    processRequest(request, response);
  }

  /**
   * Handles the HTTP <code>POST</code> method.
   * @param request servlet request
   * @param response servlet response
   * @throws ServletException if a servlet-specific error occurs
   * @throws IOException if an I/O error occurs
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException {
    processRequest(request, response);
  }

  /**
   * Returns a short description of the servlet.
   * @return a String containing servlet description
   */
  @Override
  public String getServletInfo() {
    // This text is a fixed placeholder that does not depend on the request.
    return "Short description";
  }// </editor-fold>
}
