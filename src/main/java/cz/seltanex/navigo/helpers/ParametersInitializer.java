package cz.seltanex.navigo.helpers;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns the request's parameters into a map of each name to its (first) String value.
 */
public class ParametersInitializer {

    public static Map Initialize(HttpServletRequest request) {
        Map parameters = new HashMap();
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            parameters.put(name, request.getParameter(name));
        }
        return parameters;
    }
}
