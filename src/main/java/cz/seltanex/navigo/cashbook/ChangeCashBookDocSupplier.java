/*
 * Reassigns the supplier of one cash book document and answers with an XML-like element written
 * through the ServletProperties returned by ServletInitializer.initialize; GET and POST are
 * handled the same way. For a logged-in user the received parameters are echoed. Only a user with
 * the "is invoices supervisor" right gets the database change, which deletes the document's
 * authorised amounts and sets the new supplier inside one begin/commit script. Exceptions from the
 * whole flow go to ExceptionHandler.process, and the output stream is closed afterwards.
 */
package cz.seltanex.navigo.cashbook;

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

public class ChangeCashBookDocSupplier extends HttpServlet {


    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;

        try {

            sp = ServletInitializer.initialize(request, response);

            // With no user nothing is written here, and only the connection and the output are
            // closed.
            if (sp.user != null) {
                sp.out.println("<change_cash_book_doc_supplier>");

                sp.printReceivedParameters();

                // This id is concatenated into the delete statement, while the update receives it
                // again through the second placeholder.
                int idParameter = sp.getIdParameter("cash_book_doc_id");

                if (sp.user.hasRight("is invoices supervisor")) {

                    // changing the supplier drops all existing authorisations of the document
                    String s = new StringBuffer()
                  .append("begin;")
                  .append("delete from db_d_authorised_cash_book_amounts where cash_book_id = ")
                  .append(idParameter).append("; ")
                  .append("update db_d_cash_book set supplier = ? where id = ? ; ")
                  .append("commit; ").toString();

                    PreparedStatement statement = sp.connection.prepareStatement(s);

                    // A negative new_supplier binds SQL null, which clears the supplier; for
                    // example -1 stores null and 7 stores 7.
                    if (sp.getIdParameter("new_supplier") < 0) {
                        statement.setString(1, null);
                    } else {
                        statement.setInt(1, sp.getIdParameter("new_supplier"));
                    }

                    statement.setInt(2, sp.getIdParameter("cash_book_doc_id"));

                    // The ok element follows the update, so a failing update leaves no ok in the
                    // response, only what ExceptionHandler.process writes.
                    try {
                        statement.executeUpdate();
                        sp.out.println("<cash_book_doc_id>" + sp.getIdParameter("cash_book_doc_id") + "</cash_book_doc_id><ok/>");
                    } catch (Exception e) {
                        ExceptionHandler.process(sp, e);
                    }
                }

                // Users without the right still get the opening and closing element, but no ok.
                sp.out.println("</change_cash_book_doc_supplier>");
            }
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }

        sp.out.close();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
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
