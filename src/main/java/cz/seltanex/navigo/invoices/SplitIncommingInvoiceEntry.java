/*
 * Splits one incoming-invoice entry in two. It inserts a new unauthorised entry with the given
 * text, prices, job, category and accounting date, lowers the old entry's prices by the new
 * amounts, and marks the invoice as not authorised. The work runs only when invoice_id is
 * non-negative, the accounting date is given and the user holds both required rights. All
 * statements go in a single begin/commit string. When an exception reaches the outer catch, a
 * rollback is sent before the error is reported.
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

public class  SplitIncommingInvoiceEntry extends HttpServlet {
    
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    public void destroy() {
        
    }
    
    /**
     * <ok/> is printed only after the update succeeds, and the closing tag is printed even when
     * the checks fail.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        ServletProperties sp = null;
        
        try {
            sp = ServletInitializer.initialize(request, response);
            
            if (sp.user != null) {
                sp.out.println("<split_incomming_invoice_entry>");
                sp.printReceivedParameters   ();
                
                int idParameter = sp.getIdParameter   ("invoice_id");
                String dateString = sp.getDateString   ("accounting_date_day", "accounting_date_month", "accounting_date_year");
                // kontrola jestli proběhlo vše v pořádku
                if(idParameter > -1 &&
                        // kontrola práv
                        sp.user.hasRight("is invoices supervisor") &&
                        dateString != null &&
                        sp.user.hasRight("can split incomming invoice entry")){
                    
                    
                    // One string carries begin, the insert, two updates and commit. The
                    // placeholders are numbered across the whole string: 1 to 8 belong to the
                    // insert and 9 to 11 to the first update. The invoice id in the last update is
                    // appended as an int.
                    String s = new StringBuffer().
                            append("begin;").
                            append("insert into ").
                            append("db_d_incomming_invoice_entries (invoice_id, text, price, price_with_vat, job_string, job_id, authorised, category_id, accounting_date) values ( " +
                            "? , " + // 1 - invoice_id
                            "? , " + // 2 - text
                            "? , " + // 3 - price
                            "? , " + // 4 - price_with_vat
                            "? , " + // 5 - job_string
                            "? , " + // 6 - job_id
                            "false," + // authorised
                            "?," + // 7 - category_id
                            "?" + // 8 - accounting_date
                            "); ").
                            // update staré položky
                            append("update db_d_incomming_invoice_entries set price = ?, price_with_vat = ? where id = ? ; ").
                            // a u faktury má být po splitnutí authorised false...
                            append("update db_d_incomming_invoices set authorised = false where id = ").append(idParameter).append(";").
                            append("commit;").
                            append("").toString();
                    // A single statement object runs the whole transaction text in one
                    // executeUpdate call.
                    PreparedStatement statement = sp.connection.prepareStatement(s);
                    
                    statement.setInt   (1, idParameter);
                    statement.setString(2, sp.getStringParameter("text"));
                    statement.setFloat (3, sp.getFloatParameter("price"));
                    statement.setFloat (4, sp.getFloatParameter("price_with_vat"));// cena s DPH
                    
                    // Parameter 5 is set again in both branches below, so this value is always
                    // replaced.
                    statement.setString(5, sp.getStringParameter("job_string"));
                    
                    // pokud jobstring odpovídá zakázce, uloží se i její id
                    int idFromJobString = sp.commonDataHelper.getIdFromJobString(sp.getStringParameter("job_string"));
                    // A job string that resolves to a job stores both the string and the id.
                    // Otherwise job_id is null and the trimmed string is kept as "R" or wrapped in
                    // markers: "abc " becomes " ?? abc ?? ".
                    if(idFromJobString > -1) {
                        statement.setString(5, sp.getStringParameter("job_string"));
                        statement.setInt   (6, idFromJobString);
                        
                    } else {
                        // ořízne okolní mezery
                        String s1 = sp.getStringParameter("job_string").trim();
                        if(s1.equals("R")) {
                            statement.setString(5, "R");
                        } else {
                            // jinak se job string obalí otazníky
                            statement.setString(5,
                                    new StringBuffer().append(" ?? ").append(s1).append(" ?? ").toString());
                        }
                        statement.setString(6, null);
                    }
                    
                    // 7 - category_id
                    if(sp.getIntParameter("outcome_category") == -1) {
                        statement.setString(7, null);
                    } else {
                        statement.setInt   (7, sp.getIntParameter("outcome_category"));
                    }
                    // 8 - accounting_date
                    statement.setString(8, dateString);// accounting_date
                    
                    // cena snížená o novou položku
                    statement.setFloat (9,  sp.getFloatParameter("old_price") - sp.getFloatParameter("price"));
                    statement.setFloat (10, sp.getFloatParameter("old_price_with_vat") - sp.getFloatParameter("price_with_vat"));
                    statement.setInt   (11, sp.getIntParameter("old_invoice_entry_id"));
                    // A failure inside the transaction is reported here, so <ok/> is skipped but
                    // processing continues to the closing tag.
                    try {
                        statement.executeUpdate();
                        sp.out.println( "<ok/>" );
                    } catch (Exception e) {
                        ExceptionHandler.process(sp,e);
                    }
                    
                }
                sp.out.println("</split_incomming_invoice_entry>");
            }
            
            sp.connection.close();
        } catch(Exception e) {
            // Sends an explicit rollback, because begin was issued inside the SQL text. A failure
            // of the rollback itself is reported before the original exception.
            try {
                sp.connection.createStatement().executeUpdate("rollback");
            } catch (Exception e1) {
                ExceptionHandler.process(sp,e1);
            }
            
            ExceptionHandler.process(sp,e);
        }
        sp.out.close();
    }
    
    /**
     * GET and POST are handled identically through processRequest.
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
