package cz.seltanex.navigo.helpers;

public class ExceptionHandler {
    
    public static void process(ServletProperties sp, Exception ex){
        sp.out.println(sp.servletName+": "+"Exception message: "+ex.getMessage());
        sp.out.println(ex.getClass());
        sp.out.println(ex.getCause());
        ex.printStackTrace(sp.out);
        
        System.out.println(sp.servletName+": "+"Exception message: "+ex.getMessage());
        System.out.println(ex.getClass());
        System.out.println(ex.getCause());
        ex.printStackTrace(System.out);
    }
    
}
