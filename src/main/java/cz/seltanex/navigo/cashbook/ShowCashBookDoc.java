/*
 * Builds the XML for a single cash book document, either an existing one chosen by
 * cash_book_doc_id or a new empty one. For an existing document it prints the document row, the
 * supplier shortcut, the authorised amounts with their job numbers, the employee list and the
 * assigned person. For a new document it prints the employee list, an assigned person of 0 and,
 * when given, the new supplier's shortcut. Both cases end with the outcome categories, and one
 * ServletProperties object supplies output, parameters, user and connection throughout.
 */
package cz.seltanex.navigo.cashbook;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet zobrazuje jeden doklad pokladny
 * 
 * @see ServletProperties
 */
public class ShowCashBookDoc extends HttpServlet {

	/**
	 * Přednačtení servletu
	 * @param config konfigurace
	 * @throws ServletException chyba
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Ukončení servletu
	 */
	@Override
	public void destroy() {
	}

	/**
	 * Metoda zodpovědná za generování xml stromu
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException chyba
	 * @throws IOException chyba
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ServletProperties sp = null;

		try {

			sp = ServletInitializer.initialize(request, response);

			if(sp.user != null){

				sp.out.println("<show_cash_book>");

				sp.printSystemDataXML();

				sp.out.println("<used_parameters>");
				sp.printUsedIdParameter("cash_book_doc_id");
				sp.printUsedIdParameter("no_supplier");
				sp.out.println("</used_parameters>");

				// A flag element is printed only for users with this right; otherwise it is absent
				// rather than false.
				if(sp.user.hasRight("overhead outcomes supervisor")){
					sp.out.println("<overhead_outcomes_supervisor>" + "true" + "</overhead_outcomes_supervisor>");
				}

				// The sign of this value picks the branch below: above -1 shows a stored document
				// and below -1 starts a new one. Exactly -1 matches neither branch, so only the
				// surrounding XML and the categories are printed.
				int doc_id = sp.getIdParameter("cash_book_doc_id");

				// tady rozhodni, jestli se bude zobrazovat nove založený doklad nebo již hotový doklad

				if(sp.user.hasRight("can be account") && doc_id>-1){

					// Uses the same number format as the list page: two year characters followed
					// by the zero-prefixed number.
					String query = "select c.*, (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number from db_d_cash_book c, db_h_cash_book_numbers n where c.id = n.cash_book_id and c.id = " + doc_id + "";
					Statement st = sp.connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = st.executeQuery(query);
					ResultSetHandler rsh = new ResultSetHandler(sp,rs);
					rsh.printAllData("cash_book_doc_data");


					// najdi dodavatele
					rs.first();
					String supplier_id = rs.getString("supplier");
					// A document without a supplier prints no supplier_shortcut element.
					if(supplier_id!=null){
						String query_supplier = "select shortcut from db_d_firms where id = " + supplier_id + "";
						Statement st_supplier = sp.connection.createStatement();
						ResultSet rs_supplier = st_supplier.executeQuery(query_supplier);
						rs_supplier.next();
						String shortcut = rs_supplier.getString("shortcut");
						sp.out.println("<supplier_shortcut>" + shortcut + "</supplier_shortcut>");
					}


					// autorizovane castky dokladu
					query = "select a.*, p.surname as authorised_by_surname, p.name as authorised_by_name, " +
							"  case " +
							"    when a.job_id is null then 'R' " +
							"    else (select n.year || '/' || substring('0000',0,5-char_length(n.number)) || n.number from db_h_job_numbers n where n.job_id = a.job_id) " +
							"  end as job_number " +
							"from db_d_authorised_cash_book_amounts a, db_d_persons p where p.id = a.authorised_by and cash_book_id = " + doc_id + "";

					st = sp.connection.createStatement();
					// One handler is reused for several result sets; setResultSet swaps the source
					// before each print.
					rsh.setResultSet(st.executeQuery(query));
					rsh.printAllData("authorised_amount");

					query = "select p.id, p.surname, p.name from db_d_employees e, db_d_persons p where p.id = e.person_id order by p.surname ";
					st = sp.connection.createStatement();
					rs = st.executeQuery(query);
					rsh.setResultSet(rs);
					rsh.printAllData("person");


					// zjisti osobu prirazenou k dokladu
					query = "select p.id from db_d_cash_book c, db_d_persons p where p.id = c.assigned_person and c.id=" + doc_id + "";
					// The join yields no row when the document has no assigned person, which the
					// else branch reports as 0.
					ResultSet rs6 = sp.connection.createStatement().executeQuery(query);
					rsh.setResultSet(rs6);
					if(rs6.next()){
						sp.out.println("<selected_assigned_person_id>" + rs6.getInt("id") + "</selected_assigned_person_id>");
					}
					else{
						sp.out.println("<selected_assigned_person_id>" + 0 + "</selected_assigned_person_id>");
					}


				}
				// novy doklad
				else if(sp.user.hasRight("can be account") && doc_id<-1){

					// A new document gets the same person list as an existing one, so the page can
					// offer a choice.
					String query = "select p.id, p.surname, p.name from db_d_employees e, db_d_persons p where p.id = e.person_id order by p.surname ";
					Statement st = sp.connection.createStatement();
					ResultSet rs = st.executeQuery(query);
					ResultSetHandler rsh = new ResultSetHandler(sp,rs);
					rsh.printAllData("person");

					// zadna prirazena osoba
					sp.out.println("<selected_assigned_person_id>" + 0 + "</selected_assigned_person_id>");


					int new_supplier = sp.getIdParameter("new_supplier");
					// Only positive ids look up a shortcut; 0 and negative values leave the
					// element out.
					if(new_supplier > 0){
						// zkratka dodavatele noveho dokladu, pokud je zadan
						query = "select shortcut from db_d_firms where id = " + new_supplier + "";
						st = sp.connection.createStatement();
						rs = st.executeQuery(query);
						rs.next();
						sp.out.println("<supplier_shortcut>" + escapeXml(rs.getString("shortcut")) + "</supplier_shortcut>");
					}

				}

				// vygeneruj seznam kategorii vydaju
				sp.out.println("<outcome_categories>");
				sp.out.println(CommonXMLParts.getOCsXML(sp, -1));
				sp.out.println("</outcome_categories>");

				sp.out.println("</show_cash_book>");
			}

			// Skipped when an exception is thrown; the handler then gets sp.
			sp.connection.close();
		}
		catch (Exception e){
			ExceptionHandler.process(sp, e);
		}
		// Closes the output on success and after error handling alike.
		sp.out.close(); // zavri vystup
	}

	// Servlet <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
	/**
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException if a servlet-specific error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST share processRequest.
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
		return "Short description";
	}// </editor-fold>
}
