/*
 * Converts day, month and year strings into quoted date literals and range-checks them. Both date
 * methods share getCalendar, which fills in defaults for a missing day or month and gives null
 * when the year cannot be parsed.
 */
package cz.seltanex.navigo.helpers;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ParametersChecker {

    /**
     * Day 5, month 3 and year Y give 'Y-3-5' in single quotes with no zero padding; an empty day
     * and month give the first of January, and a bad year gives null.
     */
    public static String getDateString(String day, String month, String year){
        
        Calendar c = getCalendar(day, month, year);

        if(c!=null) return "'"+c.get(Calendar.YEAR)+"-"
                      +(c.get(Calendar.MONTH)+1)+"-"
                      +c.get(Calendar.DAY_OF_MONTH)+"'";


        else 
            return null;     
    }
    
    /**
     * Returns the last day of the given period. With no month this is December 31 of the year.
     * With no day it is the month's actual last day, so month 2 gives 28 or 29. Day and month must
     * not be null, since equals is called on them.
     */
    public static String getMaxDateString(String day, String month, String year){
        
        Calendar c = getCalendar(day, month, year);
        
        if(c!=null){ 
        
            if(month.equals("")){
                return "'"+c.get(Calendar.YEAR)
                    +"-12-31'";
            }else if (day.equals("")){
                return "'"+c.get(Calendar.YEAR)
                    +"-"+(c.get(Calendar.MONTH)+1)
                    +"-"+c.getActualMaximum(Calendar.DAY_OF_MONTH)
                    +"'";
                
            }else 
                return "'"+c.get(Calendar.YEAR)+"-"
                          +(c.get(Calendar.MONTH)+1)+"-"
                          +c.get(Calendar.DAY_OF_MONTH)+"'";
        }else
            return null;
    }
    
    /**
     * GregorianCalendar is lenient by default, so out-of-range values roll over, e.g. day 32 of
     * month 1 becomes the first of February.
     */
    public static Calendar getCalendar(String day, String month, String year){
        
        int dayValue, monthValue, yearValue;
        
        try{
            dayValue = Integer.parseInt(day);
        }catch(Exception e){
            dayValue = 1;
        }
        
        try{
            monthValue = Integer.parseInt(month)-1;
        }catch(Exception e){
            monthValue = 0;
        }
         
        try{
            yearValue = Integer.parseInt(year);
            return new GregorianCalendar(yearValue, monthValue, dayValue);
        }catch(Exception e){
            return null;
        }
        
    }
    
    
    public static boolean checkDay(String day){
        try{
            int i = new Integer(day);
            if(i>=32 || i<=0) return false;
            else return true;
        }catch(Exception e){
            return false;
        }
    }
    
    public static boolean checkMonth(String month){
        try{
            int i = new Integer(month);
            if(i>=13 || i<=0) return false;
            else return true;
        }catch(Exception e){
            return false;
        }
    }
    
    /**
     * Maps null and the string "null" to an empty string and anything else to its toString.
     */
    public static String checkNull(Object o){
        if(o==null || o.equals("null")){
            return "";
        }else return o.toString();
    }
    
    /**
     * Accepts years 1901 through 2999 only; unparsable or null text returns false.
     */
    public static boolean checkYear(String year){
        try{
            int i = new Integer(year);
            if(i>=3000 || i<=1900) return false;
            else return true;
        }catch(Exception e){
            return false;
        }
    }
    
}
