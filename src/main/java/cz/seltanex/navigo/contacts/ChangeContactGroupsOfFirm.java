/*
 * Replaces the set of contact groups linked to one firm with the groups ticked in the request. The
 * user needs the public-contacts right, a non-negative firm id, and visibility of that firm. The
 * code then deletes all of the firm's links and walks every group id. It inserts a link for each
 * group whose group_checked_<id> parameter is "on" and that the user can see. The response element
 * always contains <ok/> when a user is present.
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

public class ChangeContactGroupsOfFirm extends HttpServlet {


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
				sp.out.println("<change_contact_groups_of_firm>");
				sp.printReceivedParameters();
				int firmId = sp.getIdParameter("firm_id");

				// If a check fails, the existing links stay unchanged.
				if(sp.user.hasRight("can see public contacts") && 
						firmId > -1 && 
						sp.user.canSeeFirm(firmId)) {

					// --- Remove all previous associations
					String q = "delete from db_x_firms_contact_groups where firm_id = ? ";
					PreparedStatement s1 = sp.connection.prepareStatement(q);
					s1.setInt(1, firmId);
					s1.executeUpdate();
					// ---------------------------------------

					// --- Obtains a list of possible groups
					q = " select id from db_d_contact_groups ";
					Statement s11 = sp.connection.createStatement();
					ResultSet rs11 = s11.executeQuery(q);

					// --- Add a new associations
					q = "insert into db_x_firms_contact_groups " +
							"(firm_id, group_id) values (?, ?)";
					PreparedStatement s2 = sp.connection.prepareStatement(q);
					// The firm id stays bound across all executions, and only the group id changes
					// per row.
					s2.setInt(1, firmId);
					while (rs11.next()) {
						int groupId = rs11.getInt("id");
						// The value must equal "on" exactly; any other value leaves the group
						// unlinked. A group the user cannot see is skipped even if ticked, and its
						// old link is already gone after the delete.
						if(sp.getStringParameter("group_checked_" + groupId + "").equals("on")
								&& sp.user.canSeeGroupOfContacts(groupId)) {
							s2.setInt(2, groupId);
							s2.executeUpdate();
						}
					}
				}

				// Written regardless of whether the checks allowed the change.
				sp.out.println("<ok/>");
				sp.out.println("</change_contact_groups_of_firm>");
			}

			// Reached only when nothing threw; the outer catch handles the other case.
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
