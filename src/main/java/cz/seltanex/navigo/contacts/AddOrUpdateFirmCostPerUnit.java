/*
 * Sets or removes the cost per unit that a firm has for one type. It echoes system data and the
 * used parameters as XML, then requires the right to change firm costs. It deletes any existing
 * row for the type and firm pair, and inserts a new row only when cost_per_unit is non-empty. Both
 * steps run inside one database transaction on sp.connection: a commit ends it on success and a
 * rollback on any exception. A user without the right gets access_denied.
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

public class AddOrUpdateFirmCostPerUnit extends HttpServlet {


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
				sp.out.println("<add_or_update_firm_cost_per_unit>");
				sp.printSystemDataXML();
				sp.out.println("<used_parameters>");
				sp.printUsedIdParameter("type_id");
				sp.printUsedIdParameter("firm_id");
				sp.printUsedParameter("cost_per_unit");
				sp.out.println("</used_parameters>");

				if (sp.user.hasRight("can change firms costs per unit")) {


                    // The statement text opens the transaction with begin before the delete, so
                    // the delete and the optional insert are committed or undone together.
                    String q = "begin;delete from db_d_firms_costs_per_unit where type_id = ? and firm_id = ? ";
					PreparedStatement s1 = sp.connection.prepareStatement(q);
					s1.setInt(1, sp.getIdParameter("type_id"));
					s1.setInt(2, sp.getIdParameter("firm_id"));
					try {
						s1.executeUpdate();

                        // An empty cost_per_unit acts as a removal. For example, type_id=3,
                        // firm_id=7, cost_per_unit=12.5 deletes the old (3,7) row and inserts firm
                        // 7, type 3, cost 12.5. With an empty value, only the delete happens.
                        if (sp.getStringParameter("cost_per_unit").length()>0) {

                            // --- Value insertion ---------------------------
                            q = "insert into db_d_firms_costs_per_unit (firm_id, type_id, cost_per_unit) " +
                                    "values ( ? , ? , ? )";

                            PreparedStatement s2 = sp.connection.prepareStatement(q);
                            s2.setInt(1, sp.getIdParameter("firm_id"));
                            s2.setInt(2, sp.getIdParameter("type_id"));
                            s2.setFloat(3, sp.getFloatParameter("cost_per_unit"));

                            s2.executeUpdate();
                            // -----------------------------------------------
                        }
						// <ok/> is printed before the commit, so a commit failure reaches the
						// outer handler after ok was already written.
						sp.out.println("<ok/>");
                        sp.connection.createStatement().executeUpdate("commit;");
					} catch (Exception ex) {
						sp.out.println("<failed/>");
                        // Rolling back after any failure in the delete, the parameter reads or the
                        // insert keeps the previous cost. The exception is still handed to
                        // ExceptionHandler, and the closing tag follows.
                        sp.connection.createStatement().executeUpdate("rollback;");
                        ExceptionHandler.process(sp, ex);
					}

				} else {
					// The element still gets its closing tag after this.
					sp.out.println("<access_denied/>");
				}
				sp.out.println("</add_or_update_firm_cost_per_unit>");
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
