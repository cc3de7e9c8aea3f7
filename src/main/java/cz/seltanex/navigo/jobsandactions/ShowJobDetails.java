/*
 * Answers a request for one job with an XML document wrapped in show_job_details. After system
 * data and the echoed job_id parameter, it loads the job joined with its number row. It then
 * checks that the user may see the job's firm and either may see the job or is its account person.
 * If so, it prints sections from further queries keyed by the job's firm, account, type, address,
 * person, parent and own id. Each section is written to sp.out as soon as its query returns, so
 * the output order follows the statement order. GET and POST share processRequest.
 */
package cz.seltanex.navigo.jobsandactions;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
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

public class ShowJobDetails extends HttpServlet {   
    /**
     * Passing the config to super.init keeps it stored in the servlet, so getServletConfig and
     * getInitParameter keep working.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    @Override
    public void destroy() {}
    /**
     * Builds the whole response in one pass. A missing user, a job id of -1 or less, a job without
     * a number row, or a failed visibility check all leave only the wrapper, the system data and
     * used_parameters. Any exception jumps to ExceptionHandler with whatever has been printed so
     * far.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            // Supplies the user, the output writer and the database connection that every later
            // step reads from sp.
            sp = ServletInitializer.initialize(request,response); 
            // With no user, nothing is printed here and control goes straight to closing the
            // connection.
            if (sp.user != null) {
                sp.out.println("<show_job_details>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                // The parameter is echoed before it is validated, so the client sees what was sent
                // even when no job is found.
                sp.printUsedIdParameter("job_id");
                sp.out.println("</used_parameters>");
                int jobId = sp.getIdParameter("job_id"); 
                // Only ids above -1 lead to any job data; otherwise the closing tag follows
                // used_parameters directly.
                if (jobId > -1) {                           
                    // The join keeps only jobs that have a row in db_h_job_numbers. A job without
                    // one returns no row and is treated like a missing or hidden job.
                    String q = "select * "
                            + "from   db_d_jobs j, db_h_job_numbers n "
                            + "where  j.id = ? "
                            + "and    n.job_id = j.id ";
                    PreparedStatement s1 = sp.connection.prepareStatement(q);
                    s1.setInt(1, jobId);
                    ResultSet rs1 = s1.executeQuery();
                    // Short-circuit order matters: firm_id and account_id are read only after
                    // next() has placed the cursor on a row. Access needs firm visibility and then
                    // either job visibility or the user being the job's account person. Only the
                    // first joined row is used.
                    if (rs1.next() 
                        && sp.user.canSeeFirm(rs1.getInt("firm_id")) 
                        && (sp.user.canSeeJob(jobId) || rs1.getInt("account_id") == sp.user.getId())) {
                        // Text columns go through escapeXml, while id, year and the other numeric
                        // or time columns are written as returned.
                        String o = "<id>"+rs1.getString("id")+"</id>"
                                + "<year>"+rs1.getString("year")+"</year>"
                                + "<number>"+rs1.getString("year")+"/"+escapeXml(rs1.getString("number"))+"</number>"
                                + "<name>"+escapeXml(rs1.getString("name"))+"</name>"
                                + "<comment>"+escapeXml(rs1.getString("comment"))+"</comment>"
                                + "<document_root>"+escapeXml(rs1.getString("document_root"))+"</document_root>"
                                + "";
                        sp.out.println(o);
                        // The firm, account, job type, address and person lookups each print their
                        // element only when the referenced row exists. A missing row silently
                        // drops that element.
                        q = "select * from db_d_firms where id = ? ";
                        PreparedStatement s2 = sp.connection.prepareStatement(q);
                        s2.setInt(1, rs1.getInt("firm_id"));
                        ResultSet rs2 = s2.executeQuery();
                        if (rs2.next()) {
                            o = "<firm>"
                                      + "<name>"+escapeXml(rs2.getString("name"))+"</name>"
                                      + "<shortcut>"+escapeXml(rs2.getString("shortcut"))+"</shortcut>"
                                      + "<id>"+rs2.getString("id")+"</id>"
                                      + "</firm>"
                                      + "";
                             sp.out.println(o);
                        }
                        q = "select * from db_d_persons where id = ? ";
                        PreparedStatement s3 = sp.connection.prepareStatement(q);
                        // The account is looked up in db_d_persons by account_id, the same column
                        // that grants access in the check above.
                        s3.setInt(1, rs1.getInt("account_id"));
                        ResultSet rs3 = s3.executeQuery();
                        if (rs3.next()) {
                            o =   "<account>"
                                        + "<name>"+escapeXml(rs3.getString("name"))+"</name>"
                                        + "<second_name>"+escapeXml(rs3.getString("second_name"))+"</second_name>"
                                        + "<surname>"+escapeXml(rs3.getString("surname"))+"</surname>"
                                        + "<id>"+rs3.getString("id")+"</id>"
                                        + "</account>"
                                        + "";
                            sp.out.println(o);
                        }
                        // finished_by is nested only for finished jobs. Its content comes from
                        // CommonXMLParts.employeeData for the stored employee id.
                        if (rs1.getBoolean("finished")) {
                            sp.out.println("<finished/>");
                            sp.out.println("<finished_by>");
                            sp.out.println(CommonXMLParts.employeeData(sp.connection, rs1.getInt("finished_by")));
                            sp.out.println("</finished_by>");
                        }
                        // The finish time is checked separately from the finished flag, so either
                        // may appear without the other.
                        if (rs1.getString("finish_time") != null) {
                            o = "<finish_time>" + rs1.getString("finish_time") + "</finish_time>"
                            + "";
                            sp.out.println(o);
                        }
                        // This flag reflects only the named right. Account rights get their own
                        // flag below, and either one unlocks the money section further down.
                        if (sp.user.hasRight("can see money in jobs")) {
                            sp.out.println("<user_can_see_money/>");
                        }
                        if (sp.user.hasAccountRights(jobId)) {
                            o = "<user_has_account_rights/>";
                            sp.out.println(o);
                        }
                        // Direct children are those whose parent_id equals this job. Each child is
                        // filtered on its own through canSeeJob, so hidden children are skipped
                        // without a gap marker.
                        q = 
                        "select j.id, j.name, n.number, n.year "
                        + "from   db_d_jobs j, db_h_job_numbers n "
                        + "where  n.job_id = j.id "
                        + "and    j.parent_id = ? "
                        + "";
                        PreparedStatement s6 = sp.connection.prepareStatement(q);
                        s6.setInt(1, jobId);
                        ResultSet rs6 = s6.executeQuery();
                        while (rs6.next()) {
                            if (sp.user.canSeeJob(rs6.getInt("id"))) {
                                o = "<child_job>"
                                    +   "<id>"+rs6.getString("id")+"</id>"
                                    +   "<number>"+rs6.getString("year")+"/"+escapeXml(rs6.getString("number"))+"</number>"
                                    +   "<name>"+escapeXml(rs6.getString("name"))+"</name>"
                                    + "</child_job>"
                                    + "";
                                sp.out.println(o);
                            }
                        }
                        // When the user has neither the right nor account rights, the
                        // expected_incomes and expected_expencies elements are left out entirely
                        // rather than printed empty.
                        if (sp.user.hasRight("can see money in jobs") || sp.user.hasAccountRights(jobId)) {
                            q = "select * "
                                    + "from db_d_expected_incomes "
                                    + "where job_id = ? ";
                            PreparedStatement s7 = sp.connection.prepareStatement(q);
                            s7.setInt(1, jobId);
                            ResultSet rs7 = s7.executeQuery();
                            sp.out.println("<expected_incomes>");
                            while (rs7.next()) {
                                o = "<expected_income>"
                                        + "<id>"+rs7.getString("id")+"</id>"
                                        + "<description>"+escapeXml(rs7.getString("description"))+"</description>"
                                        + "<comment>"+escapeXml(rs7.getString("comment"))+"</comment>"
                                        + "<date>"+rs7.getString("date")+"</date>"
                                        + "<amount>"+escapeXml(rs7.getString("amount"))+"</amount>"
                                        + "</expected_income>"
                                        + "";
                                sp.out.println(o);
                            }
                            sp.out.println("</expected_incomes>");
                            q = "select * "
                                    + "from db_d_expected_expencies "
                                    + "where job_id = ? ";
                            PreparedStatement s8 = sp.connection.prepareStatement(q);
                            s8.setInt(1, jobId);
                            ResultSet rs8 = s8.executeQuery();
                            sp.out.println("<expected_expencies>");
                            while (rs8.next()) {
                                o = "<expected_expence>"
                                        + "<id>"+rs8.getString("id")+"</id>"
                                        + "<description>"+escapeXml(rs8.getString("description"))+"</description>"
                                        + "<comment>"+escapeXml(rs8.getString("comment"))+"</comment>"
                                        + "<date>"+rs8.getString("date")+"</date>"
                                        + "<amount>"+escapeXml(rs8.getString("amount"))+"</amount>"
                                        + "</expected_expence>"
                                        + "";
                                sp.out.println(o);
                            }
                            sp.out.println("</expected_expencies>");
                        }
                        q = "select * from db_c_job_types where id = ? ";
                        PreparedStatement s9 = sp.connection.prepareStatement(q);
                        s9.setInt(1, rs1.getInt("type_id"));
                        ResultSet rs9 = s9.executeQuery();
                        if (rs9.next()) {
                            o = "<job_type>"
                                +   "<id>"+rs9.getString("id")+"</id>"
                                +   "<name>"+escapeXml(rs9.getString("name"))+"</name>"
                                +   "<comment>"+escapeXml(rs9.getString("comment"))+"</comment>"
                                + "</job_type>"
                                + "";
                            sp.out.println(o);
                        }
                        q = "select name, city, id from db_d_addresses where id = ? ";
                        PreparedStatement s10 = sp.connection.prepareStatement(q);
                        s10.setInt(1, rs1.getInt("address_id"));
                        ResultSet rs10 = s10.executeQuery();
                        // The address is printed only if it exists and the user may see it. Its
                        // visibility is checked by the id of the fetched row.
                        if (rs10.next() && sp.user.canSeeAddress(rs10.getInt("id"))) {
                            o = "<relevant_address>"
                                    + "<id>"+rs10.getString("id")+"</id>"
                                    + "<name>"+escapeXml(rs10.getString("name"))+"</name>"
                                    + "<city>"+escapeXml(rs10.getString("city"))+"</city>"
                                    + "</relevant_address>"
                                    + "";
                            sp.out.println(o);
                        }
                        
                        q = "select * from db_d_persons where id = ? ";
                        PreparedStatement s11 = sp.connection.prepareStatement(q);
                        s11.setInt(1, rs1.getInt("person_id"));
                        ResultSet rs11 = s11.executeQuery(); 
                        // As with the address, a relevant person is shown only when the row exists
                        // and canSeePerson allows it.
                        if (rs11.next() && sp.user.canSeePerson(rs11.getInt("id"))) {
                            o = "<relevant_person>"
                                +   "<id>"+rs11.getString("id")+"</id>"
                                +   "<title_before>"+escapeXml(rs11.getString("title_before"))+"</title_before>"
                                +   "<name>"+escapeXml(rs11.getString("name"))+"</name>"
                                +   "<second_name>"+escapeXml(rs11.getString("second_name"))+"</second_name>"
                                +   "<surname>"+escapeXml(rs11.getString("surname"))+"</surname>"
                                +   "<title_after>"+escapeXml(rs11.getString("title_after"))+"</title_after>"
                                + "</relevant_person>"
                                + "";
                            sp.out.println(o);
                        }
                        // Lists every address of the job's firm, not only the job's own address.
                        // Each one is filtered by canSeeAddress, and the wrapper is printed even
                        // when all are filtered out.
                        q = "select * from db_d_addresses a where firm_id = ? ";
                        PreparedStatement s12 = sp.connection.prepareStatement(q);
                        s12.setInt(1, rs1.getInt("firm_id"));
                        ResultSet rs12 = s12.executeQuery();
                        sp.out.println("<addresses>");
                        while (rs12.next()) {
                            if (!sp.user.canSeeAddress(rs12.getInt("id"))) continue;
                            o = "<address>"
                                    + "<id>"+rs12.getString("id")+"</id>"
                                    + "<name>"+escapeXml(rs12.getString("name"))+"</name>"
                                    + "<city>"+escapeXml(rs12.getString("city"))+"</city>"
                                    + "</address>"
                                    + "";
                            sp.out.println(o);
                        }
                        sp.out.println("</addresses>");
                        // Persons are linked to the firm through db_x_persons_firms. Each one is
                        // filtered through canSeePerson, like the addresses.
                        q = "select p.* from db_d_persons p, db_x_persons_firms x "
                                    + "where x.person_id = p.id and x.firm_id = ? ";
                        PreparedStatement s13 = sp.connection.prepareStatement(q);
                        s13.setInt(1, rs1.getInt("firm_id"));
                        ResultSet rs13 = s13.executeQuery();
                        sp.out.println("<persons>");
                        while (rs13.next()) {
                            if (!sp.user.canSeePerson(rs13.getInt("id"))) continue;
                            o = "<person>"
                                +   "<id>"+rs13.getString("id")+"</id>"
                                +   "<title_before>"+escapeXml(rs13.getString("title_before"))+"</title_before>"
                                +   "<name>"+escapeXml(rs13.getString("name"))+"</name>"
                                +   "<second_name>"+escapeXml(rs13.getString("second_name"))+"</second_name>"
                                +   "<surname>"+escapeXml(rs13.getString("surname"))+"</surname>"
                                +   "<title_after>"+escapeXml(rs13.getString("title_after"))+"</title_after>"
                                + "</person>"
                                + "";
                            sp.out.println(o);
                        }
                        sp.out.println("</persons>");
                        // Categories come through the link table db_x_job_categories_jobs and are
                        // printed in ascending name order. They are not filtered by user rights.
                        q = "select d.* from db_d_job_categories d, db_x_job_categories_jobs x "
                                + "where d.id = x.category_id "
                                + "and x.job_id = ? "
                                + "order by name asc"; 
                        PreparedStatement s14 = sp.connection.prepareStatement(q);
                        s14.setInt(1, jobId);
                        ResultSet rs14 = s14.executeQuery();
                        sp.out.println("<relevant_categories>");
                        while (rs14.next()) {
                            o = "<category>"
                                +   "<id>"+rs14.getString("id")+"</id>"
                                +   "<name>"+escapeXml(rs14.getString("name"))+"</name>"
                                +   "<comment>"+escapeXml(rs14.getString("comment"))+"</comment>"
                                + "</category>"
                                + "";
                            sp.out.println(o);
                        }
                        sp.out.println("</relevant_categories>");
                        // The setup time is printed as returned by getString, with no formatting
                        // or escaping.
                        o = "<set_up_time>" + rs1.getString("set_up_time") + "</set_up_time>"
                                + "<set_up_by>"
                                + "";
                        sp.out.println(o);
                        sp.out.println(CommonXMLParts.employeeData(sp.connection, rs1.getInt("set_up_by")));
                        sp.out.println("</set_up_by>");
                        sp.out.println(CommonXMLParts.jobsAndActionsCommonData(sp));
                        // Shared fragments from CommonXMLParts follow the job-specific data. The
                        // GOE part is requested with -1 as its second argument.
                        sp.out.println(CommonXMLParts.getGOEsXML(sp, -1));
                        // The parent is tested through getString because getInt would return 0 for
                        // a SQL NULL, which could not be told apart from a real id. Only jobs with
                        // a parent run this lookup.
                        if (rs1.getString("parent_id") != null) {
                            q = 
                            "select j.id, j.name, n.number, n.year "
                            + "from   db_d_jobs j, db_h_job_numbers n "
                            + "where  n.job_id = j.id "
                            + "and    j.id = ? "
                            + "";
                            PreparedStatement s15 = sp.connection.prepareStatement(q);
                            s15.setInt(1, rs1.getInt("parent_id"));
                            ResultSet rs15 = s15.executeQuery();
                            // The parent must pass canSeeJobAndItsFirm, a single check on the
                            // parent's id, unlike the two-part check used for this job.
                            if (rs15.next() && sp.user.canSeeJobAndItsFirm(rs15.getInt("id"))) {
                                 o = "<parent_job>"
                                    +   "<id>"+rs15.getString("id")+"</id>"
                                    +   "<number>"+rs15.getString("year")+"/"+escapeXml(rs15.getString("number"))+"</number>"
                                    +   "<name>"+escapeXml(rs15.getString("name"))+"</name>"
                                    + "</parent_job>"
                                    + "";
                                sp.out.println(o);
                            }
                        }
                        q = "select count(id) "
                            + "from   db_d_outgoing_invoices "
                            + "where  job_id = ? ";
                        PreparedStatement s16 = sp.connection.prepareStatement(q);
                        s16.setInt(1, jobId);
                        ResultSet rs16 = s16.executeQuery(); 
                        // An aggregate without group by always yields one row, so this element
                        // appears even for jobs with no invoices and then holds 0.
                        if (rs16.next()) {
                            o = "<number_of_outgoing_invoices>"
                            +   rs16.getInt("count")
                            +  "</number_of_outgoing_invoices>"
                            +   "";
                            sp.out.println(o);
                        }
                        if (sp.user.hasRight("can set partial accounts")) {
                            sp.out.println("<can_set_partial_accounts/>");
                        }
                        // The job id is an int and is appended to the query text as digits.
                        q = 
                        "select pa.percents, p.surname, p.name, pa.account_id "
                        + "from   db_d_partial_accounts pa, db_d_persons p "
                        + "where   pa.account_id = p.id "
                        + "and pa.job_id = "+jobId+"";
                        // Rows are handed to ResultSetHandler.printAllData with the element name
                        // partial_account. It receives the raw result of a plain Statement from
                        // the shared connection.
                        ResultSetHandler rsh = new ResultSetHandler(sp, sp.connection.createStatement().executeQuery(q));
                        rsh.printAllData("partial_account");
                    }
                }
                sp.out.println("</show_job_details>");
            }
            // Reached whether or not a user was found, since it sits after the user check inside
            // the try.
            sp.connection.close();
        }
        catch(Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
        // The writer is closed after both the normal path and the exception path.
        sp.out.close();
    } 
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }
    /**
     * Replaces the five XML special characters with entity references, so "A & B <x>" becomes "A
     * &amp; B &lt;x&gt;". A null input returns null, and string concatenation then writes the text
     * null inside the element.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // Sized to the input length as a starting capacity. The builder grows when entities make
        // the result longer.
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
    public String getServletInfo() {
        return "Short description";
    }
}
