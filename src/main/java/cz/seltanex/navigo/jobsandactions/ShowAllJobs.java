/*
 * Lists jobs as XML for a logged-in user, and handles GET and POST the same way. The SQL query is
 * built step by step from request filters: finished and invoiced flags, a creation date range, an
 * account, a category, one category per category group, and free-text search words. The search
 * text is normalized before it is bound as LIKE patterns. Only those patterns are bound as
 * placeholders, in the same order their "?" marks are appended. Jobs the user cannot see, or whose
 * firm they cannot see, are dropped while the rows are read, and each job printed gets its firm,
 * account and parent job number.
 */
package cz.seltanex.navigo.jobsandactions;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.CommonXMLParts;
import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowAllJobs extends HttpServlet
{
    
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }
    
    public void destroy()
    {
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        ServletProperties sp = null;
        try
        {
            sp = ServletInitializer.initialize(request, response);
            String sql = "";
            // A search_string key whose value is null is removed from the parameter map, leaving
            // the key absent.
            if ( sp.parameters.get("search_string") == null ){
                sp.parameters.remove("search_string");
            }
            if ( sp.user != null )
            {
                sp.out.println("<show_all_jobs>");
                sp.printSystemDataXML();
                PreparedStatement ps;
                ResultSet rs;
                
                //print out the used parameters
                sp.out.println("<used_parameters>");
                sp.printUsedParameter("show_finished");
                sp.printUsedParameter("show_not_finished");
                sp.printUsedParameter("show_invoiced");
                sp.printUsedParameter("show_not_invoiced");
                sp.printUsedParameterDayMonthYear("from_day", "from_month", "from_year");
                sp.printUsedParameterDayMonthYear("to_day", "to_month", "to_year");
                sp.printUsedIdParameter("category_id");
                sp.printUsedIdParameter("account_id");
                sp.printUsedParameter("current_account");
                sp.printUsedParameter("old_account");
                sql = "";
                //here we check if the category_id has been set
                //and if the category_id is valid
                //if yes, we add job_categories table to the query
                if ( sp.getIdParameter("category_id") > -1 )
                    sql = "select distinct on (year*100000+number) *, i.number_of_invoices from db_d_jobs j, " +
                        "db_h_job_numbers n, db_x_job_categories_jobs x , " +
                        "db_h_jobs_invoices i " +
                        "where j.id = n.job_id and i.job_id = j.id ";
                else
                    sql = "select distinct on (year*100000+number) * from db_d_jobs j, db_h_job_numbers n , db_h_jobs_invoices i " +
                        "where j.id = n.job_id and i.job_id = j.id ";
                //date range limits are added to the query when set
                String temp = sp.getDateString("from_day", "from_month", "from_year");
                // getDateString gives null when that date is not set, so each bound of the range
                // is optional and applies on its own.
                if ( temp != null )
                    sql += " and j.set_up_time >= " + temp + " ";
                temp = sp.getDateString("to_day", "to_month", "to_year");
                if ( temp != null )
                    sql += " and j.set_up_time <= " + temp + " ";
                
                //here we concatenate subquery for show_finished and show_not_finished params
                if ( sp.getBooleanParameter("show_finished") == false && sp.getBooleanParameter("show_not_finished") )
                    sql += " and j.finished = false " + "";
                else if( sp.getBooleanParameter("show_finished") && sp.getBooleanParameter("show_not_finished") == false )
                    sql += " and j.finished = true " + "";
                // The flag pairs act as follows: only not-finished gives finished = false, only
                // finished gives true, both add no condition, and neither adds "and false", which
                // returns no rows.
                if ( sp.getBooleanParameter("show_finished") == false && sp.getBooleanParameter("show_not_finished") == false )
                    sql += " and false " + "";
                
                //here we add a subquery for show_invoiced and show_not_invoiced params
                if ( sp.getBooleanParameter("show_invoiced") == false && sp.getBooleanParameter("show_not_invoiced") )
                    sql += " and i.number_of_invoices = 0 " + "";
                else if ( sp.getBooleanParameter("show_invoiced") && sp.getBooleanParameter("show_not_invoiced") == false )
                    sql += " and i.number_of_invoices > 0 " + "";
                // The invoiced pair works the same way against number_of_invoices: 0 means not
                // invoiced, and neither flag set gives an empty result.
                if ( sp.getBooleanParameter("show_invoiced") == false && sp.getBooleanParameter("show_not_invoiced") == false )
                    sql += " and false " + "";
                
                if ( sp.getIdParameter("account_id") > -1 )
                    sql += " and j.account_id = " + sp.getIdParameter("account_id") + " " +  "";
                
                //here is the end of the query for categories
                if ( sp.getIdParameter("category_id") > -1 )
                    sql+=" and x.job_id = j.id and x.category_id = " + sp.getIdParameter("category_id") + " " + "";
                
                
                
                //here we add search_string go-zone
                String searchSQL = "";
                ArrayList searchPatterns = new ArrayList();
                String search_string = sp.getStringParameter("search_string");
                // Search conditions are built only for a non-empty search string; otherwise
                // searchPatterns stays empty and nothing is bound.
                if ( search_string.length() > 0 )
                {
                    
                    // Listed punctuation becomes spaces, and a trailing space is added so each
                    // indexOf(" ", from) in the next loop finds a space.
                    search_string = search_string.replaceAll("[@/\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
                    search_string = search_string.toLowerCase();
                    String normalizedSearch = "";
                    String ss = "";
                    int from = 0;
                    // Splits on single spaces and drops empty pieces, so "Foo, bar" becomes "foo
                    // bar " and then normalizedSearch "foo bar ".
                    while ( from < search_string.length() )
                    {
                        ss = search_string.substring(from, search_string.indexOf(" ", from));
                        ss = ss.trim();
                        if ( ss.length() > 0 )
                            normalizedSearch += ss + " ";
                        from = search_string.indexOf(" ", from) + 1;
                    }
                    // The last space is replaced with "+", giving "foo bar+"; a string made only
                    // of punctuation stays empty here.
                    if (normalizedSearch.length() > 0) normalizedSearch = normalizedSearch.substring(0, normalizedSearch.length()-1) + "+";
                    String xsl_search_string = new StringBuffer("<search_string>").append(escapeXml(normalizedSearch)).append("</search_string>").append("").toString();
                    sp.out.println( xsl_search_string );
                    ArrayList searchWords = new ArrayList();
                    from = 0;
                    // Splitting on "+" yields the single item "foo bar" from the traced example,
                    // which becomes the pattern "%foo bar%"; an empty normalizedSearch adds no
                    // words.
                    while ( from < normalizedSearch.length() )
                    {
                        ss = normalizedSearch.substring(from, normalizedSearch.indexOf("+", from));
                        ss = ss.trim();
                        if ( ss.length() > 0 )
                            searchWords.add( ss );
                        from = normalizedSearch.indexOf("+", from) + 1;
                    }
                    // With no words, the subquery has only "where true" and matches every job that
                    // has a row in the fulltext table.
                    searchSQL += "and id in " +
                        "(select job_id from db_h_jobs_dumb_fulltext where true ";
                    Iterator iter = searchWords.iterator();
                    while ( iter.hasNext() )
                    {
                        searchSQL += " and text like ? ";
                        searchPatterns.add( "%" + iter.next() + "%" );
                    }
                    searchSQL += " ) ";
                }
                sql += searchSQL;
                //restrict the jobs to the category selected in each category group
                String categorySQL = " ";
                // Each category group can be filtered through its own parameter named
                // category_group_<group id>. Every selected category adds its own id-in condition,
                // so a job must belong to all of the selected categories.
                PreparedStatement ps_groups = sp.connection.prepareStatement( "select id from db_c_job_category_groups" );
                ResultSet rs_groups = ps_groups.executeQuery();
                int selectedCnt = 0;
                while ( rs_groups.next() )
                {
                    if ( sp.getIdParameter( "category_group_" + rs_groups.getInt( "id" ) ) > -1 )
                    {
                        sp.out.println( "<selected_category>" + sp.getIdParameter( "category_group_" + rs_groups.getInt( "id" ) ) + "</selected_category>" );
                        categorySQL += "and id in (select job_id from db_x_job_categories_jobs where category_id = " +
                            sp.getIdParameter( "category_group_" + rs_groups.getInt( "id" ) ) + " ) " + "";
                        sp.printUsedParameter( "category_group_" + rs_groups.getInt( "id" ) );
                        selectedCnt++;
                    }
                }
                //here we finish description of group
                if ( selectedCnt > 0 )
                    sql += categorySQL;
                //newest jobs first
                sql += " order by year*100000+number desc" + "";
                // used_parameters is closed only after the search string and the selected
                // categories have been printed inside it.
                sp.out.println("</used_parameters>");
                // The "?" marks in sql come only from searchSQL, so searchPatterns lines up with
                // them 1-based, in the same order.
                ps = sp.connection.prepareStatement(sql);
                for ( int i = 0; i < searchPatterns.size(); i++ )
                    ps.setString( i + 1, (String)searchPatterns.get(i) );
                rs = ps.executeQuery();
                sql = "select name, shortcut, id from db_d_firms where id = ? ";
                // The firm statement is prepared once and rebound for each job row.
                PreparedStatement ps_firms = sp.connection.prepareStatement(sql);
                
                while( rs.next() )
                {
                    //check whether a user can see this job
                    if ( sp.user.canSeeJobAndItsFirm( rs.getInt("id") ) )
                    {
                        // Whitespace is flattened to spaces, and the comment is cut at the first
                        // space at or after index 40 with "..." appended. For example, a
                        // 60-character comment with a space at 45 keeps its first 45 characters. A
                        // comment with no such space comes back as -1 from indexOf and stays
                        // whole.
                        String comment = rs.getString("comment");
                        comment = comment.replaceAll("\n", " ");
                        comment = comment.replaceAll("\\s", " ");
                        int index = 0;
                        if ( comment.indexOf(' ',40) >= 40 )
                        {
                            index = comment.indexOf(' ',40);
                            comment = comment.substring( 0, index ) + "...";
                        }
                        
                        sp.out.println(
                            new StringBuffer("<job><id>").append(rs.getString("id")).append("</id>" )
                        
                        .append("<number>").append(rs.getString("year")).append("/")
                        .append(rs.getString("number")).append("</number>").append("<name>")
                        .append(escapeXml(rs.getString("name"))).append("</name>").append("<comment>")
                        .append(comment).append("</comment>").append("<outgoing_invoices_count>")
                        .append(escapeXml(rs.getString("number_of_invoices"))).append("</outgoing_invoices_count>") .append("")
                        .toString()
                        );
                        
                        if ( rs.getBoolean("finished") )
                            sp.out.println( "<finished/>" );
                        //firms node is added here
                        
                        
                        
                        ps_firms.setInt(1,rs.getInt("firm_id"));
                        // A job whose firm_id matches no firm gets no firm node.
                        ResultSet rs_firms = ps_firms.executeQuery();
                        if( rs_firms.next() )
                        {
                            sp.out.println(
                                "<firm><shortcut>"+escapeXml(rs_firms.getString("shortcut"))+"</shortcut>" +
                                "<name>"+escapeXml(rs_firms.getString("name"))+"</name>" +
                                "<id>"+rs_firms.getInt("id")+"</id></firm>"+
                                "" );
                        }
                        //account part of the xml is added here
                        sp.out.println( "<account>" );
                        // The account element wraps whatever employeeData returns for the job's
                        // account_id.
                        sp.out.println( CommonXMLParts.employeeData( sp.connection, rs.getInt("account_id") ) );
                        sp.out.println( "</account>" );
                        //parent node is added here
                        if ( rs.getString("parent_id") != null )
                        {
                            // A parent job is shown by its year/number, looked up from the number
                            // table; if there is no number row, the parent node is left out.
                            sql = "select * from db_h_job_numbers where job_id = ? ";
                            PreparedStatement ps_temp = sp.connection.prepareStatement(sql);
                            ps_temp.setInt(1, rs.getInt("parent_id"));
                            ResultSet rs_temp = ps_temp.executeQuery();
                            
                            if ( rs_temp.next() )
                                sp.out.println("<parent_job><id>"+rs.getString("parent_id")+"</id><number>"+rs_temp.getString("year")+"/"+rs_temp.getString("number")+"</number></parent_job>");
                        }
                        sp.out.println( "</job>" );
                    }
                }
                // The shared jobs-and-actions data follows the job list, inside the root element.
                sp.out.println( CommonXMLParts.jobsAndActionsCommonData( sp ) );
                sp.out.println("</show_all_jobs>");
            }
            sp.connection.close();
        }
        catch(Exception e)
        {
            // Any failure, including SQL errors from the built query, is passed to
            // ExceptionHandler with whatever sp holds at that point.
            ExceptionHandler.process( sp, e );
        }
        sp.out.close();
    }
    
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        processRequest(request, response);
    }
    
    
    public String getServletInfo()
    {
        return "Short description";
    }
    
    
}
