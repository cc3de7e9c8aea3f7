/*
 * Handles one HTTP request that either updates an existing job (when job_id is given) or creates a
 * new one (when only firm_id is given), and writes an XML-like reply of ok/failed elements to
 * sp.out. Each path opens a database transaction with a "begin;" prefix on its first statement and
 * ends it with explicit commit or rollback statements on the same connection. After the main row
 * is written, the job's category links are rebuilt from category_group_<id> parameters. Updates
 * may also adjust partial-account percentages, while inserts assign a yearly job number and create
 * empty attribute rows for the job type. doGet and doPost both delegate to processRequest.
 */
package cz.seltanex.navigo.jobsandactions;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.RightsChecker;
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

public class CreateOrUpdateJob extends HttpServlet {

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

            // ServletInitializer builds the per-request state; a null user means no job work and
            // no reply wrapper, but the connection is still closed below.
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<create_or_update_job>");
                // Echoes the received parameters into the reply before any check runs.
                sp.printReceivedParameters();

                // Id values not above -1 are treated as absent throughout: a job_id above -1
                // selects the update path, and otherwise a firm_id above -1 selects the insert
                // path.
                int jobId = sp.getIdParameter("job_id");
                int firmId = sp.getIdParameter("firm_id");
                // Null when no end date was submitted; the update path then falls back to the
                // stored finish_time.
                String newDateString = sp.getDateString("end_date_day", "end_date_month", "end_date_year");

                PreparedStatement ps;
                ResultSet rs;
                String query;

                if (jobId > -1) {
                    sp.out.println("<job_id>" + jobId + "</job_id>");
                }

