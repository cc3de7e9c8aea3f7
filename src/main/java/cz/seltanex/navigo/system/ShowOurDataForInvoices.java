/*
 * Returns XML listing every row of the company's own invoicing data. This includes the name, VAT
 * and company ids, bank account, IBAN, address and a default flag. ServletInitializer supplies sp
 * with the user, connection and writer. The rows are printed only for users holding either of two
 * rights; anyone else receives an access_denied element inside the same root element.
 */
package cz.seltanex.navigo.system;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowOurDataForInvoices extends HttpServlet {


    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy(){

    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            // Without a user, nothing is written and only the connection and writer are closed.
            if (sp.user != null){
                sp.out.println("<show_our_data_for_invoices>");
                sp.printSystemDataXML();
                // Holding either right is enough. A user with neither still receives the root
                // element and system data, plus the access_denied marker.
                if (sp.user.hasRight("can change rights") || sp.user.hasRight("is invoices supervisor")){
                    // There is no WHERE clause, so every stored data set is returned, including
                    // non-default ones.
                    String q = "select * from db_d_outgoing_invoices_our_data ";
                    ResultSet ourDataRows = sp.connection.createStatement().executeQuery(q);
                    // The handler is bound to this one result set. printNode then takes column
                    // names from it for the current row.
                    ResultSetHandler rsh = new ResultSetHandler(sp, ourDataRows);
                    while (ourDataRows.next() ){
                        sp.out.println("<our_data_set>");
                        rsh.printNode("id");
                        rsh.printNode("name");
                        rsh.printNode("info");
                        rsh.printNode("vat_number");
                        rsh.printNode("company_id");
                        rsh.printNode("bank_account");
                        rsh.printNode("street");
                        rsh.printNode("number");
                        rsh.printNode("zip_code");
                        rsh.printNode("city");
                        rsh.printNode("state");
                        rsh.printNode("comment");
                        rsh.printNode("iban");
                        // default_value goes through printBooleanNode, unlike the other columns,
                        // which all use printNode.
                        rsh.printBooleanNode("default_value");
                        sp.out.println("</our_data_set>");
                    }
                }
                else {
                    sp.out.println("<access_denied/>");
                }
                sp.out.println("</show_our_data_for_invoices>");
            }
            // The connection is closed on the normal path, including the access_denied case.
            sp.connection.close();
        }
        catch (Exception ex){
            // Exceptions go to ExceptionHandler, and the writer is then closed below.
            ExceptionHandler.process(sp, ex);
        }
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
