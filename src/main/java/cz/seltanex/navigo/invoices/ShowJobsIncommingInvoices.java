/*
 * Servlet that writes an XML report of the expense documents charged to one job: incoming invoices
 * and cash-book expenses. Both GET and POST go to processRequest. processRequest gets a
 * ServletProperties from ServletInitializer and uses its writer, connection, user and parameter
 * helpers throughout. After echoing the filter parameters, it takes one of two paths: a numeric
 * job id selects documents tied to that job, while the literal job id "R" selects documents with
 * no job, filtered by date. ResultSetHandler turns each document row into XML, and the report ends
 * with the outcome categories list.
 */
package cz.seltanex.navigo.invoices;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;
import cz.seltanex.navigo.jobsandactions.JobsAndActionsXMLFactory;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowJobsIncommingInvoices extends HttpServlet {
	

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
			
			// Without a logged-in user or the incoming-invoices module installed, nothing is
			// written, but the connection is still closed below.
			if (sp.user != null && sp.isInstalled("incomming_invoices")) {
				sp.out.println("<show_job_incomming_invoices>");
				sp.printSystemDataXML();
				
				// The request's filter values are echoed back inside used_parameters whichever
				// branch runs later, even when neither branch matches.
				sp.out.println("<used_parameters>");				
				sp.printUsedIdParameter("job_id");				
				sp.printUsedParameter("only_invoices");
				sp.printUsedParameter("only_cash_book_docs");
				
				sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");										
				sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
				sp.printUsedParameter("outcome_category");
				
				sp.out.println("</used_parameters>");
				
				int job_id = sp.getIdParameter("job_id");

				// Only ids above -1 reach this branch, and the user needs either account rights on
				// this job or the general money right. A numeric id that fails the rights check
				// falls to the else-if, where it does not equal "R", so no documents are printed.
				if (job_id > -1 && (sp.user.hasAccountRights(job_id) || sp.user.hasRight("can see money in jobs"))) {
					JobsAndActionsXMLFactory.printMainJobData(sp, job_id);					

					// The number column takes the third and fourth characters of the year and
					// left-pads the number with zeros to four digits: year '2015' and number '7'
					// give '15' + '000' + '7' = '150007'. Each CASE turns the null that sum
					// returns for no matching entries into 0. authorised_amount is the authorised
					// part booked to this job, and total_authorised_amount is the authorised part
					// over all jobs. sum_price and sum_price_with_vat have no such default and
					// stay null for an invoice without entries.
					String readQuery = "select f.shortcut, i.*, (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number, " +
							"  case when ((select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true and job_id = " + job_id + ") is null) then " +
							"     0 " +
							"   else" +
							"     (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true and job_id = " + job_id + ")" +							
							"   end as authorised_amount, " +
							"  case when ((select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true) is null) then " +
							"     0 " +
							"   else" +  
							"     (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true)" +
							"  end as total_authorised_amount," +
							"  (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id) as sum_price," +
							"  (select sum(price_with_vat) from db_d_incomming_invoice_entries where invoice_id = i.id) as sum_price_with_vat " +							
							"from db_d_incomming_invoices i, db_h_incomming_invoice_numbers n , db_d_firms f " +
							"where n.invoice_id = i.id and f.id = i.firm_id" +
							"  and (i.id in (select invoice_id from db_d_incomming_invoice_entries where job_id = " + job_id + ")) ";
					
					
					// Appending a constant false condition keeps the query valid but returns no
					// invoice rows, so only cash-book documents are listed.
					if (sp.getBooleanParameter("only_cash_book_docs"))
						readQuery += " and false ";
					
					readQuery += "";
					
					System.out.println("query: " + readQuery);
										
					Statement ps = sp.connection.createStatement();
					ResultSet rs = ps.executeQuery(readQuery);
					ResultSetHandler rsh = new ResultSetHandler(sp, rs);
					
					// Rows are printed one at a time rather than with printAllData because each
					// invoice element also nests its assigned jobs.
					while (rs.next()) {
						sp.out.println("<incomming_invoice>");
						rsh.printRow();
						
						// Runs once per invoice, keyed by the id column from i.*. It lists each
						// job linked to the invoice with its account person, the job number as
						// year/zero-padded number, and the job id, sorted by surname then name.
						String accountsQuery =
							"select p.id as account_id, p.name, p.surname, (select n.year || '/' || substring('0000',0,5-char_length(n.number)) || n.number) as number, n.job_id as id from db_d_persons p, db_d_jobs j, db_h_job_numbers n, db_h_incomming_invoice_jobs ij " +  
							"where p.id = j.account_id and j.id = ij.job_id and ij.job_id = n.job_id and ij.invoice_id = " + rs.getString("id") + " " +
							"order by p.surname||p.name " +
							"";
						
						Statement jobPs = sp.connection.createStatement();
						ResultSet jobRs = jobPs.executeQuery(accountsQuery);
						ResultSetHandler jobRsh = new ResultSetHandler(sp, jobRs);
						
						jobRsh.printAllData("assigned_job");
						
						sp.out.println("</incomming_invoice>");						
					}
					
					
					
					// Cash-book rows must be expenses (expense > 0) and belong to the job either
					// directly through c.job_id or through an authorised amount for it. The outer
					// join keeps entries whose supplier matches no firm, with null firm columns.
					// Authorised sums default to 0 as in the invoice query.
					readQuery = "select f.shortcut, f.id as firm_id, c.*, (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number, " +
							"  case when ((select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id and a.job_id = " + job_id + ") is null) then " +
							"     0 " +
							"   else" +
							"     (select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id and a.job_id = " + job_id + ")" +							
							"   end as authorised_amount, " +
							"  case when ((select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id) is null) then " +
							"     0 " +
							"   else" +  
							"     (select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id)" +
							"   end as total_authorised_amount " +							
							"from db_d_cash_book c left outer join db_d_firms f on (f.id = c.supplier), db_h_cash_book_numbers n " +
							"where n.cash_book_id = c.id and c.expense > 0 " +
							"  and (c.job_id = " + job_id + " or c.id in (select cash_book_id from db_d_authorised_cash_book_amounts where job_id = " + job_id + ")) ";
					
					// Mirrors only_cash_book_docs: with only_invoices set, the cash-book list
					// comes back empty.
					if (sp.getBooleanParameter("only_invoices"))
						readQuery += " and false ";					
										
					Statement ps2 = sp.connection.createStatement();
					ResultSet rs2 = ps2.executeQuery(readQuery);
					ResultSetHandler rsh2 = new ResultSetHandler(sp, rs2);
					
					rsh2.printAllData("cash_book");
					
				}
				else if (sp.getStringParameter("job_id").trim().equals("R") 
						&& sp.user.hasRight("can see money in jobs")) {
					// Reached when job_id is the literal "R" after trimming and the user has the
					// general money right. Invoices qualify by job_string 'R' or by an authorised
					// amount with no job, and authorised_amount sums only authorised entries whose
					// job_id is null.
					String readQuery = "select f.shortcut, i.*, (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number, " +
							"  case when ((select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true and job_id is null) is null) then " +
							"     0 " +
							"   else" +
							"     (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true and job_id is null)" +							
							"   end as authorised_amount, " +
							"  case when ((select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true) is null) then " +
							"     0 " +
							"   else" +  
							"     (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id and authorised = true)" +
							"  end as total_authorised_amount," +
							"  (select sum(price) from db_d_incomming_invoice_entries where invoice_id = i.id) as sum_price," +
							"  (select sum(price_with_vat) from db_d_incomming_invoice_entries where invoice_id = i.id) as sum_price_with_vat " +							
							"from db_d_incomming_invoices i, db_h_incomming_invoice_numbers n , db_d_firms f " +
							"where n.invoice_id = i.id and f.id = i.firm_id" +
							"  and (i.job_string = 'R' or i.id in (select invoice_id from db_d_authorised_invoice_amounts where job_id is null)) ";
					
					// Either bound may be null, and each is applied only when present: invoices
					// are filtered by due_date, cash-book entries by creation_date.
					String fd = sp.getDateString("from_day", "from_month", "from_year");
					String td = sp.getDateString("to_day", "to_month", "to_year");
					
					if (fd != null)
						readQuery += " and i.due_date >= " + fd; 
										
					if (td != null)
						readQuery += " and i.due_date <= " + td;
										
					if (sp.getBooleanParameter("only_cash_book_docs"))
						readQuery += " and false ";
					
					readQuery += "";
					
					Statement ps = sp.connection.createStatement();
					ResultSet rs = ps.executeQuery(readQuery);
					ResultSetHandler rsh = new ResultSetHandler(sp, rs);
					
					// Unlike in the numeric branch, invoices here are printed without their
					// assigned jobs.
					rsh.printAllData("incomming_invoice");
					
					// Same shape as the job cash-book query, but authorised amounts count only
					// those with a null job.
					String readQuery2 = "select f.shortcut, f.id as firm_id, c.*, (substring(n.year,3,2) || substring('0000',0,5-char_length(n.number)) || n.number) as number, " +
							"  case when ((select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id and a.job_id is null) is null) then " +
							"     0 " +
							"   else" +
							"     (select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id and a.job_id is null)" +							
							"   end as authorised_amount, " +
							"  case when ((select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id) is null) then " +
							"     0 " +
							"   else" +  
							"     (select sum(amount) from db_d_authorised_cash_book_amounts a where a.cash_book_id = c.id)" +
							"   end as total_authorised_amount " +							
							"from db_d_cash_book c left outer join db_d_firms f on (f.id = c.supplier), db_h_cash_book_numbers n  " +
							"where n.cash_book_id = c.id and c.expense > 0 " +
							"  and (c.job_string = 'R' or c.id in (select cash_book_id from db_d_authorised_cash_book_amounts where job_id is null)) ";
					
					if (fd != null)
						readQuery2 += " and c.creation_date >= " + fd; 
										
					if (td != null)
						readQuery2 += " and c.creation_date <= " + td;
					
					if (sp.getBooleanParameter("only_invoices"))
						readQuery2 += " and false ";
										
					Statement ps2 = sp.connection.createStatement();
					ResultSet rs2 = ps2.executeQuery(readQuery2);
					ResultSetHandler rsh2 = new ResultSetHandler(sp, rs2);
					
					rsh2.printAllData("cash_book");
				}
				
				
				// print outcome categories
				sp.out.println("<outcome_categories>");
				// The outcome categories and the closing root tag are written after either branch,
				// or after neither, so the root element is closed for every permitted user.
				sp.out.println(CommonXMLParts.getOCsXML(sp, -1));
				sp.out.println("</outcome_categories>");
				sp.out.println("</show_job_incomming_invoices>");
			}
			
			// Reached only when no exception occurred; on failure, control jumps to
			// ExceptionHandler.process with the same ServletProperties.
			sp.connection.close();
			
		} catch (Exception e) {
			ExceptionHandler.process(sp, e);
		}
		
		// The writer is closed on both the normal and the exception path.
		sp.out.close();
    }

   
    /**
     * GET and POST are handled identically by the shared processRequest.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.processRequest(request, response);		
    }

   
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.processRequest(request, response);		
    }

    public String getServletInfo() {
        return "Short description";
    }
}
