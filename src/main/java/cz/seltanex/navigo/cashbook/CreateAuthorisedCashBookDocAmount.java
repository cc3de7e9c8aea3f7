/*
 * Records an authorised part of a cash book document's expense against a job, and marks the
 * document authorised once the authorised amounts cover the expense. The trimmed job_string must
 * pass user.canAuthoriseAmount. "R" is accepted with no job, while a "year/number" string is
 * resolved through db_h_job_numbers and db_d_jobs, and only an unfinished job is accepted. The
 * insert, the coverage check and the flag update run between a begin and a commit on one
 * connection. Any exception sends rollback and is passed to ExceptionHandler.process.
 */
package cz.seltanex.navigo.cashbook;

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

public class CreateAuthorisedCashBookDocAmount extends HttpServlet {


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

            if (sp.user != null) {
                sp.out.println("<create_authorised_cash_book_doc_amount>");

                sp.printReceivedParameters();

                String jobString = sp.getStringParameter("job_string");
                if (jobString != null) {
                    jobString = jobString.trim();
                }

                if (jobString != null && sp.user.canAuthoriseAmount(jobString)) {


                    // ok means a job id was resolved, or the string is "R". canAuthorise means
                    // that job may take an authorisation. The insert needs both.
                    boolean ok = false;
                    boolean canAuthorise = false;
                    String jobIdString = null;

                    // "R" is authorised without any job
                    if (jobString.equals("R")) {
                        jobIdString = null;
                        ok = true;
                        canAuthorise = true;
                    }
                    // For "R", indexOf returns -1, so substring(0, -1) throws into the empty catch
                    // and the flags set above stay true.
                    try {


                        // The string is split at the first slash: "12/345" gives year 12 and
                        // number 345. A string with no slash or with non-numeric parts throws and
                        // is swallowed, ok stays false, and neither an insert nor ok follows.
                        String yearString = jobString.substring(0, jobString.indexOf("/"));
                        String numberString = jobString.substring(jobString.indexOf("/") + 1);


                        int year = Integer.parseInt(yearString);
                        int number = Integer.parseInt(numberString);

                        String q = "select job_id from db_h_job_numbers where year = " + year + " and number = " + number;



                        ResultSet rs1 = sp.connection.createStatement().executeQuery(q);

                        // An unknown job leaves ok false, so nothing is inserted.
                        if (rs1.next()) { // there is the job in db_h_job_numbers

                            jobIdString = rs1.getString("job_id"); // get the job id from this table
                            ok = true;

                            String q2 = "select finished from db_d_jobs where id = ? ";

                            PreparedStatement s1 = sp.connection.prepareStatement(q2);
                            // job_id is read as a string for the later insert and as an int for
                            // this lookup.
                            s1.setInt(1, rs1.getInt("job_id"));

                            ResultSet rs2 = s1.executeQuery();

                            if (rs2.next()) { // there is the job in db_d_jobs

                                // A finished job sets ok to true but leaves canAuthorise false,
                                // which still blocks the insert.
                                if (!(rs2.getBoolean("finished"))) { // and the job is not finished
                                    canAuthorise = true;
                                }
                            }
                        }

                    } catch (Exception ex) {
                    }

                    if (ok && canAuthorise) {


                        // The begin opens the transaction that the commit below closes, or that
                        // the rollback in the outer catch undoes. The 'now' literal has the
                        // database stamp the authorisation time.
                        String q = "begin; insert into db_d_authorised_cash_book_amounts (  job_id, cash_book_id, amount, comment, authorised_by, date_of_authorisation )  values ( ? , ? , ? , ? , ? , 'now' );";


                        PreparedStatement s2 = sp.connection.prepareStatement(q);



                        // For "R", jobIdString is null, so job_id is stored as null.
                        s2.setString(1, jobIdString);
                        s2.setInt(2, sp.getIdParameter("cash_book_doc_id"));
                        s2.setFloat(3, sp.getFloatParameter("amount"));
                        s2.setString(4, sp.getStringParameter("comment"));
                        s2.setInt(5, sp.user.getId());

                        s2.executeUpdate();

                        // Remaining = expense minus all authorised amounts of the document,
                        // including the row just inserted. That row makes the join return one
                        // group, so rs3.next() finds a row. With expense 1000 and amounts 600 and
                        // 400, the remaining amount is 0.
                        q = "select c.expense - sum(a.amount) as sum from db_d_cash_book c, db_d_authorised_cash_book_amounts a where c.id = a.cash_book_id and c.id = "
                                + sp.getIdParameter("cash_book_doc_id") + " group by c.id, c.expense;";

                        ResultSet rs3 = sp.connection.createStatement().executeQuery(q);

                        rs3.next();

                        // the whole expense is covered by authorised amounts
                        if (rs3.getFloat("sum") <= 0f) {

                            // Exact cover and over-authorisation both set the flag. Nothing here
                            // sets it back to false.
                            q = "update db_d_cash_book set authorised = true where id = " + sp.getIdParameter("cash_book_doc_id");
                            sp.connection.createStatement().executeUpdate(q);

                        }

                        // Sent as a plain statement on the same connection, so it commits the
                        // insert and the flag update together.
                        sp.connection.createStatement().executeUpdate("commit");

                        sp.out.println("<ok/>");
                    }
                } else {
                    // Reached both when job_string is absent and when canAuthoriseAmount refuses
                    // it.
                    sp.out.println("<failed/><!-- missing job string -->");
                }

                sp.out.println("</create_authorised_cash_book_doc_amount>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            try {
                // Rollback is sent on the same connection. A failure of the rollback itself is
                // reported before the original exception.
                sp.connection.createStatement().executeUpdate("rollback");
            } catch (Exception eex) {
                ExceptionHandler.process(sp, eex);
            }
            ExceptionHandler.process(sp, ex);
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
