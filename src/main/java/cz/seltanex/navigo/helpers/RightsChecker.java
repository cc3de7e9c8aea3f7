/*
 * Checks whether an employee holds a named right through membership in any employee group that the
 * right is granted to.
 */
package cz.seltanex.navigo.helpers;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class RightsChecker {
    
    public static boolean checkRight(ServletProperties sp, int employeeId, String rightDescription) throws Exception{
        
        String q = "select x.employee_id from db_x_rights_groups_of_employees rx, db_x_employees_groups_of_employees x, db_c_rights_descriptions r where r.description= ?  and rx.group_id = x.group_id and rx.right_id = r.id and x.employee_id = ? ";
        PreparedStatement p = sp.connection.prepareStatement(q);
        p.setString(1, rightDescription);
        p.setInt(2, employeeId);
        ResultSet rs = p.executeQuery();
        
        // One matching row is enough; an unknown description or employee gives false.
        if(rs.next()){
            return true;
        }else
            return false;
    }
    
}
