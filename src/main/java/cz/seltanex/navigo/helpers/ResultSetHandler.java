/*
 * Writes the current row or all remaining rows of a JDBC result set as XML, either printed to
 * sp.out or appended to a string that is passed in and returned. A row becomes an element named by
 * the caller, with one child per non-null column named after that column. Boolean columns become
 * empty elements, present only when true. Each method that takes a result set replaces the one
 * held in the field, and the all-data methods advance its cursor to the end.
 */
package cz.seltanex.navigo.helpers;

import static cz.seltanex.navigo.helpers.ServletProperties.escapeXml;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ResultSetHandler {

    ResultSet rs = null;
    ServletProperties sp = null;
    
    public void setResultSet(ResultSet rs){
        this.rs = rs;
    }
    
    public ResultSetHandler(ServletProperties sp, ResultSet rs){
        this.rs = rs;
        this.sp = sp;
    }
    
    /**
     * getBoolean reports SQL null as false, so both false and null leave no element.
     */
    public void printBooleanNode(String name) throws Exception{
        if(rs.getBoolean(name))
            sp.out.println("<"+name+"/>");
            // else nothing
    }
    
    public void printNode(String name) throws Exception {
        if(rs.getString(name)!=null)
            sp.out.println("<"+name+">"+escapeXml(rs.getString(name))+"</"+name+">");
        //else nothing    
    }
    
    public void newResultSet(ResultSet rs){
        this.rs=rs;
    }

    public void printAllData(String s) throws Exception {
        while(rs.next()){
            printRow(s);
        }
    }

    public void printAllData(ResultSet rs, String rowName) throws Exception {
        setResultSet(rs);
        printAllData(rowName);
    }
    
    public void printRow(ResultSet rs, String rowName) throws Exception {
        setResultSet(rs);
        printRow(rowName);
    }
    
    /**
     * Columns are visited from index 1 until a metadata call fails past the last column; that
     * exception ends the loop, and any other exception in a column ends the row at that point as
     * well.
     */
    public void printRow(String rowName) throws Exception {
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean end = false;
        int i = 1;
        sp.out.println("<"+rowName+">");
        while(!end){
            try{
                // Only a column whose driver type name is exactly boolean takes the empty-element
                // form; every other type is printed as text.
                if(!rsmd.getColumnTypeName(i).equals("boolean")){
                    printNode(rsmd.getColumnName(i));
                }
                else printBooleanNode(rsmd.getColumnName(i));
                i++;
            }catch(Exception ex){
                end = true;
            }
        }
        sp.out.println("</"+rowName+">");
    }

      /**
       * Same column walk as printRow(String), but without the enclosing row element, for callers
       * that write their own.
       */
      public void printRow() throws Exception {
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean end = false;
        int i = 1;
        while(!end){
            try{
                if(!rsmd.getColumnTypeName(i).equals("boolean")){
                    printNode(rsmd.getColumnName(i));
                }
                else printBooleanNode(rsmd.getColumnName(i));
                i++;
            }catch(Exception ex){
                end = true;
            }
        }
    }
    
    public String appendAllData(ResultSet rs, String rowName, String prefix) throws Exception {
        setResultSet(rs);
        return appendAllData(rowName, prefix);
    }
      
    
    /**
     * Each row's markup is appended after prefix, so two rows named r give prefix followed by two
     * r elements.
     */
    public String appendAllData(String s, String prefix) throws Exception {
        while(rs.next()){
            prefix=appendRow(s,prefix);
        }
        return prefix;
    }
    
    public String appendRow(String rowName, String prefix) throws Exception {
        ResultSetMetaData rsmd = rs.getMetaData();
        boolean end = false;
        int i = 1;
        prefix+="<"+rowName+">";
        while(!end){
            try{
                if(!rsmd.getColumnTypeName(i).equals("boolean")){
                    prefix=appendNode(rsmd.getColumnName(i),prefix);
                }
                else prefix=appendBooleanNode(rsmd.getColumnName(i), prefix);
                i++;
            }catch(Exception ex){
                end = true;
            }
        }
        prefix+="</"+rowName+">";
        return prefix;
    }
    
    public String appendBooleanNode(String name, String prefix) throws Exception{
        if(rs.getBoolean(name))
            prefix+="<"+name+"/>";
            // else nothing
        return prefix;
    }
    
    public String appendNode(String name, String prefix) throws Exception{
        if(rs.getString(name)!=null)
            prefix+="<"+name+">"+escapeXml(rs.getString(name))+"</"+name+">";
        //else nothing    
        return prefix;
    }

   
    
}
