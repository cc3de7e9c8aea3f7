/*
 * Servlet that either updates an existing diary note or inserts a new one, and answers with an XML
 * fragment inside a create_or_update_note element. GET and POST both go to processRequest. That
 * method gets the shared ServletProperties (user, connection, response writer) from
 * ServletInitializer, runs the visibility checks, and binds request parameters into a prepared
 * update or insert. The note_id parameter picks the branch: zero or more tries the update, a
 * negative value tries the insert. A successful write prints note_id and ok, a failed one prints
 * failed, and the writer is closed after any exception has been handled.
 */
package cz.seltanex.navigo.diary;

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

public class CreateOrUpdateNote extends HttpServlet {


    /** 
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Calling super.init keeps the config available through getServletConfig, as the
        // HttpServlet contract requires of overrides.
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
        // Declared before the try so that the outer catch and the final close can still reach it.
        ServletProperties sp = null;
        try {
            
            // Supplies the user, database connection and output writer used by every later step;
            // when user is null, no XML is printed and only the close calls run.
            sp = ServletInitializer.initialize(request, response);
            if (sp.user != null) {
                sp.out.println("<create_or_update_note>");
                sp.printReceivedParameters();
                // Chooses the branch: a negative id skips the update block and makes the insert
                // block eligible, while zero or more tries the update only, so at most one write
                // happens per request.
                int noteId = sp.getIdParameter("note_id");
                // Read once and reused by every firm and job check; without this right, no note
                // linked to a firm or job can be written.
                boolean canSeeContacts = sp.user.hasRight("can see public contacts");
                if (noteId > -1) {
                    String q = "select * from db_d_diary where id = ? ";
                    PreparedStatement noteStatement = sp.connection.prepareStatement(q);
                    noteStatement.setInt(1, noteId);
                    ResultSet noteRows = noteStatement.executeQuery();
                    // The update runs only if the row exists and every check passes: a stored firm
                    // or job needs the contacts right plus visibility, a private note needs
                    // canSeePrivateDiary for its author, and a sensitive note needs the sensitive
                    // right or authorship. The requested firm_id and job_id (negative meaning
                    // none) must also be visible. If any check fails, nothing is printed between
                    // the wrapper tags. Example: a stored firm_id of 7 with canSeeContacts false
                    // fails at once.
                    if (noteRows.next() &&
                            (noteRows.getString("firm_id") == null || canSeeContacts && sp.user.canSeeFirm(noteRows.getInt("firm_id"))) &&
                            (noteRows.getString("job_id") == null || canSeeContacts && sp.user.canSeeJobAndItsFirm(noteRows.getInt("job_id"))) &&
                            (noteRows.getBoolean("private") == false || noteRows.getBoolean("private") == true && sp.user.canSeePrivateDiary(noteRows.getInt("person_id"))) &&
                            (noteRows.getBoolean("sensitive") == false || sp.user.hasRight("can see sensitive notes") || sp.user.getId() == noteRows.getInt("person_id")) &&
                            (sp.getIdParameter("firm_id") < 0 || (canSeeContacts && sp.user.canSeeFirm(sp.getIdParameter("firm_id")))) &&
                            (sp.getIdParameter("job_id") < 0 || (canSeeContacts && sp.user.canSeeJobAndItsFirm(sp.getIdParameter("job_id")))) &&
                            (sp.getBooleanParameter("sensitive") == false || sp.user.hasRight("can see sensitive notes") || sp.user.getId() == noteRows.getInt("person_id"))
                            ) {
                        boolean isPrivate = false;
                        boolean isSensitive = false;
                        // A confidence of 1 marks the note sensitive and 2 marks it private; any
                        // other value leaves both false, so the two flags are never set together.
                        if (sp.getIdParameter("confidence") == 1) isSensitive = true;
                        if (sp.getIdParameter("confidence") == 2) isPrivate = true;
                        int jobId = sp.getIdParameter("job_id");
                        int firmId = sp.getIdParameter("firm_id");
                        q = "update db_d_diary set firm_id = ? , job_id = ? , private = ? , sensitive = ? , text = ? , date = ?  where id = ? ";
                        PreparedStatement updateStatement = sp.connection.prepareStatement(q);
                        // A negative firm id is bound as a null string, so the column becomes SQL
                        // null and any earlier firm link is cleared.
                        if (firmId > -1)
                            updateStatement.setInt(1, firmId);
                        else
                            updateStatement.setString(1, null);
                        // Same rule for the job: a negative id clears the job link instead of
                        // keeping the old one.
                        if (jobId > -1)
                            updateStatement.setInt(2, sp.getIdParameter("job_id"));
                        else
                            updateStatement.setString(2, null);
                        updateStatement.setBoolean(3, isPrivate);
                        updateStatement.setBoolean(4, isSensitive);
                        updateStatement.setString(5, sp.getStringParameter("text"));
                        updateStatement.setString(6, sp.getDateString("day", "month", "year"));
                        // The id binds the update to the single note whose row passed the checks
                        // above; person_id is not in the set list, so the author never changes.
                        updateStatement.setInt(7, noteId);
                        // Only a failure of the write itself is reported as failed here, so the
                        // closing wrapper tag is still printed afterwards.
                        try {
                            updateStatement.executeUpdate();
                            sp.out.println("<note_id>" + noteId + "</note_id>");
                            sp.out.println("<ok/>");
                        } catch (Exception ex) {
                            sp.out.println("<failed/>");
                            ExceptionHandler.process(sp,ex);
                        }
                    }
                }
                // Creating a note needs no stored row, so only the requested firm and job must be
                // visible, and a sensitive parameter of true needs the right for sensitive notes.
                if (noteId < 0 &&
                        (sp.getIdParameter("firm_id") < 0 || (canSeeContacts && sp.user.canSeeFirm(sp.getIdParameter("firm_id")))) &&
                        (sp.getIdParameter("job_id") < 0 || (canSeeContacts && sp.user.canSeeJobAndItsFirm(sp.getIdParameter("job_id")))) &&
                        (sp.getBooleanParameter("sensitive") == false || (sp.getBooleanParameter("sensitive") == true && sp.user.hasRight("can see sensitive notes")))
                ) {
                    String q = "";
                    int jobId = sp.getIdParameter("job_id");
                    int firmId = sp.getIdParameter("firm_id");
                    boolean isPrivate = false;
                    boolean isSensitive = false;
                    if (sp.getIdParameter("confidence") == 1) isSensitive = true;
                    if (sp.getIdParameter("confidence") == 2) isPrivate = true;
                    q = "insert into db_d_diary (firm_id, job_id, private, sensitive, text, date, person_id ) values ( ? , ? , ? , ? , ? , ? , ? )";
                    PreparedStatement insertStatement = sp.connection.prepareStatement(q);
                    if (firmId > -1)
                        insertStatement.setInt(1, firmId);
                    else
                        insertStatement.setString(1, null);
                    if (jobId > -1)
                        insertStatement.setInt(2, jobId);
                    else
                        insertStatement.setString(2, null);
                    insertStatement.setBoolean(3, isPrivate);
                    insertStatement.setBoolean(4, isSensitive);
                    insertStatement.setString(5, sp.getStringParameter("text"));
                    insertStatement.setString(6, sp.getDateString("day", "month", "year"));
                    // The author is the logged-in user rather than a request parameter, so a note
                    // is always created under the caller's own id.
                    insertStatement.setInt(7, sp.user.getId());
                    try {
                        insertStatement.executeUpdate();
                        // id of the note just inserted
                        q = "select currval('db_d_diary_id_seq'::text)";
                        PreparedStatement currvalStatement = sp.connection.prepareStatement(q);
                        ResultSet currvalRows = currvalStatement.executeQuery();
                        // Moves to the single row currval returns; its column is named currval,
                        // which the next line reads.
                        currvalRows.next();
                        sp.out.println("<note_id>" + currvalRows.getString("currval") + "</note_id>");
                        sp.out.println("<ok/>");
                    } catch (Exception ex) {
                        sp.out.println("<failed/>");
                        ExceptionHandler.process(sp,ex);
                    }
                }
                // Printed for every logged-in request, even when no branch wrote anything.
                sp.out.println("</create_or_update_note>");
            }
            sp.connection.close();
        } catch (Exception ex) {
            // Failures not caught inside the branches, including those from initialize, reach
            // ExceptionHandler with whatever sp holds at that point.
            ExceptionHandler.process(sp,ex);
        }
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
        // GET and POST share one handler, so the parameters may arrive by either method.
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
