/*
 * Moves an incoming invoice to a different supplier firm by rewriting its firm_id, and only users
 * with the invoices supervisor right can do this. The response echoes the invoice id and an ok
 * marker inside a change_incomming_invoice_supplier element, while other users get just the empty
 * element.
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

public class ChangeIncommingInvoiceSupplier extends HttpServlet {

    public void init(ServletConfig config)
            throws ServletException {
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
                sp.out.println("<change_incomming_invoice_supplier>");

                sp.printReceivedParameters();

                if (sp.user.hasRight("is invoices supervisor")) {
                    // The invoice id is the row key and the firm id is the new value, and both are
                    // bound through placeholders.
                    String query = "update db_d_incomming_invoices set firm_id = ? where id = ? ";
                    PreparedStatement statement = sp.connection.prepareStatement(query);
                    statement.setInt(1, sp.getIdParameter("firm_id"));
                    statement.setInt(2, sp.getIdParameter("invoice_id"));

                    // Errors from the update are reported inside the wrapper, so the closing
                    // element below is still printed; ok only follows an update of the invoice.
                    try {
                        if (statement.executeUpdate() > 0)
                            sp.out.println(new StringBuffer().append("<invoice_id>").append(sp.getIdParameter("invoice_id")).append("</invoice_id><ok/>").toString());
                    } catch (Exception ex) {
                        ExceptionHandler.process(sp, ex);
                    }
                }

                sp.out.println("</change_incomming_invoice_supplier>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            // Exceptions from initialisation or from preparing the statement are reported here. No
            // rollback is sent, since only one plain update is ever issued.
            ExceptionHandler.process(sp, ex);
        }

        sp.out.close();
    }

    /**
     * GET and POST are handled identically by processRequest.
     */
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
