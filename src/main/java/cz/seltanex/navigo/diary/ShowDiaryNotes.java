/*
 * Servlet that answers with a show_diary_notes XML document listing diary notes, optionally
 * filtered by the firm_id, job_id and person_id request parameters. processRequest gets the shared
 * ServletProperties, prints system data and the filter parameters in use, then runs one query for
 * matching notes, newest first. Only notes the user may see are printed, each with its author,
 * private and sensitive flags, job and firm. After the list it adds the selected job and firm, if
 * they exist and are visible. GET and POST are handled the same way.
 */
package cz.seltanex.navigo.diary;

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

/**
 * Only reads rows; it issues no update or insert.
 */
public class ShowDiaryNotes extends HttpServlet {


    /** 
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Calling super.init keeps the config available through getServletConfig.
        super.init(config);
    }

    /** 
     * Destroys the servlet.
     */
    @Override
    public void destroy() {
    }

    /** 
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // Declared before the try so that the catch and the final close can use it.
        ServletProperties sp = null;
        try {
            
            // Supplies the user, connection and writer; a null user skips all XML output, so only
            // the close calls run.
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<show_diary_notes>");
                sp.printSystemDataXML();
                // The same three names listed here are read as filters just below.
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("firm_id");
                sp.printUsedIdParameter("job_id");
                sp.printUsedIdParameter("person_id");
                sp.out.println("</used_parameters>");
                // A negative id turns that filter off; if all three are negative, every note in
                // the table is read and then filtered by rights.
                int firmId = sp.getIdParameter("firm_id");
                int jobId = sp.getIdParameter("job_id");
                int personId = sp.getIdParameter("person_id");
                boolean canSeeContacts = sp.user.hasRight("can see public contacts");
                // With "where true", each optional filter can start with "and" in any combination.
                String q = "select * from db_d_diary where true ";
                if (firmId > -1) q += " and firm_id = " + firmId + " " + "";
                if (jobId > -1) q += " and job_id = " + jobId + " " + "";
                if (personId > -1) q += " and person_id = " + personId + " " + "";
                q += " order by date desc " + "";
                PreparedStatement noteStatement = sp.connection.prepareStatement(q);
                ResultSet noteRows = noteStatement.executeQuery();
                while (noteRows.next()) {
                    // A note is printed only if every check passes: a linked firm or job needs the
                    // contacts right and visibility, a private note needs canSeePrivateDiary for
                    // its author, and a sensitive note needs the sensitive right or the user being
                    // its author. Example: a note with no firm or job, not private, sensitive,
                    // written by user 5, is shown to user 5 even without the right.
                    if (
                            (noteRows.getString("firm_id") == null || (canSeeContacts && sp.user.canSeeFirm(noteRows.getInt("firm_id")))) &&
                            (noteRows.getString("job_id") == null || (canSeeContacts && sp.user.canSeeJobAndItsFirm(noteRows.getInt("job_id")))) &&
                            (noteRows.getBoolean("private") == false || sp.user.canSeePrivateDiary(noteRows.getInt("person_id"))) &&
                            (noteRows.getBoolean("sensitive") == false || sp.user.hasRight("can see sensitive notes") || noteRows.getInt("person_id") == sp.user.getId())
                    ) {
                    // Opens the note element, which stays open through the flags, job and firm and
                    // is closed at the end of the block.
                    String o = "" + "<note><id>" + noteRows.getString("id") + "</id>" + 
                                "<person>" + CommonXMLParts.employeeData(sp.connection, noteRows.getInt("person_id")) + "</person>" +
                                "<date>" + noteRows.getString("date") + "</date>" + "<text>" + escapeXml(noteRows.getString("text")) + "</text>" + "" + "";
                    sp.out.println(o);
                        
                        // Empty marker elements let the client detect each flag by its presence.
                        if (noteRows.getBoolean("private"))
                            sp.out.println("<private/>");
                        if (noteRows.getBoolean("sensitive"))
                            sp.out.println("<sensitive/>");
                        
                        // getInt returns 0 for a null job_id, so a note without a job looks up id
                        // 0 and prints a job only if that finds a row.
                        q = "select firm_id, j.id, number, year, name from db_d_jobs j, db_h_job_numbers n where n.job_id = j.id and j.id = ? ";
                        PreparedStatement jobStatement = sp.connection.prepareStatement(q);
                        jobStatement.setInt(1, noteRows.getInt("job_id"));
                        ResultSet jobRows = jobStatement.executeQuery();
                        // The note's own firm is the default; a found job overrides it with the
                        // job's firm, so a job-linked note shows that job's firm.
                        int thisFirmId = noteRows.getInt("firm_id");
                        if (jobRows.next()) {
                        o = "" + "<job><id>" + jobRows.getString("id") + "</id>" +
                        "<number>" + jobRows.getString("year") + "/" + jobRows.getString("number") + "</number>" +
                        "<name>" + escapeXml(jobRows.getString("name")) + "</name>" +
                        "</job>" + "" + "";
                        sp.out.println(o);
                        thisFirmId = jobRows.getInt("firm_id");
                        }
                        // When neither the note nor a job supplies a firm, id 0 is looked up, and
                        // the firm element appears only if a row matches.
                        q = "select id, name, shortcut from db_d_firms where id = ? ";
                        PreparedStatement firmStatement = sp.connection.prepareStatement(q);
                        firmStatement.setInt(1, thisFirmId);
                        ResultSet firmRows = firmStatement.executeQuery();
                        if (firmRows.next()) {
                        o = "" + "<firm><id>" + firmRows.getString("id") + "</id>" + 
                        "<name>" + escapeXml(firmRows.getString("name")) + "</name>" + "<shortcut>" + 
                        escapeXml(firmRows.getString("shortcut")) + "</shortcut>" + 
                        "</firm>" + "" + "";
                        sp.out.println(o);
                        }
                        sp.out.println("</note>");
                    }
                }
                    // Printed once after the list, so the client can show the filtered job even
                    // when no note matched.
                    q = "select j.id, number, year, name from db_d_jobs j, db_h_job_numbers n where n.job_id = j.id and j.id = ? ";
                    PreparedStatement selectedJobStatement = sp.connection.prepareStatement(q);
                    selectedJobStatement.setInt(1, sp.getIdParameter("job_id"));
                    ResultSet selectedJobRows = selectedJobStatement.executeQuery();
                    // The row must exist and the user must be allowed to see the job; otherwise no
                    // selected_job element is printed.
                    if (selectedJobRows.next() && sp.user.canSeeJobAndItsFirm(sp.getIdParameter("job_id"))) {
                        String o = "" + "<selected_job><id>" + selectedJobRows.getString("id") + "</id>" +
                        "<number>" + selectedJobRows.getString("year") + "/" + selectedJobRows.getString("number") + "</number>" +
                        "<name>" + escapeXml(selectedJobRows.getString("name")) + "</name>" +
                        "</selected_job>" + "" + "";
                        sp.out.println(o);
                        }
                    q = "select id, name, shortcut from db_d_firms where id = ? ";
                    PreparedStatement selectedFirmStatement = sp.connection.prepareStatement(q);
                    selectedFirmStatement.setInt(1, sp.getIdParameter("firm_id"));
                    ResultSet selectedFirmRows = selectedFirmStatement.executeQuery();
                    // Same rule for the firm filter: the element appears only if the row exists
                    // and canSeeFirm allows it.
                    if (selectedFirmRows.next() && sp.user.canSeeFirm(sp.getIdParameter("firm_id"))) {
                        String o = "" + "<selected_firm><id>" + selectedFirmRows.getString("id") + "</id>" + 
                        "<name>" + escapeXml(selectedFirmRows.getString("name")) + "</name>" + "<shortcut>" + 
                        escapeXml(selectedFirmRows.getString("shortcut")) + "</shortcut>" +
                        "</selected_firm>" + "" + "";
                        sp.out.println(o);
                    }
                // Closed only for logged-in users, matching the opening tag printed under the same
                // condition.
                sp.out.println("</show_diary_notes>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            // Errors from initialization, queries or output reach ExceptionHandler with whatever
            // sp holds at that point.
            ExceptionHandler.process(sp,ex);
        }
        sp.out.close();
    }

    /**
     * The ampersand is replaced before the other characters so the new entities are not escaped
     * twice; null is returned unchanged and prints as "null" when concatenated.
     */
    private static String escapeXml(String s) {
        if (s == null) return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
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
        // GET and POST share one handler, so the filters may be passed in the query string or the
        // form body.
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
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
