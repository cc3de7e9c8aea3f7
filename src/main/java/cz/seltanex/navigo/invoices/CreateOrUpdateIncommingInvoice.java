/*
 * Creates or updates an incoming invoice row and links it to jobs, writing an XML-like reply
 * through sp.out. processRequest gets a ServletProperties holder from ServletInitializer. It
 * splits the job_string parameter into "year/number" tokens and looks each one up, building one
 * SQL batch that rebuilds the invoice's job links and keeping the tokens that matched nothing.
 * With invoice_id above -1 it updates that row; otherwise it inserts a row, reads the new id from
 * the sequence, then runs the links and numbering. Only users with the "is invoices supervisor"
 * right change data, and exceptions go to ExceptionHandler.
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

public class CreateOrUpdateIncommingInvoice extends HttpServlet {

    public CreateOrUpdateIncommingInvoice() {
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    public void destroy() {
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            // The holder supplies the user, output writer, connection and parameter readers; when
            // no user is set, only the connection and output are closed.
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<create_or_update_incomming_invoice>");
                sp.printReceivedParameters();

                // The branch below treats any value above -1 as an existing invoice to update and
                // anything else as a new one.
                int invoiceId = sp.getIdParameter("invoice_id");

                String jobString = sp.getStringParameter("job_string");

                // The batch starts by deleting every link of the invoice, so the inserts appended
                // below replace the links rather than add to them; _invoiceid_ stays a placeholder
                // because a new invoice has no id until after its insert.
                String jobAssignmentSQL = "delete from db_h_incomming_invoice_jobs where invoice_id = _invoiceid_ ;";
                // Commas become spaces and runs of spaces collapse, so "2012/5,2012/7" becomes
                // "2012/5 2012/7" and splits into ["2012/5", "2012/7"].
                String jobsTemp = jobString.replace(',', ' ').replaceAll(" +", " ");
                String jobs[] = jobsTemp.split(" ");
                String unassignedJobs = "";

                // each job is given as "year/number"; unknown or malformed ones are kept as text
                for (int i = 0; i < jobs.length; i++) {
                    try {
                        // For "2012/5" this gives year "2012" and number "5"; a token without "/"
                        // makes indexOf return -1, so substring throws and the catch below records
                        // the token.
                        String year = jobs[i].substring(0, jobs[i].indexOf("/"));
                        String number = jobs[i].substring(jobs[i].indexOf("/") + 1);

                        int intYear = Integer.parseInt(year);
                        int intNumber = Integer.parseInt(number);

                        // Writes one trace line per parsed token: the escaped full job string
                        // followed by the year and number.
                        sp.out.println(escapeXml(jobString) + " " + year + " " + number + "\r\n");

                        // Both values were parsed to int above, so only digits reach this query
                        // text.
                        String assignmentTestSQL =
                                "select job_id from db_h_job_numbers where year = " +
                                intYear + " and number = " + intNumber;

                        ResultSet rs = sp.connection.createStatement().executeQuery(assignmentTestSQL);
                        // Only the first matching row is used, and its job_id becomes one insert
                        // statement in the batch.
                        if (rs.next()) {
                            jobAssignmentSQL += " insert into db_h_incomming_invoice_jobs (invoice_id, job_id) values ( _invoiceid_ , " +
                                    rs.getString("job_id") + " );" + " ";

                        } else {
                            // Tokens with no matching job number end up in the invoice's
                            // job_string column instead of as links.
                            unassignedJobs += " " + jobs[i] + " ";
                        }

                    } catch (Exception e) {
                        // A parse or lookup failure affects only this token, which is kept as
                        // unassigned text; the loop goes on.
                        unassignedJobs += " " + jobs[i] + " ";
                    }

                }

                // Removes the spaces padded around the first and last kept tokens.
                unassignedJobs = unassignedJobs.trim();
                if (unassignedJobs.equals(" ")) {
                    unassignedJobs = "";
                }


                PreparedStatement ps;


                if (invoiceId > -1) {
                    // Without this right nothing is written and no id or ok element is printed,
                    // though the enclosing element is still emitted.
                    if (sp.user.hasRight("is invoices supervisor")) {

                        // One begin/commit batch removes the invoice's authorised amounts, resets
                        // settlement, comment and authorised, and rebuilds the job links; the link
                        // statements contain no "?", so the ten parameters below keep their
                        // numbering.
                        String sql = "begin;delete from db_d_authorised_invoice_amounts where invoice_id = "+invoiceId+"; " +
                                     "update db_d_incomming_invoices set " +
                                "  text = ? , " +
                                "  tax_date = ? , " +
                                "  due_date = ? , " +
                                "  price = ? , " +
                                "  price_with_vat = ? , " +
                                "  job_id = ? , " +
                                "  job_string = ? , " +
                                "  correction_requested = ? , " +
                                "  settlement = null, " +
                                "  comment = '' , " +
                                "  authorised = false , " +
                                "  variable_symbol = ? " +
                                "where id = ? ; " +
                                jobAssignmentSQL.replaceAll("_invoiceid_", "" + invoiceId) + "commit;";

                        ps = sp.connection.prepareStatement(sql);

                        ps.setString(1, sp.getStringParameter("text"));
                        ps.setString(2, sp.getDateString("tax_date_day", "tax_date_month",
                                                         "tax_date_year"));
                        ps.setString(3, sp.getDateString("due_date_day", "due_date_month", "due_date_year"));
                        ps.setFloat(4, sp.getFloatParameter("price"));
                        ps.setFloat(5, sp.getFloatParameter("price_with_vat"));
                        // The single job_id column is cleared; job links live in
                        // db_h_incomming_invoice_jobs.
                        ps.setString(6, null);
                        // Stores only the tokens that could not be matched to a job.
                        ps.setString(7, unassignedJobs);
                        ps.setBoolean(8, sp.getBooleanParameter("correction_requested"));
                        ps.setString(9, sp.getStringParameter("variable_symbol"));
                        ps.setInt(10, invoiceId);


                        ps.executeUpdate();
                        sp.out.println("<invoice_id>" + invoiceId + "</invoice_id><ok/>");
                    }
                } else {
                    if (sp.user.hasRight("is invoices supervisor")) {

                        // The batch opens a transaction with begin but has no commit; the commit
                        // comes at the end of unifiedSql on the same connection, so the insert,
                        // links and numbering are committed together.
                        String sql = "begin; insert into db_d_incomming_invoices " +
                                "(  text, tax_date, due_date, price, price_with_vat, job_id, job_string, correction_requested, " +
                                "firm_id, " +
                                "paid, settlement, comment, authorised, variable_symbol ) " +
                                "values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , false, null, '', false , ? );";
                        ps = sp.connection.prepareStatement(sql);

                        ps.setString(1, sp.getStringParameter("text"));
                        ps.setString(2, sp.getDateString("tax_date_day", "tax_date_month",
                                                         "tax_date_year"));
                        ps.setString(3, sp.getDateString("due_date_day", "due_date_month", "due_date_year"));
                        ps.setFloat(4, sp.getFloatParameter("price"));
                        ps.setFloat(5, sp.getFloatParameter("price_with_vat"));
                        ps.setString(6, null);
                        ps.setString(7, unassignedJobs);
                        ps.setBoolean(8, sp.getBooleanParameter("correction_requested"));
                        ps.setInt(9, sp.getIdParameter("firm_id"));
                        ps.setString(10, sp.getStringParameter("variable_symbol"));

                        ps.executeUpdate();

                        PreparedStatement ps2;
                        ResultSet rs;

                        // currval gives the value the sequence last produced in this session, so
                        // it must run on the same connection after the insert to return the new
                        // invoice's id.
                        ps2 = sp.connection.prepareStatement("select currval('db_d_incomming_invoices_id_seq'::text);");
                        rs = ps2.executeQuery();
                        rs.next();
                        invoiceId = rs.getInt("currval");


                        // The only "?" placeholders are the two in the function call, since the
                        // link statements carry none.
                        String unifiedSql = jobAssignmentSQL.replaceAll("_invoiceid_", "" + invoiceId)
                                + "select assign_number_to_incomming_invoice( ? ,  ? );"
                                + "commit;" + "";
                        ps2 = sp.connection.prepareStatement(unifiedSql);
                        ps2.setInt(1, invoiceId);
                        // The year is read with the same reader used for id parameters.
                        ps2.setInt(2, sp.getIdParameter("year"));
                        ps2.execute();

                        sp.out.println("<invoice_id>" + invoiceId + "</invoice_id><ok/>");
                    }
                }

                sp.out.println("</create_or_update_incomming_invoice>");
            }
            // Reached only when nothing above threw.
            sp.connection.close();
        } catch (Exception e) {
            ExceptionHandler.process(sp, e);
        }
        // Runs after both the normal path and the exception handler, ending the reply.
        sp.out.close();
    }

    /**
     * GET and POST are handled the same way.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Replaces the five XML special characters with entities, e.g. "a<b" becomes "a&lt;b"; null
     * yields an empty string.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
}