                // An update requires visibility of the job and of the submitted firm, person and
                // address.
                if (jobId > -1 && sp.user.canSeeJob(jobId) && sp.user.canSeeFirm(firmId) &&
                    sp.user.canSeePerson(sp.getIdParameter("person_id")) && sp.user.canSeeAddress(sp.getIdParameter("address_id"))) {

                    // rs stays open after the update and is read again later for the old finishing
                    // values and the previous account_id.
                    query = "select account_id, firm_id, finished, finished_by, finish_time from db_d_jobs where id = ? ";
                    ps = sp.connection.prepareStatement(query);
                    ps.setInt(1, jobId);
                    rs = ps.executeQuery();
                    // If the job row is missing or either rights check fails, no update runs and
                    // no ok/failed element is printed, only the closing tag.
                    if (rs.next() && sp.user.hasAccountRights(jobId) &&
                            RightsChecker.checkRight(sp, sp.getIdParameter("account_id"), "can be account")) {

                        // ready decides whether anything is written. It becomes true for an
                        // unfinished job, or, when a date was submitted, if the user may open jobs
                        // or the form marks the job finished. A changed date without the
                        // date-change right forces it back to false.
                        boolean ready = false;

                        if (!rs.getBoolean("finished")) {
                            ready = true;
                        }

                        if (newDateString == null || rs.getString("finish_time") == null) {
                            newDateString = rs.getString("finish_time");
                        } else {
                            // zjistíme zda je datum beze změn nebo ne, a pripadne
                            // zjistime rights na zmenu data uzavreni
                            if (sp.user.hasRight("can open job") || sp.getBooleanParameter("finished")) {
                                ready = true;
                            }

                            // Only the date part is compared: the first ten characters of the
                            // stored finish_time against a year-month-day string rebuilt from the
                            // submitted one.
                            String dbDate = rs.getString("finish_time").substring(0, 10);
                            String[] pomDate = newDateString.split("-");
                            // The submitted string is split on hyphens, and the first character of
                            // the year part is dropped.
                            String formDate = pomDate[0].substring(1) + "-";
                            // A one-digit month is zero-padded, so a month part "5" becomes "05".
                            if (pomDate[1].length() == 1) {
                                formDate += "0" + pomDate[1] + "-";
                            } else {
                                formDate += pomDate[1] + "-";
                            }
                            // The day part's length minus one picks the case: a two-character part
                            // keeps its first character behind a zero, e.g. "7" plus one trailing
                            // character gives "07", while longer parts keep their first two
                            // characters.
                            if (pomDate[2].length() - 1 == 1) {
                                formDate += "0" + pomDate[2].substring(0, 1);
                            } else {
                                formDate += pomDate[2].substring(0, 2);
                            }

                            // When the dates differ, the extra right is needed; a refusal writes
                            // both values into an HTML comment in the reply.
                            if (!formDate.equals(dbDate)) {
                                if (!sp.user.hasRight("can change finishing date of job")) {
                                    ready = false;
                                    sp.out.println("<!-- cannot change finishing date - not enough rights " + rs.getString("finish_time") + " - " + newDateString + "-->");
                                }
                            }
                        }

                        if (ready) {
                            // The year parameter must have a row in db_h_job_numbers; otherwise no
                            // update is written and no ok/failed element is printed.
                            query = "select year from db_h_job_numbers where year = ? ";
                            ps = sp.connection.prepareStatement(query);
                            ps.setInt(1, sp.getIdParameter("year"));
                            ResultSet rs1 = ps.executeQuery();
                            if (rs1.next()) {
                                // The old finishing values are read before ps is reused, so the
                                // finishing cases below can compare the old state with the new
                                // one.
                                boolean finished = rs.getBoolean("finished");
                                String finishTime = rs.getString("finish_time");
                                int finishedBy = rs.getInt("finished_by");

                                // The "begin;" prefix opens the transaction in the same call as
                                // the update, so every later statement up to the commit or
                                // rollback belongs to it.
                                query = "begin;update db_d_jobs set firm_id= ? ,account_id= ? ,name= ? ,comment= ? ,type_id= ? ,protected= ? ,person_id= ? ,address_id= ? , finished = ? , finished_by = ? , finish_time = ? , document_root = ? where id = ? ";
                                ps = sp.connection.prepareStatement(query);

                                ps.setInt(1, sp.getIdParameter("firm_id"));
                                ps.setInt(2, sp.getIdParameter("account_id"));
                                ps.setString(3, sp.getStringParameter("name"));
                                ps.setString(4, sp.getStringParameter("comment"));
                                ps.setInt(5, sp.getIdParameter("type_id"));
                                // The flag is set only when the parameter is exactly "on"; any
                                // other value clears it.
                                if (sp.getStringParameter("protected").equals("on")) {
                                    ps.setBoolean(6, true);
                                } else {
                                    ps.setBoolean(6, false);
                                }

                                // Person and address ids not above -1 are stored as SQL NULL
                                // through setString(null).
                                int personId = sp.getIdParameter("person_id");
                                if (personId > -1) {
                                    ps.setInt(7, personId);
                                } else {
                                    ps.setString(7, null);
                                }

                                int addressId = sp.getIdParameter("address_id");
                                if (addressId > -1) {
                                    ps.setInt(8, addressId);
                                } else {
                                    ps.setString(8, null);
                                }

                                boolean newFinished = sp.getBooleanParameter("finished");
                                // Four cases fill parameters 9 to 11. A newly finished job with no
                                // stored time records the current user and "now". A newly finished
                                // job with a stored time keeps the submitted or stored date.
                                // Unfinishing, or staying finished, reuses the old finisher and
                                // the date. Any other case writes false with NULL finisher and
                                // NULL time.
                                if (newFinished && !finished && finishTime == null) {
                                    //jobs just finished now
                                    ps.setBoolean(9, true);
                                    ps.setInt(10, sp.user.getId());
                                    // The text "now" is handed to the database to turn into the
                                    // current time.
                                    ps.setString(11, "now");
                                } else if (newFinished && !finished && finishTime != null) {
                                    //jobs has already finish time defined
                                    ps.setBoolean(9, true);
                                    ps.setInt(10, sp.user.getId());
                                    ps.setString(11, newDateString);
                                } else if (!newFinished && finished) {
                                    //jobs has been unfinished, old informations are reused
                                    ps.setBoolean(9, false);
                                    ps.setInt(10, finishedBy);
                                    ps.setString(11, newDateString);
                                } else if (finished) {
                                    //jobs was finished already, old informations are reused
                                    ps.setBoolean(9, finished);
                                    ps.setInt(10, finishedBy);
                                    ps.setString(11, newDateString);
                                } else {
                                    ps.setBoolean(9, finished);
                                    ps.setString(10, null);
                                    ps.setString(11, null);
                                }
                                //doprovodna slozka
                                ps.setString(12, sp.getStringParameter("document_root"));

                                ps.setInt(13, jobId);

                                // Everything from the update to the commit runs in this try, so
                                // any exception, including the percentage checks below, rolls back
                                // the whole transaction.
                                try {
                                    ps.executeUpdate();

                                    //vsechna deleni zakazek
                                    query = "select id from db_c_job_category_groups";
                                    // All category group ids are read first. The old links are
                                    // then deleted, and one link is inserted for each group whose
                                    // category_group_<id> parameter is above -1, so unselected
                                    // groups end up with no link.
                                    ResultSet catsRS = sp.connection.prepareStatement(query).executeQuery();

                                    query = "delete from db_x_job_categories_jobs where job_id = ? ";
                                    ps = sp.connection.prepareStatement(query);
                                    ps.setInt(1, jobId);
                                    ps.executeUpdate();

                                    query = "insert into db_x_job_categories_jobs (job_id, category_id) values ( ? , ? )";
                                    ps = sp.connection.prepareStatement(query);
                                    ps.setInt(1, jobId);

                                    while (catsRS.next()) {
                                        // priradit z formu
                                        int cId = sp.getIdParameter("category_group_" + catsRS.getString("id"));
                                        if (cId > -1) {
                                            ps.setInt(2, cId);
                                            ps.executeUpdate();
                                        }
                                    }

                                    //zarazeni zakazky k rucitelum
                                    if (sp.user.hasRight("can set partial accounts")) {

                                        query = "select account_id from db_d_partial_accounts where job_id = " + jobId;
                                        ResultSet paRS = sp.connection.createStatement().executeQuery(query);

                                        query = "update db_d_partial_accounts set percents = ? where account_id = ? and job_id = " + jobId;
                                        ps = sp.connection.prepareStatement(query);

                                        // sum adds the percentages of existing partial accounts
                                        // whose submitted value is not negative; a negative value
                                        // leaves that row unchanged. Passing 100 throws: for
                                        // example, 60 then 50 gives 110 and aborts after the first
                                        // row was updated, and the rollback undoes that row.
                                        float sum = 0;
                                        while (paRS.next()) {
                                            int accountId = paRS.getInt("account_id");
                                            float percents = sp.getFloatParameter("partial_account_" + accountId + "_percents");
                                            if (percents >= 0) {
                                                sum += percents;
                                                if (sum > 100){
                                                    throw new Exception("partial account percents over 100!");
                                                }
                                                ps.setFloat(1, percents);
                                                ps.setInt(2, accountId);
                                                ps.executeUpdate();
                                            }
                                        }

                                        //jeste zjistit jestli tu neni novy partial account
                                        float percents = sp.getFloatParameter("new_partial_account_percents");
                                        int accountId = sp.getIdParameter("new_partial_account_id");
                                        if (accountId > 0 && percents >= 0 && (sum + percents) <= 100) {
                                            query = "insert into db_d_partial_accounts (account_id, job_id, percents) values (" + accountId + ", " + jobId + ", " + percents + ") ";
                                            sp.connection.createStatement().executeUpdate(query);
                                        }else if (accountId > 0){
                                            throw new Exception("partial account percents over 100!");
                                        }
                                        //vlozit stary account do tabulky jako pruher s percents 0 - aby si zustal nastaven rights
                                        if (rs.getInt("account_id") != sp.getIdParameter("account_id")) {
                                            // a savepoint keeps the transaction going where the old account is a partial account already
                                            sp.connection.createStatement().execute("savepoint old_account");
                                            try {
                                                query = "insert into db_d_partial_accounts (account_id, job_id, percents) values (" + rs.getInt("account_id") + ", " + jobId + ", 0) ";
                                                sp.connection.createStatement().executeUpdate(query);
                                            } catch (Exception ex) {
                                                sp.connection.createStatement().execute("rollback to savepoint old_account");
                                            }
                                        }
                                    }

                                    // Commit and rollback are sent as plain statements to match
                                    // the "begin;" that opened the transaction.
                                    sp.connection.prepareStatement("commit").executeUpdate();
                                    sp.out.println("<ok/>");
                                    // a job finished just now is announced by mail; a failure to send keeps the change
                                    if (newFinished && !finished && finishTime == null) {
                                        try {
                                            sp.getMailer().finishedJobAnnounce(jobId);
                                        } catch (Exception mailEx) {
                                            ExceptionHandler.process(sp, mailEx);
                                        }
                                    }
                                } catch (Exception ex) {
                                    sp.connection.prepareStatement("rollback").executeUpdate();
                                    sp.out.println("<failed/>");
                                    ExceptionHandler.process(sp, ex);
                                }
                            }
                        } else {
                            sp.out.println("<failed/><!--number for given year not found-->");
                        }
                    }
                } else if (firmId > -1 && sp.user.hasRight("can create jobs") && sp.user.canSeeFirm(firmId) &&
                        sp.user.canSeePerson(sp.getIdParameter("person_id")) && sp.user.canSeeAddress(sp.getIdParameter("address_id")) &&
                        RightsChecker.checkRight(sp, sp.getIdParameter("account_id"), "can be account")) {

                    // insert

                    query = "begin;insert into db_d_jobs (firm_id, account_id, name, comment, type_id, protected, parent_id, set_up_by, document_root, set_up_time) values ( ? , ? , ? , ? , ? , ? , ? , ? , ? , now())";
                    // The name is first written as a single space and replaced by the submitted
                    // name only at the end, after numbering, categories and attributes;
                    // set_up_time comes from the database's now().
                    ps = sp.connection.prepareStatement(query);

                    ps.setInt(1, firmId);
                    ps.setInt(2, sp.getIdParameter("account_id"));
                    ps.setString(3, " ");
                    ps.setString(4, sp.getStringParameter("comment"));
                    ps.setInt(5, sp.getIdParameter("type_id"));
                    // Unlike the update path, protected is read here as a boolean parameter, not
                    // compared with "on".
                    ps.setBoolean(6, sp.getBooleanParameter("protected"));

                    // A parent_id not above -1 becomes NULL.
                    int parentId = sp.getIdParameter("parent_id");
                    if (parentId > -1) {
                        ps.setInt(7, parentId);
                    } else {
                        ps.setString(7, null);
                    }

                    ps.setInt(8, sp.user.getId());
                    ps.setString(9, sp.getStringParameter("document_root"));

                    try {
                        // Only years 2000 to 2100 are accepted; otherwise nothing is executed and
                        // failed is printed.
                        if (sp.getIdParameter("year") < 2101 && sp.getIdParameter("year") > 1999) {
                            ps.executeUpdate();

                            // currval returns the id that this session's insert just drew from the
                            // job id sequence, so it must follow the insert on the same
                            // connection; rs keeps that row and is read several more times below.
                            query = "select currval('db_d_jobs_id_seq'::text)";
                            ps = sp.connection.prepareStatement(query);
                            rs = ps.executeQuery();
                            rs.next();

                            // The new id and the year, cast to smallint, are passed to the
                            // database function assign_number_to_job; its result is not read.
                            query = "select assign_number_to_job(" + rs.getInt("currval") + ", " + sp.getIdParameter("year") + "::smallint)";
                            ps = sp.connection.prepareStatement(query);
                            ps.executeQuery();


                            //vsechna deleni zakazek
                            query = "select id from db_c_job_category_groups";
                            ResultSet catsRS = sp.connection.prepareStatement(query).executeQuery();

                            // jobId receives the new id only here, because the job_id parameter
                            // was -1 or lower on this path.
                            jobId = rs.getInt("currval");

                            query = "delete from db_x_job_categories_jobs where job_id = ? ";
                            ps = sp.connection.prepareStatement(query);
                            ps.setInt(1, jobId);
                            ps.executeUpdate();

                            query = "insert into db_x_job_categories_jobs (job_id, category_id) values ( ? , ? )";
                            ps = sp.connection.prepareStatement(query);


                            ps.setInt(1, jobId);
                            while (catsRS.next()) {
                                // priradit z formu do kategorie...
                                int cId = sp.getIdParameter("category_group_" + catsRS.getString("id"));
                                if (cId > -1) {
                                    ps.setInt(2, cId);
                                    ps.executeUpdate();
                                }
                            }

                            //zjistit dalsi atributy vlozene ke konkretnimu typu zakazky a prirazeni atributu k zakazce
                            query = "select attribute_id from db_x_job_attributes_job_types where type_id = ? ";
                            ps = sp.connection.prepareStatement(query);
                            ps.setInt(1, sp.getIdParameter("type_id"));
                            ResultSet rs2 = ps.executeQuery();

                            query = "insert into db_x_job_attributes_data (attribute_id, job_id, data) values ( ? , ? , ? )";
                            ps = sp.connection.prepareStatement(query);
                            ps.setInt(2, rs.getInt("currval"));
                            ps.setString(3, null);

                            while (rs2.next()) {
                                ps.setInt(1, rs2.getInt("attribute_id"));
                                ps.executeUpdate();
                            }

                            //zpetna aktualizace nazvu zakazky

                            ps = sp.connection.prepareStatement("update db_d_jobs set name = ? where id = ? ;");
                            ps.setString(1, sp.getStringParameter("name"));
                            ps.setInt(2, rs.getInt("currval"));
                            ps.executeUpdate();

                            // The commit ends the transaction, and only then is the new id
                            // returned in job_id.
                            sp.connection.prepareStatement("commit").executeUpdate();

                            sp.out.println("<job_id>" + rs.getInt("currval") + "</job_id>");
                            sp.out.println("<ok/>");
                        } else {
                            sp.out.println("<failed/>");
                        }
                    } catch (Exception ex) {
                        // The rollback undoes the insert, the numbering and the links together.
                        sp.connection.prepareStatement("rollback").executeUpdate();
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp, ex);
                    }
                } else {
                    // Reached when neither the update checks nor the insert checks passed.
                    sp.out.println("<failed/>");
                }
                sp.out.println("</create_or_update_job>");
            }
            // The connection is closed after both paths, including when there was no user.
            sp.connection.close();
        } catch (Exception ex) {
            // Exceptions from outside the inner try blocks, such as the reads before a transaction
            // starts, end up here.
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed after every request, whether or not an exception occurred.
        sp.out.close();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST requests are handled identically.
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
