/*
 * Builds an XML page for the cash book: the request's filter parameters, a filtered list of cash
 * book documents, the chosen supplier, the employee lists, the overall balance and the outcome
 * categories. processRequest reads everything through the ServletProperties object returned by
 * ServletInitializer, writes XML to its output and runs its queries on its connection. GET and
 * POST take the same path. Nothing is written unless a user is present, and the document list also
 * needs the "can be account" right.
 */
package cz.seltanex.navigo.cashbook;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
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

/**
 * Servlet zobrazujici pokladni knihu
 */
public class ShowCashBook extends HttpServlet {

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

			// Everything below, including output, parameters, user and connection, comes from this
			// object.
			sp = ServletInitializer.initialize(request, response);

			// With no user nothing is printed, but the connection is still closed and the output
			// still closed.
			if(sp.user != null){

				sp.out.println("<show_cash_book>");
				sp.printSystemDataXML();
				// Echoes the request's filter values back into the XML, so the page can show the
				// filters that produced the list.
				sp.out.println("<used_parameters>");
				sp.printUsedParameter("with_authorised");
				sp.printUsedParameter("not_authorised");
				sp.printUsedParameter("with_deleted");
				sp.printUsedParameter("search_type");
				sp.printUsedParameter("supplier_id");
				sp.printUsedIdParameter("account_id");
				sp.printUsedParameter("firm_id");
				sp.printUsedParameter("sort_by");
				sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
				sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
				sp.printUsedParameter("show_R_only");
				sp.printUsedParameter("possible_account_id");
				sp.printUsedIntegerParameter("min_income");
				sp.printUsedIntegerParameter("max_income");
				sp.printUsedIntegerParameter("min_expense");
				sp.printUsedIntegerParameter("max_expense");
				sp.printUsedParameter("outcome_category");
				sp.out.println("</used_parameters>");

				// Only the document list needs this right; the supplier, employees, balance and
				// categories below are printed for any user.
				if (sp.user.hasRight("can be account")){

					// Each row gets authorised_amount, the sum of its authorised amounts, or 0
					// when it has none. number is the third and fourth characters of the year
					// followed by the number, prefixed with zeros from '0000'. For a two-digit
					// number the substring count is 5-2=3. Jobs and persons are joined so the
					// possible_account_id filter can test p.id. "where true" lets every filter
					// below start with " and".
					String query = "select c.*, " +
							" f.shortcut, " +
							"   case when ((select sum(amount) from db_d_authorised_cash_book_amounts where cash_book_id = c.id) is null) then " +
							"     0 " +
							"   else " +
							"    (select sum(amount) from db_d_authorised_cash_book_amounts where cash_book_id = c.id) " +
							"  end as authorised_amount, " +
							"(substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number, " +
							"(select (surname || ' ' || name) as person from db_d_persons where id = c.assigned_person) as person " +
							"from db_d_cash_book c " +
							"join db_h_cash_book_numbers n on (n.cash_book_id = c.id) " +
							"left outer join db_d_firms f on (f.id = c.supplier) " +
							"left outer join db_d_jobs j on (j.id = c.job_id) " +
							"left outer join db_d_persons p on (p.id = j.account_id) " +
							"where true ";

					sp.getBooleanParameter("with_authorised");
					sp.getBooleanParameter("not_authorised");

					// filtr podle kategorie vydaju
					int outcome_category = sp.getIntParameter("outcome_category");

					// A value of -1 means no category filter. Otherwise the chosen category and
					// every child listed for it in the families table are matched.
					if(outcome_category != -1){
						// zobraz i doklady z podrizenych kategorii zvolene kategorie
						query += " and (c.category_id = " + outcome_category + " or c.category_id in (select child from db_h_outcome_category_families where parent = " + outcome_category + "))" + " ";
					}


					// A null Integer skips its bound. For example, min_income=100 with max_income
					// absent adds only "c.income >= 100".
					Integer min_income = sp.getIntegerParameter("min_income");

					if(min_income != null){
						query += " and c.income >= " + min_income + " ";
					}

					Integer max_income = sp.getIntegerParameter("max_income");

					if(max_income != null){
						query += " and c.income <= " + max_income + " ";
					}

					Integer min_expense = sp.getIntegerParameter("min_expense");

					if(min_expense != null){
						query += " and c.expense >= " + min_expense + " ";
					}

					Integer max_expense = sp.getIntegerParameter("max_expense");

					if(max_expense != null){
						query += " and c.expense <= " + max_expense + " ";
					}

					if(sp.getIdParameter("possible_account_id")>-1){
						query += " and p.id = " + sp.getIdParameter("possible_account_id") + " " + "";
					}

					// Deleted documents are excluded unless with_deleted is set.
					if (!sp.getBooleanParameter("with_deleted")){
						query += " and c.deleted = false " + "";
					}

					if(sp.getIdParameter("supplier_id")>-1){
						query += " and c.supplier = " + sp.getIdParameter("supplier_id") + " " + "";
					}

					String from_date = sp.getDateString("from_day", "from_month", "from_year");
					String to_date = sp.getDateString("to_day", "to_month", "to_year");

					// A null date skips that end of the range, so only one end may be limited.
					if (from_date != null){
						query += " and tax_date >= " + from_date + "";
					}

					if (to_date != null){
						query += " and tax_date <= " + to_date + "";
					}

					String search_type = sp.getStringParameter("search_type");

					// Only an empty string skips the type filter.
					if (search_type.length()>0){
						// typ se do dotazu predava jako parametr
						query += " and type = ?";
						// The raw parameter is escaped before it is echoed, because it is user
						// text placed inside an element.
						sp.out.println("<search_type>" + escapeXml(search_type) + "</search_type>");
					}

					if (sp.getBooleanParameter("show_R_only")){
						query += " and job_string ='R' " + "";
					}

					if (sp.getIdParameter("account_id")>-1){
						query += " and assigned_person = " + sp.getIdParameter("account_id") + " " + "";
					}

					// The statement holds at most one placeholder, for the type. Its binding must
					// follow the same test as where the "?" was appended, or the parameter count
					// would not match.
					PreparedStatement st = sp.connection.prepareStatement(query);
					if (search_type.length()>0){
						st.setString(1, search_type);
					}
					ResultSet rs = st.executeQuery();
					ResultSetHandler rsh = new ResultSetHandler(sp,rs);
					// Each row of the filtered list is printed as a cash_book_doc element.
					rsh.printAllData("cash_book_doc");
				}


				// z parametrů umí vygenerovat dodavatele, ktery je vybran
				if(sp.getStringParameter("supplier_id") != null){
					// Prints the chosen supplier's shortcut so the page can show the chosen
					// supplier by name.
					String query = "select shortcut from db_d_firms where id = " + sp.getIdParameter("supplier_id") + "";
					Statement st = sp.connection.createStatement();
					ResultSet rs = st.executeQuery(query);
					ResultSetHandler rsh = new ResultSetHandler(sp,rs);
					rsh.printAllData("selected_supplier");
				}

				// Lists the employees ordered by surname, printed as account elements.
				String query = "select p.id, p.surname, p.name from db_d_employees e, db_d_persons p where p.id = e.person_id order by p.surname ";
				Statement st = sp.connection.createStatement();
				ResultSet rs = st.executeQuery(query);
				ResultSetHandler rsh = new ResultSetHandler(sp,rs);
				rsh.setResultSet(rs);
				rsh.printAllData("account");


				// ted získej zustatek uctu
				query = "select sum(income) - sum(expense) as balance from db_d_cash_book where deleted = false ";
				Statement st3 = sp.connection.createStatement();
				ResultSet rs3 = st3.executeQuery(query);
				// An aggregate without GROUP BY always returns one row. With no matching rows both
				// sums are NULL, so balance is null and the element holds the text "null".
				rs3.next();
				String balance = rs3.getString("balance");
				rsh.printAllData("account");

				sp.out.println("<balance>" + balance + "</balance>");

				// Lists the same employees a second time, inside possible_accounts as employee
				// elements, for the possible_account_id choice.
				query = "select p.id, p.name, p.surname from db_d_persons p, db_d_employees e where p.id = e.person_id order by surname ";
				Statement st2 = sp.connection.createStatement();
				ResultSet rs2 = st2.executeQuery(query);
				ResultSetHandler rsh2 = new ResultSetHandler(sp,rs2);
				sp.out.println("<possible_accounts>");
				rsh2.printAllData("employee");
				sp.out.println("</possible_accounts>");


				// vygeneruj seznam kategorii vydaju
				sp.out.println("<outcome_categories>");
				sp.out.println(CommonXMLParts.getOCsXML(sp, -1));
				sp.out.println("</outcome_categories>");

				sp.out.println("</show_cash_book>");
			}

			// Reached only when nothing threw; on an exception the handler receives sp instead.
			sp.connection.close();
		}
		catch (Exception e){
			ExceptionHandler.process(sp, e);
		}
		// Runs on both paths, so the response is always closed.
		sp.out.close(); // zavri vystup
	}

	/**
	 * Převede text na obsah XML elementu
	 * @param text vstupní text
	 * @return text s nahrazenými znaky XML
	 */
	private static String escapeXml(String text) {
		// The builder starts at the input length and grows as entities are added. For example,
		// "a<b" becomes "a&lt;b".
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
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
		// GET and POST both go through processRequest, so parameters are read the same way for
		// either method.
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
