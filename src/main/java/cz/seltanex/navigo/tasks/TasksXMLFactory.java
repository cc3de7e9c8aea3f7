/*
 * Streams an XML listing of tasks to sp.out, built from a filtered SQL query over the tasks table.
 * Each row is written as a task element, followed by nested lookups for its expected action type,
 * job, assigned group, firm, finisher and assigned person. After the tasks, the same tasks element
 * also gets reference lists: the tree of employee groups, all employees and all action types. The
 * two public shortcuts call printTasks with fixed flags and a fixed date span, and filter by one
 * job or one firm. Output is printed as it is produced, so a failing query leaves the elements
 * opened so far unclosed.
 */
package cz.seltanex.navigo.tasks;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import cz.seltanex.navigo.helpers.ParametersChecker;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TasksXMLFactory {


	/**
	 * Includes tasks assigned by or to the user, finished ones too, and filters only by job; the
	 * date parts are handed to ParametersChecker.getDateString as they stand.
	 */
	public static void printTasksForJob(ServletProperties sp, int id_of_job) throws Exception{
		printTasks(sp, -1, -1, true, true, id_of_job, -1, true, "-1", "1", "1900", "-1", "12", "2099");
	}

	/**
	 * Same as printTasksForJob, except that the filter is the firm id instead of the job id.
	 */
	public static void printTasksForFirm(ServletProperties sp, int id_of_firm) throws Exception{
		printTasks(sp, -1, -1, true, true, -1, id_of_firm, true, "-1", "1", "1900", "-1", "12", "2099");
	}


	/**
	 * Prints, in depth-first order, the groups whose parent_id is ID, or the top-level groups when
	 * ID is not positive. It recurses before closing each element, so child groups nest inside
	 * their parent: with group 3 whose child is 7, the output is group 3, then group 7 with its
	 * closing tag, then group 3's closing tag. This relies on parent_id links forming a tree.
	 */
	private static void printGOEs(ServletProperties sp, int ID) throws Exception{
		String q = "";
		PreparedStatement ps = null;
		if (ID>0){
			q = "select * from db_d_groups_of_employees where parent_id = ? ";
			ps = sp.connection.prepareStatement(q);
			ps.setInt(1, ID);
		} else {
			q = "select * from db_d_groups_of_employees where parent_id is null ";
			ps = sp.connection.prepareStatement(q);
		}
		ResultSet rs = ps.executeQuery();
		while (rs.next()){
			// The element is left open here and closed after the recursive call, so the children
			// land inside it.
			String o = "<group_of_employees>"+
						"<id>"+rs.getString("id")+"</id>"+
						"<shortcut>"+escapeXml(rs.getString("shortcut"))+"</shortcut>"+
						"<name>"+escapeXml(rs.getString("name"))+"</name>"+
						"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"+
						""
			;
			
			sp.out.println(o);
			printGOEs(sp, rs.getInt("id"));
			sp.out.println("</group_of_employees>");
		}
	}



	/**
	 * The goeID, empID, job_id and firm_id filters apply only when the value is above -1.
	 * assignedByUser adds tasks the user assigned, assignedToUser adds tasks assigned to the user,
	 * and finished=false hides finished tasks. d1/m1/y1 and d2/m2/y2 are the lower and upper
	 * deadline bounds.
	 */
	public static void printTasks(ServletProperties sp, int goeID, int empID, boolean assignedByUser, boolean assignedToUser, int job_id, int firm_id, boolean finished, String d1, String m1, String y1, String d2, String m2, String y2)
	throws Exception{

        sp.out.println("<tasks>");
		
		// The membership table x is joined without a condition unless assignedToUser adds one, so
		// distinct removes the repeated rows. todeadline is the number of seconds since the
		// deadline: positive once it has passed, and null when there is no deadline.
		String q = "select distinct t.*, extract('epoch' from now()-t.deadline) as todeadline from w_r_tasks t, db_x_employees_groups_of_employees x where can_see = "+sp.user.getId()+"";
		
		// The parentheses keep the two assigned alternatives ORed together while the other filters AND
		// with them. With both set and user 5, this gives "and ( assigned_by = 5 or (...) )".
		if (assignedByUser || assignedToUser){
			q += " and ( ";
		}
		if (assignedByUser){
			q += " assigned_by = "+sp.user.getId()+"";
		}
		if (assignedByUser && assignedToUser){
			q += " or ";
		}
		if (assignedToUser){
			// A task is assigned to the user either directly, or through a group the user belongs
			// to, as long as no other person is named on it.
			q += "((x.group_id = t.assigned_group and (t.assigned_person is null or t.assigned_person = "+sp.user.getId()+" ) " +
					"and x.employee_id = "+sp.user.getId()+" ) " +
					"or t.assigned_person = "+sp.user.getId()+" )"+
					"";
		}
		if (assignedByUser || assignedToUser){
			q += ") ";
		}

		if (firm_id>-1){
			q += " and t.firm_id = "+firm_id+" ";
		}
		if (job_id>-1){
			q += " and t.job_id = "+job_id+" ";
		}
		if (!finished){
			q += " and finished = false ";
		}
		if (goeID>-1){
			q += " and assigned_group = "+goeID;
		}
		if (empID>-1){
			q += " and (assigned_person = "+ empID+ " or assigned_by = "+ empID+") ";
		}


        String s1 = ParametersChecker.getDateString(d1, m1, y1);

		// No lower deadline bound is added when getDateString returns null.
		if (s1!=null){
			q += " and t.deadline >= "+s1+"";
		}

        s1 = ParametersChecker.getDateString(d2, m2, y2);

		if (s1!=null){
			q += " and t.deadline <= "+s1+"";
		}
		
		//I dont see anything
		if (!assignedByUser && !assignedToUser && empID<=-1 && goeID<=-1){
			// Only the task rows are suppressed here; the reference lists after the loop are still
			// printed.
			q += " and false ";
		}
		
		//sort the data
		q += " order by deadline desc";
		
		String o = "";
		PreparedStatement ps = sp.connection.prepareStatement(q);
		ResultSet rs = ps.executeQuery();
		//for each row
		while (rs.next()){
			o = "<task>"+
				"<priority>"+escapeXml(rs.getString("priority"))+"</priority>"+
				"<parent_id>"+rs.getString("parent_id")+"</parent_id>"+
				"<id>"+rs.getString("id")+"</id>"+
				"<completion_time>"+rs.getString("completion_time")+"</completion_time>"+
				"<time_of_assignment>"+rs.getString("time_of_assignment")+"</time_of_assignment>"+
				""
			;
			sp.out.println(o);

			// The deadline and expected units elements are left out entirely when the column is
			// null.
			if (rs.getString("deadline")!=null){
				o = "<deadline>"+escapeXml(rs.getString("deadline"))+"</deadline>"+
				""
				;
				sp.out.println(o);
			}

			if (rs.getString("expected_amount_of_units")!=null){
				o = "<expected_amount_of_units>"+escapeXml(rs.getString("expected_amount_of_units"))+"</expected_amount_of_units>"+
				""
				;
				sp.out.println(o);
			}

			o = "<name>"+escapeXml(rs.getString("name"))+"</name>"+
				"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"+
				"<last_change>"+rs.getString("time_of_change")+"</last_change>"+
				""
			;
			sp.out.println(o);

			// The getString null test is needed because getInt reads SQL null as 0. Acceptance is
			// offered for tasks with no assigned person that the user did not assign, or for tasks
			// assigned to the user, as long as they are not yet accepted.
			if (
					(rs.getString("assigned_person")==null && rs.getInt("assigned_by")!=sp.user.getId())
					|| rs.getInt("assigned_person")==sp.user.getId()
			){

				if (!rs.getBoolean("accepted")){
					sp.out.println("<can_be_accepted/>");
				}


			}

			// Only the task's assigner or a superuser may change it.
			if (rs.getInt("assigned_by")==sp.user.getId() || sp.user.hasRight("superuser")){
				sp.out.println("<can_be_changed/>");
			}


			if (rs.getBoolean("changed")){
				sp.out.println("<changed/>");
			}
			
			if (rs.getBoolean("accepted")){
				sp.out.println("<accepted/>");
			}
			
			if (rs.getBoolean("finished_succesfully")){
				sp.out.println("<finished_succesfully/>");
			}

			if (rs.getBoolean("finished")){
				sp.out.println("<finished/>");
			}
			// The string check comes first because getFloat returns 0 for null.
			if (rs.getString("todeadline")!=null && rs.getFloat("todeadline")>0){
			
				sp.out.println("<deadline_passed/>");
			}
				sp.out.println("<assigned_by>");
				sp.out.println(
					cz.seltanex.navigo.helpers.CommonXMLParts.employeeData(sp.connection, rs.getInt("assigned_by")));
				sp.out.println("</assigned_by>");
			
				//print expected type
				q= "select * from db_c_action_types where id = ? ";
				
				// Each task row runs several more queries here, one lookup per related table.
				PreparedStatement psExpectedType = sp.connection.prepareStatement(q);
				psExpectedType.setInt(1, rs.getInt("expected_type"));
				ResultSet rsExpectedType = psExpectedType.executeQuery();
				
				if (rsExpectedType.next()){				
					o = "<expected_type>"+
					"<id>"+rsExpectedType.getString("id")+"</id>"+
					"<name>"+escapeXml(rsExpectedType.getString("name"))+"</name>"+
					"<description>"+escapeXml(rsExpectedType.getString("description"))+"</description>"+
					"</expected_type>"+
					""
					;
					sp.out.println(o);
				}

				//print job
					//zjistim firmu
			int firmID = rs.getInt("firm_id");
			
				q= "select n.number, n.year, j.id,j.name,j.comment,j.firm_id from db_d_jobs j, db_h_job_numbers n where n.job_id = j.id and" +
			" id = ? ";
				PreparedStatement psJob = sp.connection.prepareStatement(q);
				psJob.setInt(1, rs.getInt("job_id"));
				ResultSet rsJob = psJob.executeQuery();
				
				if (rsJob.next() && 
						sp.user.canSeeJobAndItsFirm(rs.getInt("job_id"))
				) {				
					o = "<job>"+
					"<id>"+rsJob.getString("id")+"</id>"+
					"<name>"+escapeXml(rsJob.getString("name"))+"</name>"+
					"<comment>"+escapeXml(rsJob.getString("comment"))+"</comment>"+
					"<number>"+rsJob.getString("year")+"/"+rsJob.getString("number")+"</number>"+

					"</job>"+
					""
					;
					firmID = rsJob.getInt("firm_id");
					sp.out.println(o);
				}
				//print assigned group
					q= "select id, name, shortcut from db_d_groups_of_employees where id = ? ";
					PreparedStatement psAGroup = sp.connection.prepareStatement(q);
					psAGroup.setInt(1, rs.getInt("assigned_group"));
					ResultSet rsAGroup = psAGroup.executeQuery();
					
					if (rsAGroup.next()){					
						o = "<assigned_group>"+
						"<id>"+rsAGroup.getString("id")+"</id>"+
						"<name>"+escapeXml(rsAGroup.getString("name"))+"</name>"+
						"<shortcut>"+escapeXml(rsAGroup.getString("shortcut"))+"</shortcut>"+
						"</assigned_group>"+
						""
						;
						sp.out.println(o);
					}
		//print firm
		q= "select name, shortcut, id from db_d_firms where id = ? ";
		PreparedStatement psFirm = sp.connection.prepareStatement(q);
		psFirm.setInt(1, firmID);
		ResultSet rsFirm = psFirm.executeQuery();
		
		// The firm is shown only when the user may see it, whichever source firmID came from.
		if (rsFirm.next() && sp.user.canSeeFirm(firmID)){				
			o = "<firm>"+
			"<id>"+rsFirm.getString("id")+"</id>"+
			"<name>"+escapeXml(rsFirm.getString("name"))+"</name>"+
			"<shortcut>"+escapeXml(rsFirm.getString("shortcut"))+"</shortcut>"+
			"</firm>"+
			""
			;
			sp.out.println(o);
		}
			
		// The finished_by and assigned_person wrappers are always printed. A null column reaches
		// employeeData as 0.
		sp.out.println("<finished_by>");
		sp.out.println(
			cz.seltanex.navigo.helpers.CommonXMLParts.employeeData(sp.connection, rs.getInt("finished_by")));
		sp.out.println("</finished_by>");	

		sp.out.println("<assigned_person>");
		sp.out.println(cz.seltanex.navigo.helpers.CommonXMLParts.employeeData(sp.connection, rs.getInt("assigned_person")));
		sp.out.println("</assigned_person>");				
					
					sp.out.println("</task>");
		}
		
		
		
						
				// The reference lists do not depend on any filter, and they appear once after all
				// tasks, even when no task matched.
				sp.out.println("<groups_of_employees>");
				printGOEs(sp, -1);
				sp.out.println("</groups_of_employees>");
				
				// Employees are listed by person id, in order of surname.
				q= "select person_id from db_d_employees e, db_d_persons p where e.person_id=p.id " +
				"order by p.surname";
				PreparedStatement psEmployeeData = sp.connection.prepareStatement(q);
	
				ResultSet rsEmployeeData = psEmployeeData.executeQuery();
				
				sp.out.println("<employees>");
				while (rsEmployeeData.next()) {
					sp.out.println("<employee>");
					sp.out.println(
						cz.seltanex.navigo.helpers.CommonXMLParts.employeeData(sp.connection, 
								rsEmployeeData.getInt("person_id")));
					sp.out.println("</employee>");
				}
				sp.out.println("</employees>");	
	
				
				
				q= "select * from db_c_action_types";
				PreparedStatement psATypeData = sp.connection.prepareStatement(q);
	
				ResultSet rsATypeData = psATypeData.executeQuery();
				
				sp.out.println("<action_types>");
				while (rsATypeData.next()) {					
					o = "<action_type>"+
					"<id>"+rsATypeData.getString("id")+"</id>"+
					"<name>"+escapeXml(rsATypeData.getString("name"))+"</name>"+
					"<description>"+escapeXml(rsATypeData.getString("description"))+"</description>"+
					"</action_type>"+
					""
					;
					sp.out.println(o);
					}
				sp.out.println("</action_types>");	
				  
		sp.out.println("</tasks>");
	}

	
}
