/*
 * Servlet that sets the paid flag, paid amount and paid comment of one incoming invoice, for users
 * with the invoices supervisor right only. The reply is a pay_incomming_invoice element that
 * echoes the received parameters and holds ok when the update succeeds.
 */
package cz.seltanex.navigo.invoices;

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

public class PayIncommingInvoice extends HttpServlet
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
			sp = ServletInitializer.initialize (request, response);
			
			if (sp.user != null)
			{
				sp.out.println ("<pay_incomming_invoice>");
				// The echo comes before the rights check, so users without the right still get
				// their parameters back inside the element.
				sp.printReceivedParameters ();
				
				// only invoices supervisor can set invoice paid
				if (sp.user.hasRight ("is invoices supervisor"))
				{
					// All three columns are overwritten on every call, whichever parameters were
					// actually sent.
					String q = "update db_d_incomming_invoices set paid = ? , paid_amount = ? , paid_comment = ? where id = ? ";
					PreparedStatement s1 = sp.connection.prepareStatement (q);
					s1.setBoolean (1, sp.getBooleanParameter ("paid") );
					s1.setFloat (2, sp.getFloatParameter ("paid_amount") );
					s1.setString (3, sp.getStringParameter ("paid_comment") );
					s1.setInt (4, sp.getIdParameter ("invoice_id") );
					
					// A failing update is caught here, so its error goes to ExceptionHandler and
					// then the closing element and the connection close still run; ok appears only
					// when executeUpdate returns.
					try
					{
						s1.executeUpdate ();
						sp.out.println ("<ok/>");
					}
					catch (Exception ex) { ExceptionHandler.process (sp, ex); }
				}
				
				sp.out.println ("</pay_incomming_invoice>");
			}
			// Reached for every logged-in user and for an absent user alike; exceptions raised
			// earlier bypass it.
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
