/*
 * Turns a job reference typed as year/number into the job's database id, querying through the
 * shared connection in ServletProperties, with -1 and -2 as special results.
 */
package cz.seltanex.navigo.helpers;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CommonDataHelper {
    
    private ServletProperties sp;
    
    public CommonDataHelper(ServletProperties sp){
        this.sp = sp;
    }

    /**
     * For input " 7/15 " the trimmed text splits at the first slash into year 7 and number 15, and
     * the matching job_id is returned. "R" yields -1. A slash at position 0, no slash, unparsable
     * parts, no matching row, null input or a database error all yield -2.
     */
    public int getIdFromJobString(String s){
        int job_id = -2;

        try{
            s=s.trim();
            if (s.indexOf("/")>0) {

                String year_string = s.substring(0,s.indexOf("/"));
                String number_string = s.substring(s.indexOf("/")+1);

                String q = "select job_id from db_h_job_numbers where year = ? and number = ? ";
                try{

                    int year = Integer.parseInt(year_string);
                    int number = Integer.parseInt(number_string);

                    PreparedStatement p = sp.connection.prepareStatement(q);
                    p.setInt(1, year);
                    p.setInt(2, number);

                    ResultSet rs = p.executeQuery();
                    if (rs.next()) {
                        job_id = rs.getInt("job_id");
                    }

                }catch(Exception e){
                    job_id = -2;
                }


            }else if(s.equals("R")){
                job_id = -1;
            }

        }catch(Exception e){
            job_id = -2;
        }

        return job_id;
    }
    
}
