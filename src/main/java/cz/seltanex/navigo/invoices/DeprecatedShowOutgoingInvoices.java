/*
 * Servlet that lists outgoing invoices as XML for a logged-in user, with optional filters on job,
 * consumer and unpaid status. It runs one query over db_d_outgoing_invoices. For each row the user
 * may see, it writes the invoice fields and then runs further lookups for the invoice type, the
 * creator, the consumer firm and the summed entry price. Row visibility and the can_be_changed
 * flag both come from the user's rights, and the invoices supervisor right overrides the per-job
 * checks.
 */
package cz.seltanex.navigo.invoices;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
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

public class DeprecatedShowOutgoingInvoices extends HttpServlet
{

	public void init (ServletConfig config) throws ServletException
	{
		super.init (config);
	}

	public void destroy ()
	{
	}

	protected void processRequest (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletProperties sp = null;
		try
		{
			// ServletInitializer supplies the output writer, the database connection and the
			// current user; with a null user nothing is written and only the connection is closed.
			sp = ServletInitializer.initialize (request, response);

			if (sp.user != null)
			{
				sp.out.println ("<show_outgoing_invoices>");
				sp.printSystemDataXML ();

				// The 'where true' lets each optional filter below be appended the same way,
				// always starting with 'and'.
				String q = "select * from db_d_outgoing_invoices ";
				q += "where true ";
				PreparedStatement s1;

				// Only id values above -1 add a filter, e.g. job_id 12 appends 'and job_id = 12'.
				int jobId = sp.getIdParameter ("job_id");
				int consumerId = sp.getIdParameter ("consumer_id");
				boolean notPaidOnly = sp.getBooleanParameter ("not_paid_only");

				if (jobId > -1) q += " and job_id = " + jobId + " ";
				if (consumerId > -1) q += " and consumer_id = " + consumerId + " ";
				if (notPaidOnly) q += " and paid=false ";

				q += "";

				// Echoes the filter parameters back so the client sees which ones applied.
				sp.out.println ("<used_parameters>");
				sp.printUsedIdParameter ("job_id");
				sp.printUsedIdParameter ("consumer_id");
				sp.printUsedParameter ("not_paid_only");
				sp.out.println ("</used_parameters>");

				s1 = sp.connection.prepareStatement (q);
				ResultSet rs1 = s1.executeQuery ();
				while (rs1.next ())
				{
					// Rows are filtered here rather than in SQL: a row is skipped unless the user
					// can see its job and firm or holds the invoices supervisor right.
					if (!sp.user.canSeeJobAndItsFirm (rs1.getInt ("job_id")) && !sp.user.hasRight ("is invoices supervisor")) continue;
					// Saved now because the price query at the end of the loop needs it after
					// several other lookups.
					int invoiceId = rs1.getInt ("id");

					String o = "";
					o += "<invoice>";

					o += "<id>" + rs1.getString ("id") + "</id>";
					o += "<consumer_name>" + escapeXml(rs1.getString ("consumer_name")) + "</consumer_name>";
					o += "<consumer_id>" + rs1.getString ("consumer_id") + "</consumer_id>";
					o += "<due_date>" + rs1.getString ("due_date") + "</due_date>";
					o += "<tax_date>" + rs1.getString ("tax_date") + "</tax_date>";
					o += "<creation_date>" + rs1.getString ("creation_date") + "</creation_date>";
					o += "<comment>" + escapeXml(rs1.getString ("comment")) + "</comment>";
					o += "<paid>" + escapeXml(rs1.getString ("paid")) + "</paid>";

					o += "";
					// The invoice element opened here stays open until the nested flag, type,
					// creator, consumer and price parts are written.
					sp.out.println (o);

					// Reuses jobId for the row's own job; the filter value is no longer needed
					// because the query has already run.
					jobId = rs1.getInt ("job_id");
					boolean canBeChanged = sp.user.hasAccountRights (jobId) || sp.user.hasRight ("is invoices supervisor");
					if (canBeChanged) sp.out.println ("<can_be_changed/>");

					// One extra query per invoice attaches its type; when no type row matches, no
					// type element is written.
					q = "select * from db_c_outgoing_invoice_types where id = ? ";
					PreparedStatement s2 = sp.connection.prepareStatement (q);
					s2.setInt (1, rs1.getInt ("type_id"));
					ResultSet rs2 = s2.executeQuery ();
					if (rs2.next ())
					{
						o = "<type>";

						o += "<id>" + rs2.getString ("id") + "</id>";
						o += "<name>" + escapeXml(rs2.getString ("name")) + "</name>";
						o += "<comment>" + escapeXml(rs2.getString ("comment")) + "</comment>";

						o += "</type>";
						o += "";

						sp.out.println (o);
					}

					sp.out.println ("<created_by>");
					sp.out.println (CommonXMLParts.employeeData (sp.connection, rs1.getInt ("created_by")));
					sp.out.println ("</created_by>");

					// Consumer details are nested only when the user may see that firm.
					if (sp.user.canSeeFirm (rs1.getInt ("consumer_id")))
					{
						sp.out.println ("<consumer>");
						sp.out.println (CommonXMLParts.shortFirmData (sp.connection, rs1.getInt ("consumer_id")));
						sp.out.println ("</consumer>");
					}

					// An aggregate without grouping always returns one row, so price is always
					// written; with no entries the sum is null.
					q = "select sum (price) from db_d_outgoing_invoice_entries where invoice_id = ? ";
					PreparedStatement s3 = sp.connection.prepareStatement (q);
					s3.setInt (1, invoiceId);
					ResultSet rs3 = s3.executeQuery ();
					if (rs3.next ())
					{
						o = "<price>";
						o += escapeXml(rs3.getString ("sum"));
						o += "</price>";
						o += "";

						sp.out.println (o);
					}

					sp.out.println ("</invoice>");
				}

				sp.out.println ("</show_outgoing_invoices>");
			}
			// The connection is closed only on the success path; exceptions go straight to
			// ExceptionHandler.
			sp.connection.close ();
		}
		catch (Exception ex) { ExceptionHandler.process (sp, ex); }
		sp.out.close ();
	}

	protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest (request, response);
	}
	protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest (request, response);
	}
	public String getServletInfo ()
	{
		return "Short description";
	}
}
