/*
 * Builds XML fragments from lookup tables and employee records by querying the connection in
 * ServletProperties and concatenating element strings. Text columns pass through escapeXml, and id
 * columns go in as fetched. Each method returns markup without an enclosing root element, so
 * callers embed it in their own document. Larger methods reuse smaller ones: tasksXML calls
 * getGOEsXML and employeeData, and jobsAndActionsCommonData calls possibleAccounts, which calls
 * employeeData. Every method throws database errors on to its caller rather than handling them.
 */
package cz.seltanex.navigo.helpers;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CommonXMLParts {


    /**
     * Lists all outgoing invoice types sorted by name, one type element per row; an empty table
     * still yields the empty outgoing_invoice_types wrapper.
     */
    public static String outgoingInvoiceTypes(ServletProperties sp) throws Exception {
        String q = "select * from db_c_outgoing_invoice_types order by name asc ";
        ResultSet rs = sp.connection.prepareStatement(q).executeQuery();
        String out = "<outgoing_invoice_types>";

        while(rs.next()){
            out+="<type>"
                    +"<id>"+rs.getString("id")+"</id>"
                    +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                    +"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"
                    +"</type>"
                    +"";
        }
        out+="</outgoing_invoice_types>"
                    +"";

        return out;
    }

    
    /**
     * Returns the contact groups as a flat list sorted by name, leaving any tree building to the
     * caller through parent_id; a null parent_id is written as the text null by string
     * concatenation.
     */
    public static String contactGroups(ServletProperties sp) throws Exception {
        String out = "<contact_groups>";

        String q = "select * from db_d_contact_groups order by name asc ";
        ResultSet rs = sp.connection.prepareStatement(q).executeQuery();

        while(rs.next()){
            out+="<contact_group>"

                +"<id>"+rs.getString("id")+"</id>"
                +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                +"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"
                +"<parent_id>"+rs.getString("parent_id")+"</parent_id>"

                +"</contact_group>"
                +"";
        }

        out+="</contact_groups>";

        return out;
    }

      /**
       * Concatenates three sibling sections. The first is the whole employee group tree from its
       * roots (-1 selects groups without a parent). The second is every active employee by
       * surname, with data from employeeData. The third is all action types ordered by sort,
       * inactive ones included.
       */
      public static String tasksXML(ServletProperties sp) throws Exception {

               String out = "<groups_of_employees>"
                  +getGOEsXML(sp, -1)
                  + "</groups_of_employees>";

         // Only person_id is selected; names and shortcut are loaded per employee by employeeData,
         // which costs up to two extra queries for each row.
         String q = "select person_id from db_d_employees e, db_d_persons p where p.id=e.person_id and e.active=true order by p.surname asc";
         ResultSet rs = sp.connection.prepareStatement(q).executeQuery();
         
         out+="<employees>";
         while(rs.next()){
             out+="<employee>"
                + employeeData(sp.connection, rs.getInt("person_id"))
                +"</employee>"
                +"";
         }
         out+="</employees>";

         q = "select * from db_c_action_types order by sort asc";
         ResultSet rs2 = sp.connection.prepareStatement(q).executeQuery();
         
         out+="<action_types>";
          while(rs2.next()){
             out+= "<action_type>"
                     +"<id>"+rs2.getString("id")+"</id>"
                     +"<unit_type>"+escapeXml(rs2.getString("unit_type"))+"</unit_type>"
                     +"<name>"+escapeXml(rs2.getString("name"))+"</name>"
                     +"<description>"+escapeXml(rs2.getString("description"))+"</description>"
                     +"</action_type>"
                     +"";
              
          }
          out+="</action_types>";

         return out;


      }


      /**
       * Renders the employee group tree depth-first: each group's child groups are placed inside
       * its element before the closing tag, so nesting in the XML mirrors the parent_id links.
       */
      public static String getGOEsXML(ServletProperties sp, int group_id ) throws Exception{
         String out = "";
         PreparedStatement p;
         ResultSet rs;
         
         // Any id of zero or below selects the root groups whose parent_id is null; tasksXML
         // passes -1 for this.
         if(group_id>0){
            String q = "select * from db_d_groups_of_employees where parent_id = ? ";
            p = sp.connection.prepareStatement(q);

            p.setInt(1, group_id);
         }else{
            String q = "select * from db_d_groups_of_employees where parent_id is null ";
            p = sp.connection.prepareStatement(q);
         }

         rs = p.executeQuery();
         while(rs.next()){
            String o = "<group_of_employees><id>"+rs.getString("id")+"</id>"
                        +"<shortcut>"+escapeXml(rs.getString("shortcut"))+"</shortcut>"
                        +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                        +"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"
                    +"";
            out+=o;
            // Recursion stops at a group with no children, so parent links must not form a cycle;
            // for a root A with child B the output is A's fields, then B's complete element, then
            // A's closing tag.
            out+=getGOEsXML(sp, rs.getInt("id"));
            out+="</group_of_employees>";
         }

         return out;
    }

         /**
          * Same depth-first scheme as getGOEsXML applied to outcome categories: an id of zero or
          * below starts from the categories without a parent, and each element carries only id and
          * name plus its nested children.
          */
         public static String getOCsXML(ServletProperties sp, int outcome_category_id ) throws Exception{
         String out = "";
         PreparedStatement p;
         ResultSet rs;

         if(outcome_category_id>0){
            String q = "select * from db_d_outcome_categories where parent_id = ? ";
            p = sp.connection.prepareStatement(q);

            p.setInt(1, outcome_category_id);
         }else{
            String q = "select * from db_d_outcome_categories where parent_id is null ";
            p = sp.connection.prepareStatement(q);
         }

         rs = p.executeQuery();
         while(rs.next()){
            String o = "<outcome_category><id>"+rs.getString("id")+"</id>"
                        +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                    +"";
            out+=o;
            out+=getOCsXML(sp, rs.getInt("id"));
            out+="</outcome_category>";
         }

         return out;
    }

     /**
      * Produces five sibling sections in a fixed order: active action types, the employees whose
      * actions the current user may change, job categories grouped by category group, possible
      * accounts, and active job types.
      */
     public static String jobsAndActionsCommonData(ServletProperties sp) throws Exception{
         String out = "";
         String o = "";

         String q = "select * from db_c_action_types where active = true order by sort asc";
         PreparedStatement actionTypesPreparedStatement = sp.connection.prepareStatement(q);
         ResultSet actionTypesResultSet = actionTypesPreparedStatement.executeQuery();

         out+="<action_types>";

         while(actionTypesResultSet.next()){
             o= "<action_type><id>"+actionTypesResultSet .getString("id")+"</id>"
                     +"<name>"+escapeXml(actionTypesResultSet .getString("name"))+"</name>"
                     +"<description>"+escapeXml(actionTypesResultSet .getString("description"))+"</description>"
                     +"<unit_type>"+escapeXml(actionTypesResultSet .getString("unit_type"))+"</unit_type>"
                     +"</action_type>"
                     +"";
             out+=o;
         }

         out+="</action_types>";


         q = "select distinct * from db_d_employees e, db_d_persons p where p.id = e.person_id and e.active=true order by p.surname asc";
         PreparedStatement employeesPreparedStatement = sp.connection.prepareStatement(q);
         ResultSet employeesResultSet = employeesPreparedStatement.executeQuery();

         out+="<can_change_actions_of_employees>";

         // The current user is always listed first, built from sp.user rather than the query, so
         // sp.user must be set and appears even when not an active employee.
         o="<employee><id>"+sp.user.getId()+"</id>"
               +"<name>"+sp.user.getName() +"</name>"
               +"<second_name>" +sp.user.getSecondName() +"</second_name>"
               +"<surname>"+sp.user.getSurname() +"</surname>"
               +"</employee>"
               + "";

         out+=o;

         while(employeesResultSet.next()){
              // Other employees are added only when sp.user may change their actions; the id
              // comparison skips the current user so it is not listed twice.
              if (sp.user.canChangePersonsActions(employeesResultSet.getInt("id")) && sp.user.getId()!=employeesResultSet.getInt("id")){
                   o ="<employee><id>"+employeesResultSet.getString("id")+"</id>"
                           +"<name>"+escapeXml(employeesResultSet.getString("name")) +"</name>"
                           +"<second_name>" +escapeXml(employeesResultSet.getString("second_name")) +"</second_name>"
                           +"<surname>"+escapeXml(employeesResultSet.getString("surname")) +"</surname>"
                           +"</employee>"
                           + "";

                  out+=o;
              }
         }
         out+="</can_change_actions_of_employees>";


         q = "select * from db_c_job_category_groups order by name asc";
         out+="<category_groups>";
         ResultSet grs = sp.connection.prepareStatement(q).executeQuery();
         while(grs.next()){
             out+="<category_group>"
                     +"<id>"+grs.getString("id")+"</id>"
                     +"<name>"+escapeXml(grs.getString("name"))+"</name>"
                     +"";

              // A second query per category group fetches its categories, so a group with no
              // categories still appears as an element holding only id and name.
              q = "select * from db_d_job_categories where group_id = ? order by name asc";
              PreparedStatement p = sp.connection.prepareStatement(q);
              p.setInt(1, grs.getInt("id"));
              ResultSet rs = p.executeQuery();
              while(rs.next()){
                  o="<category>"
                          +"<id>"+rs.getString("id")+"</id>"
                          +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                          +"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"
                          +"</category>"
                          +"";
                  out+=o;
              }
             out+="</category_group>";
         }
         out+="</category_groups>";
         // possibleAccounts adds its own possible_accounts section between the categories and the
         // job types.
         out+=possibleAccounts(sp);
         
         q = "select * from db_c_job_types where active = true order by name asc";
         ResultSet rs = sp.connection.prepareStatement(q).executeQuery();
         out+="<job_types>";

         while(rs.next()){
            out+="<job_type>"
               +"<id>"+rs.getString("id")+"</id>"
               +"<name>"+escapeXml(rs.getString("name"))+"</name>"
               +"<comment>"+escapeXml(rs.getString("comment"))+"</comment>"
               +"</job_type>"
               +"";
         }
         out+="</job_types>";

         return out;
    }

      /**
       * Lists active employees who belong to at least one employee group granted the right
       * described exactly as 'can be account', each rendered through employeeData.
       */
      public static String possibleAccounts (ServletProperties sp) throws Exception{
          String out = "";
          
         // distinct keeps an employee who is in several such groups from appearing more than once.
         String q = "select distinct x.employee_id from db_d_employees e, db_x_employees_groups_of_employees x, db_x_rights_groups_of_employees rx, db_c_rights_descriptions r where rx.group_id = x.group_id and r.id = rx.right_id and r.description = 'can be account' and e.person_id = x.employee_id and e.active=true ";
         ResultSet rs = sp.connection.prepareStatement(q).executeQuery();

         out+="<possible_accounts>";
         while(rs.next()){
             out+="<employee>"+employeeData(sp.connection, rs.getInt("employee_id"))+"</employee>"
                 +"";
         }
         out+="</possible_accounts>";

          return out;
      }

      /**
       * Returns the firm's id, name, shortcut and default account as bare child elements for the
       * caller to wrap, or an empty string when no firm has that id.
       */
      public static String shortFirmData(Connection connection, int id) throws Exception{
          String q = "select * from db_d_firms where id = ? ";
         PreparedStatement p = connection.prepareStatement(q);
         p.setInt(1, id);
         ResultSet rs = p.executeQuery();
         String o="";
         if(rs.next()){
             o="<id>"+rs.getString("id")+"</id>"
                     +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                     +"<shortcut>"+escapeXml(rs.getString("shortcut"))+"</shortcut>"
                     +"<default_account>"+escapeXml(rs.getString("default_account"))+"</default_account>"
                     + "";
         }

         return o;
      }


      /**
       * Returns a person's id and names as bare elements, or an empty string for an unknown
       * person_id; tasksXML and possibleAccounts wrap it in an employee element.
       */
      public static String employeeData(Connection connection, int person_id) throws Exception {
         String q = "select * from db_d_persons where id = ? ";
         PreparedStatement p = connection.prepareStatement(q);
         p.setInt(1, person_id);
         ResultSet rs = p.executeQuery();
         String o="";
         if(rs.next()){
             o="<id>"+rs.getString("id")+"</id>"
                     +"<name>"+escapeXml(rs.getString("name"))+"</name>"
                     +"<second_name>"+escapeXml(rs.getString("second_name"))+"</second_name>"
                     +"<surname>"+escapeXml(rs.getString("surname"))+"</surname>"
                     + "";

             // The employee_data part with the shortcut is added only when the person also has a
             // row in db_d_employees; a person without one still gets the name elements.
             q = "select * from db_d_employees where person_id = ? ";
             p = connection.prepareStatement(q);
             p.setInt(1, person_id);
             rs = p.executeQuery();
             if(rs.next()){
                 o+="<employee_data>"
                    +"<shortcut>"+escapeXml(rs.getString("shortcut"))+"</shortcut>"
                    +"</employee_data>"

                  ;
             }
         }

         return o;
      }

}
