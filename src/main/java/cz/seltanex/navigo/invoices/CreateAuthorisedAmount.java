/*
 * Records an authorised partial amount of an incoming invoice against a job, and marks the invoice
 * authorised once the recorded amounts cover its price. The job string is either the literal R,
 * which is stored with no job, or a year/number pair looked up in db_h_job_numbers. A job found
 * that way may be used only while it is not marked finished. The insert, the remaining-sum check
 * and the optional flag update run on one connection between a begin and an explicit commit, and
 * any exception in the outer block sends a rollback before it is reported.
 */
package cz.seltanex.navigo.invoices;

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

public class CreateAuthorisedAmount extends HttpServlet {

    @Override
    public void init(ServletConfig config)
            throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<create_authorised_amount>");

                sp.printReceivedParameters();

                String jobString = sp.getStringParameter("job_string").trim();
                // canAuthoriseAmount judges permission from the job string alone. When it refuses,
                // the failed marker carrying the missing job string note is printed.
                if (jobString != null && sp.user.canAuthoriseAmount(jobString)) {
                    // ok means the job string resolved to R or to a known year/number, and
                    // canAuthorise means the resolved job is not finished. Both must be true
                    // before anything is inserted.
                    boolean ok = false;
                    boolean canAuthorise = false;
                    String jobIdString = null;
                    if (jobString.equals("R")) {
                        jobIdString = null;
                        ok = true;
                        canAuthorise = true;
                    }
                    int year;
                    int number;
                    // Parsing splits at the first slash, so 19/42 gives year 19 and number 42. For
                    // R, indexOf returns -1 and substring(0, -1) throws, and the catch keeps the
                    // flags set above. Non-numeric parts also throw, which leaves both flags
                    // false.
                    try {
                        String yearString = jobString.substring(0, jobString.indexOf("/"));
                        String numberString = jobString.substring(jobString.indexOf("/") + 1);
                        year = Integer.parseInt(yearString);
                        number = Integer.parseInt(numberString);
                        String query = "select job_id from db_h_job_numbers where year = " + year + " and number = " + number;
                        ResultSet jobNumberResult = sp.connection.createStatement().executeQuery(query);
                        if (jobNumberResult.next()) {
                            jobIdString = jobNumberResult.getString("job_id");
                            ok = true;
                            String finishedQuery = "select finished from db_d_jobs where id = ? ";
                            PreparedStatement finishedStatement = sp.connection.prepareStatement(finishedQuery);
                            finishedStatement.setInt(1, jobNumberResult.getInt("job_id"));
                            ResultSet finishedResult = finishedStatement.executeQuery();
                            // A job number that points at no jobs row is treated as authorisable.
                            if (finishedResult.next()) {
                                if (finishedResult.getBoolean("finished") == false) {
                                    canAuthorise = true;
                                }
                            } else {
                                canAuthorise = true;
                            }
                        }
                    } catch (Exception ex) {
                        //expected
                    }

                    // If either flag is false, nothing is written and no ok marker appears, only
                    // the wrapper element.
                    if (ok && canAuthorise) {
                        // The begin is sent together with the insert, so the select and the update
                        // below run in the same transaction until the commit.
                        String query = "begin; insert into db_d_authorised_invoice_amounts ( "
                                + " job_id, invoice_id, amount, comment, authorised_by, date_of_authorisation ) "
                                + " values ( ? , ? , ? , ? , ? , 'now' );";
                        PreparedStatement insertStatement = sp.connection.prepareStatement(query);
                        // jobIdString holds the job_id column read as text, or null for R, and it
                        // is bound as a string.
                        insertStatement.setString(1, jobIdString);
                        insertStatement.setInt(2, sp.getIdParameter("invoice_id"));
                        insertStatement.setFloat(3, sp.getFloatParameter("amount"));
                        insertStatement.setString(4, sp.getStringParameter("comment"));
                        insertStatement.setInt(5, sp.user.getId());
                        insertStatement.executeUpdate();

                        // Remaining is the price minus the sum of all amounts for this invoice,
                        // including the one just inserted. With a price of 1000, amounts of 600
                        // and 400 give 0, which sets authorised to true, while 600 alone leaves
                        // 400 and the flag unchanged.
                        query = "select i.price - sum(a.amount) as sum from db_d_incomming_invoices i, db_d_authorised_invoice_amounts a where i.id = a.invoice_id and i.id = " + sp.getIdParameter("invoice_id") + " group by i.id, i.price;";
                        ResultSet sumResult = sp.connection.createStatement().executeQuery(query);
                        // When the invoice row exists, the amount just inserted guarantees that
                        // this grouped query returns a row.
                        sumResult.next();
                        if (sumResult.getFloat("sum") <= 0f) {
                            query = "update db_d_incomming_invoices set authorised = true where id = " + sp.getIdParameter("invoice_id");
                            sp.connection.createStatement().executeUpdate(query);
                        }
                        sp.connection.createStatement().executeUpdate("commit");
                        sp.out.println("<ok/>");
                    }
                } else {
                    sp.out.println("<failed/><!-- missing job string -->");
                }

                sp.out.println("</create_authorised_amount>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            try {
                // The rollback undoes the open begin after a failed insert or sum step, and its
                // own failure is reported before the original exception.
                sp.connection.createStatement().executeUpdate("rollback");
            } catch (Exception eex) {
                ExceptionHandler.process(sp, eex);
            }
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
