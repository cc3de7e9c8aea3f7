/*
 * Answers a request for the money-related data of one job as XML wrapped in show_jobs_money.
 * Attributes, expected incomes and expected expencies can be widened to the job's children through
 * the show_child_jobs parameter. Access needs the job and its firm to be visible, plus account
 * rights on the job or the money right. Without them, only the wrapper, system data and
 * used_parameters are printed. After the main job data from JobsAndActionsXMLFactory, three
 * query-and-print blocks run in order, followed by per-employee data for the job itself. GET and
 * POST share processRequest.
 */
package cz.seltanex.navigo.jobsandactions;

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

public class ShowJobsMoney extends HttpServlet {    
    /**
     * Passing the config to super.init keeps it available through getServletConfig.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    @Override
    public void destroy() {
    }         
    /**
     * A missing user, a job id of -1 or less, or failed access leaves the response with no job
     * data. Any exception goes to ExceptionHandler with the output printed so far.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            sp = ServletInitializer.initialize(request,response); 
            if (sp.user != null) {
                sp.out.println("<show_jobs_money>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("job_id");
                // show_child_jobs is echoed as sent and read again by each of the three queries
                // that depend on it.
                sp.printUsedParameter("show_child_jobs"); 
                sp.out.println("</used_parameters>");
                int jobId = sp.getIdParameter("job_id"); 
                if (jobId > -1) {     
                    // The denied case falls through an empty branch, so the response goes straight
                    // to the closing tag with no error element.
                    if (!sp.user.canSeeJobAndItsFirm(jobId)
                        || (!sp.user.hasAccountRights(jobId) && !sp.user.hasRight("can see money in jobs"))) {
                    }
                    else {
                        // The job's main data is printed before the attribute list, so it precedes
                        // all money sections in the output.
                        JobsAndActionsXMLFactory.printMainJobData(sp, jobId);
                        String o = "";
                        String q = null;
                        
                        PreparedStatement s4 = null;
                        // With show_child_jobs set, rows of jobs listed as children of this job in
                        // db_h_job_families are included. Both placeholders are bound to the same
                        // id.
                        if (sp.getBooleanParameter("show_child_jobs")) {
                            q = "select distinct * "
                                    + "from   db_d_job_attribute_names n, db_x_job_attributes_data d "
                                    + "where  n.id = d.attribute_id and ("
                                    + "d.job_id = ? "
                                    + "or d.job_id in (select child from db_h_job_families where parent = ? )"
                                    + ")";
                            s4 = sp.connection.prepareStatement(q);
                            s4.setInt(1, jobId);
                            s4.setInt(2, jobId);
                        } 
                        else {
                            q = "select * "
                                    + "from   db_d_job_attribute_names n, db_x_job_attributes_data d "
                                    + "where  n.id = d.attribute_id and d.job_id = ? ";
                            s4 = sp.connection.prepareStatement(q);
                            s4.setInt(1, jobId);
                        }
                        // Each attribute carries its own job_id, so rows from child jobs can be
                        // told apart from the main job's rows.
                        ResultSet rs4 = s4.executeQuery();

                        sp.out.println("<attributes>");
                        while (rs4.next()) { 
                            // A null data column becomes an empty string, so the element is
                            // printed empty rather than as the text null.
                            String data = "";
                            if (rs4.getString("data") != null) {
                                data = rs4.getString("data");
                            }
                            o = "<attribute>"
                                    + "<id>"+rs4.getString("id")+"</id>"
                                    + "<name>"+ escapeXml(rs4.getString("name"))+"</name>"
                                    + "<data>"+escapeXml(data)+"</data>"
                                    + "<job_id>"+rs4.getString("job_id")+"</job_id>"
                                    + "</attribute>"
                                    + "";
                            sp.out.println(o);
                        }     
                        sp.out.println("</attributes>");  
                        PreparedStatement s7 = null;
                        // Expected incomes use the same parent-or-child selection as the
                        // attributes, but without distinct.
                        if (sp.getBooleanParameter("show_child_jobs")) {
                            q = "select * "
                                    + "from db_d_expected_incomes "
                                    + "where job_id = ? "
                                    + "or job_id in (select child from db_h_job_families where parent = ? )";
                            s7 = sp.connection.prepareStatement(q);
                            s7.setInt(1, jobId);
                            s7.setInt(2, jobId);
                        }
                        else {
                            q = "select * "
                                    + "from db_d_expected_incomes "
                                    + "where job_id = ? ";
                            s7 = sp.connection.prepareStatement(q);
                            s7.setInt(1, jobId);
                        }
                        ResultSet rs7 = s7.executeQuery();
             
                        sp.out.println("<expected_incomes>");
                        while (rs7.next()) {
                            o =  "<expected_income>"
                                    + "<id>"+rs7.getString("id")+"</id>"
                                    + "<job_id>"+rs7.getString("job_id")+"</job_id>"   
                                    + "<description>"+escapeXml(rs7.getString("description"))+"</description>"
                                    + "<comment>"+escapeXml(rs7.getString("comment"))+"</comment>"
                                    + "";
                            sp.out.println(o); 
                            // The date element is left out when the column is null, so an income
                            // may have no date child at all.
                            if (rs7.getString("date") != null) {
                                sp.out.println("<date>"+rs7.getString("date")+"</date>");
                            }
                            o = "<amount>"+escapeXml(rs7.getString("amount"))+"</amount>"
                                    + "</expected_income>"
                                    + "";
                            sp.out.println(o); 
                         }
                        sp.out.println("</expected_incomes>");
                        PreparedStatement s8 = null;
                        // Expected expencies repeat the income logic: the same optional child
                        // widening and the same optional date element.
                        if (sp.getBooleanParameter("show_child_jobs")) {
                            q = "select * from db_d_expected_expencies where job_id = ? or job_id in (select child from db_h_job_families where parent = ? )";
                            s8 = sp.connection.prepareStatement(q);
                            s8.setInt(1, jobId);
                            s8.setInt(2, jobId);
                        }
                        else {
                            q = "select * "
                                    + "from db_d_expected_expencies "
                                    + "where job_id = ? ";
                            s8 = sp.connection.prepareStatement(q);
                            s8.setInt(1, jobId);
                        }
                        ResultSet rs8 = s8.executeQuery();
             
                        sp.out.println("<expected_expencies>");
                        while (rs8.next()) {
                            o =  "<expected_expence>"
                                    + "<id>"+rs8.getString("id")+"</id>"   
                                    + "<job_id>"+rs8.getString("job_id")+"</job_id>"    
                                    + "<description>"+escapeXml(rs8.getString("description"))+"</description>"
                                    + "<comment>"+escapeXml(rs8.getString("comment"))+"</comment>"
                                    + "";
                            sp.out.println(o); 
                            if (rs8.getString("date") != null) {
                                sp.out.println("<date>"+rs8.getString("date")+"</date>");
                            }
                            o = "<amount>"+escapeXml(rs8.getString("amount"))+"</amount>"
                                    + "</expected_expence>"
                                    + "";
                            sp.out.println(o); 
                         }
                        sp.out.println("</expected_expencies>");
                        // The supervisor flag is printed before the employee data it applies to.
                        if (sp.user.hasRight("employees per job data supervisor")) {
                            sp.out.println("<employees_per_job_data_supervisor/>");
                        }
                         // Employee data is always read for this job alone, whatever
                         // show_child_jobs says.
                         q = "select * from db_d_employees_per_job_data where job_id = ? ";
                        PreparedStatement s9 = sp.connection.prepareStatement(q);
                        s9.setInt(1, jobId);
                        ResultSet rs9 = s9.executeQuery();
                        sp.out.println("<employees_data>");
                        while (rs9.next()) {
                            // A null value becomes an empty string, matching the handling of
                            // attribute data above.
                            String value = "";
                            if (rs9.getString("value") != null) {
                                value = rs9.getString("value");
                            }
                            o = "<employee_data>"
                                    + "<id>"+rs9.getString("id")+"</id>"
                                    + "<value>"+escapeXml(value)+"</value>"
                                    + "<group_name>"+escapeXml(rs9.getString("group_name"))+"</group_name>"
                                    + "<employee>"
                                    + CommonXMLParts.employeeData(sp.connection, rs9.getInt("person_id"))
                                    + "</employee>"
                                    + "";
                            sp.out.println(o);
                            // Paid rows get an empty paid element. Unpaid rows simply lack it, and
                            // the element is closed afterwards.
                            if (rs9.getBoolean("paid")) {
                                sp.out.println("<paid/>");
                            }
                            sp.out.println("</employee_data>");
                        }
                        sp.out.println("</employees_data>");
                    }
                }
                // Printed after a denied access too, so the wrapper is always closed once a user
                // exists.
                sp.out.println("</show_jobs_money>");
            }
            sp.connection.close();
        }
        catch(Exception ex) {
            ExceptionHandler.process(sp, ex);
        }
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
     * Same escaping as in ShowJobDetails: the five special characters become entities, so 'a"b'
     * turns into a&quot;b. A null input returns null.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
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
    public String getServletInfo() {
        return "Short description";
    }
}
