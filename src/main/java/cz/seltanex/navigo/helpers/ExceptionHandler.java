package cz.seltanex.navigo.helpers;

public class ExceptionHandler {
    
    public static void process(ServletProperties sp, Exception ex){
        // the caller learns only that the job failed; the details go to the server's log
        sp.out.println(sp.servletName+": "+"Exception, see the server log");
        
        System.out.println(sp.servletName+": "+"Exception message: "+ex.getMessage());
        System.out.println(ex.getClass());
        System.out.println(ex.getCause());
        ex.printStackTrace(System.out);
    }
    
}
