/*
 * Builds an XML report of the actions recorded on one job, or on the job and its child jobs when
 * show_child_jobs is set, for a logged-in user who may see that job. GET and POST both go through
 * processRequest. Each action row is followed by lookups of its action type and performer. The
 * units of each action type are summed into a map during the action loop, and the later pre-paid
 * block reads that map, so the action loop must run first. Cost data is printed only for users
 * with money or account rights, and a brigadier reward sum is added when that module is installed.
 */
package cz.seltanex.navigo.jobsandactions;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ResultSetHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShowActionsOnJob extends HttpServlet {
    
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    public void destroy() {
    }
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    
    throws ServletException, IOException {
        ServletProperties sp = null;
        try {
            
            // The returned ServletProperties carries the output writer, the current user, the
            // database connection and the request parameters used below; with no user, nothing but
            // the connection close happens.
            sp=ServletInitializer.initialize(request,response);
            if(sp.user!=null) {
                sp.out.println("<show_actions_on_job>");
                sp.printSystemDataXML();
                sp.out.println("<used_parameters>");
                sp.printUsedIdParameter("job_id");
                sp.printUsedParameter("show_child_jobs");
                sp.out.println("</used_parameters>");
                // A job id below zero skips the whole job section, while the root element is still
                // closed at the end.
                int job_id=sp.getIdParameter("job_id");
                
                if(job_id > -1 && sp.user.canSeeJob(job_id)) {
                    JobsAndActionsXMLFactory.printMainJobData(sp, job_id);
                    String sql;
                    PreparedStatement ps;
                    ResultSet rs;
                    ResultSet rs_persons = null;
                    
                    if(sp.getBooleanParameter("show_child_jobs")) {
                        // The child query needs job_id twice: index 2 is bound only in this
                        // branch, and index 1 is bound after the if-else for both queries.
                        ps=sp.connection.prepareStatement("select  a.* from db_d_actions a where a.job_id = ? or a.job_id in (select child from db_h_job_families where parent = ? ) order by a.time desc");
                        ps.setInt(2,job_id);
                    } else
                        ps=sp.connection.prepareStatement("select * from db_d_actions where job_id = ? order by time desc");
                    ps.setInt(1,job_id);
                    
                    rs=ps.executeQuery();
                    // Both rights are looked up once, outside the row loop, and reused for every
                    // action.
                    boolean canSeeMoney=sp.user.hasRight("can see money in jobs");
                    boolean canSeeAccountMoney=sp.user.hasAccountRights(job_id);
                    // Maps the action type_id string to the running Float sum of amount_of_units;
                    // for example, two type "3" actions of 1.5 and 2 units leave 3.5 under "3".
                    HashMap map = new HashMap();
                    while(rs.next())
                    {
                        String type_id = rs.getString("type_id");
                        if ( map.containsKey(type_id) ) {
                            map.put(type_id,new Float(((Float)map.get(type_id)).floatValue()+rs.getFloat("amount_of_units")));
                        } else {
                            map.put(type_id,new Float(rs.getFloat("amount_of_units")));
                        }
                        // The action element is left open here so the optional cost, change, type
                        // and performer nodes can be nested inside it before it is closed after
                        // them.
                        sp.out.println(
                            "<action>" +
                            "<id>"+rs.getString("id")+"</id>" +
                            "<description>"+ escapeXml(rs.getString("description")) + "</description>" +
                            "<comment>"+ escapeXml(rs.getString("comment")) + "</comment>" +
                            "<time>"+ rs.getString("time") +"</time>" +
                            "<amount_of_units>"+ escapeXml(rs.getString("amount_of_units"))+"</amount_of_units>" +
                            "<unit_type>"+escapeXml(rs.getString("unit_type"))+"</unit_type>" +
                            "<job_id>"+rs.getInt("job_id")+"</job_id>" +
                            "" 
                            );
                        if (canSeeMoney || canSeeAccountMoney) {
                            // total_cost is a float product computed here, not read from the
                            // table; 2.5 units at a cost_per_unit of 100 prints 250.0.
                            sp.out.println(
                                "<cost_per_unit>"+ escapeXml(rs.getString("cost_per_unit"))+"</cost_per_unit>" +
                                "<total_cost>"+ (rs.getFloat("amount_of_units")*rs.getFloat("cost_per_unit"))+"</total_cost>" +
                                ""
                                );
                        }
                        // An action is marked changeable when the user has account rights on the
                        // job, may change that performer's actions, or performed it.
                        if (canSeeAccountMoney || sp.user.canChangePersonsActions(rs.getInt("performed_by")) ||
                        rs.getInt("performed_by")==sp.user.getId() ) {
                            sp.out.println("<can_be_changed/>");
                        }
                        sql="select * from " +
                            "db_c_action_types " +
                            "where id = ? ";
                        // A separate type query runs for each action row; if no type row matches,
                        // the action_type node is omitted.
                        ps=sp.connection.prepareStatement(sql);
                        ps.setInt(1,rs.getInt("type_id"));
                        ResultSet rs_action_types=ps.executeQuery();
                        if(rs_action_types.next()) {
                            sp.out.println(
                                "<action_type>"+
                                "<id>"+rs_action_types.getString("id")+"</id>" +
                                "<name>"+escapeXml(rs_action_types.getString("name"))+"</name>" +
                                "<description>"+escapeXml(rs_action_types.getString("description"))+"</description>" +
                                "<unit_type>"+escapeXml(rs_action_types.getString("unit_type"))+"</unit_type>" +
                                "</action_type>" +
                                "" 
                                
                                );
                        }
                        sql="select * from db_d_persons where id = ? ";
                        ps=sp.connection.prepareStatement(sql);
                        ps.setInt(1,rs.getInt("performed_by"));
                        // rs_persons is reassigned on every row; if the performer id matches no
                        // person, performed_by is omitted.
                        rs_persons=ps.executeQuery();
                        if(rs_persons.next()) {
                            sp.out.println(
                                "<performed_by>"+
                                "<id>"+ rs_persons.getString("id")+"</id>" +
                                "<name>"+ escapeXml(rs_persons.getString("name"))+"</name>" +
                                "<second_name>"+ escapeXml(rs_persons.getString("second_name"))+"</second_name>" +
                                "<surname>"+ escapeXml(rs_persons.getString("surname"))+"</surname>" +
                                "</performed_by>" +
                                "" 
                                );
                        }
                        sp.out.println("</action>");
                    }
                    
                    //pre paid actions
                    if(sp.user.hasRight("can see money in jobs") || sp.user.hasAccountRights(job_id)) {
                        // Each pre-paid row says how many units of an action type were paid in
                        // advance at a fixed price.
                        sql="select * from db_d_jobs_pre_paid_actions where job_id = ? ";
                        ps=sp.connection.prepareStatement(sql);
                        ps.setInt(1,job_id);
                        ResultSet rs_pre_paid_actions=ps.executeQuery();
                        ResultSetHandler rsh=new ResultSetHandler(sp,rs_pre_paid_actions);
                        while(rs_pre_paid_actions.next()) {
                            sp.out.println("<pre_paid_actions>");
                            rsh.printNode("action_type_id");
                            rsh.printNode("amount_of_units");
                            rsh.printNode( "cost_per_unit");
                            rsh.printNode("price");
                            float price_spend=0.0f;
                            // action types without any recorded actions count as nothing spent
                            Float spent=(Float)map.get(rs_pre_paid_actions.getString("action_type_id"));
                            if (spent!=null) {
                                price_spend=spent;
                            }
                            // Worked case: price 500, 10 pre-paid units at a cost_per_unit of 60,
                            // and 12 units recorded gives 500 + (12-10)*60 = 620; with 10 or fewer
                            // units spent the total stays 500.
                            float total_cost=rs_pre_paid_actions.getFloat("price");
                            if (price_spend>rs_pre_paid_actions.getFloat("amount_of_units")) {
                                total_cost+=(price_spend-rs_pre_paid_actions.getFloat("amount_of_units"))*rs_pre_paid_actions.getFloat("cost_per_unit");
                            }
                            sp.out.println("<total_cost>"+ total_cost +"</total_cost>");
                            sp.out.println("</pre_paid_actions>");
                            }
                    }
                    //brigadier rewards
                    if(sp.isInstalled("brigadier_rewards")) {
                        if(sp.getBooleanParameter("show_child_jobs"))
                            sql = "select sum(unit_price*units) as reward from db_d_brigadier_rewards where job_id = ? or job_id in (select child from db_h_job_families where parent = "+job_id+" ) " +
                                    "";
                        else
                            sql = "select sum(unit_price*units) as reward from db_d_brigadier_rewards where job_id = ? ";
                        PreparedStatement ps_brigadier_rewards=sp.connection.prepareStatement(sql);
                        ps_brigadier_rewards.setInt(1,job_id);
                        ResultSet rs_brigadier_rewards = ps_brigadier_rewards.executeQuery();
                        // A SUM aggregate returns one row even when nothing matches; its NULL
                        // value is read by getFloat as 0.
                        if(rs_brigadier_rewards.next()) {
                            sp.out.println("<brigadier_rewards>"+rs_brigadier_rewards.getFloat("reward")+"</brigadier_rewards>");
                        } else {
                            sp.out.println("<brigadier_rewards>0</brigadier_rewards>");
                        }
                    }
                    
                }
                // The root element closes whether or not the job section was printed.
                sp.out.println("</show_actions_on_job>");
            }
            sp.connection.close();
        }catch(Exception e){ExceptionHandler.process(sp,e);}
        sp.out.close();
    }
    
    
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
