/*
 * Reads e-mail addresses stored in db_h_email_addresses for a notification type and joins them
 * into one comma-separated string. getSettings collects the addresses of one type into a set, so
 * duplicate rows appear only once. finishedJobAnnounce asks for the type finished_job_announce and
 * keeps only entries that contain '@'.
 */
package cz.seltanex.navigo.mail;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AddressFinder {

    /**
     * Database errors are passed to ExceptionHandler rather than thrown. Whatever addresses were
     * read before the error are still returned, which may be none.
     */
    private static Set getSettings(ServletProperties sp, String id){
        Set addresses = new HashSet();
        try{
            String query = "select address from db_h_email_addresses where type = ? ";
            PreparedStatement statement = sp.connection.prepareStatement(query);
            statement.setString(1, id);
            ResultSet result = statement.executeQuery();
            while( result.next() ){
                    addresses.add(result.getString("address"));
            }
        }catch(Exception ex){
            ExceptionHandler.process(sp, ex);
        }
        return addresses;
    }

    /**
     * Získá adresy pro oznámení o dokončení zakázky
     * @param sp
     * @param jobId
     */
    public static String finishedJobAnnounce(ServletProperties sp, int jobId){
        // načtu adresy nastavené pro tento typ oznámení
        Set settings = getSettings(sp, "finished_job_announce");

        // sestavím jednoduchý string s adresami
        Iterator iterator = settings.iterator();
        String addresses = "";
        boolean first = true;
        // HashSet iteration order is unspecified, so the order of addresses in the result can vary
        // between calls. For example, {"a@x", "b", "c@y"} yields "a@x, c@y" or "c@y, a@x", and "b"
        // is skipped. With no valid address, the initial value is returned unchanged.
        while (iterator.hasNext()){
            String address = (String)iterator.next();
            if (address.indexOf('@') > -1){
                if (first){
                    addresses = address;
                    first = false;
                }else{
                    addresses += ", " +address;
                }
            }
        }

        
        return addresses;
    }



}
