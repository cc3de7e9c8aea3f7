/*
 * Carries the per-request state of one servlet call (request, parameter map, database connection,
 * output writer, user) and turns request parameters into typed values and XML fragments. Getter
 * methods read `parameters`, validate or convert a value, and return either a value or an XML
 * element string. The `print*` variants write those strings to `out`. `getSystemDataXML` combines
 * system settings, the database clock, user data and visible modules into one `<system_data>`
 * block. Callers must fill `connection`, `out`, `parameters` and `user` before using the methods
 * that read them.
 */
package cz.seltanex.navigo.helpers;

import cz.seltanex.navigo.authentication.User;
import cz.seltanex.navigo.mail.Mailer;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ServletProperties {
	
	/**
	 * All fields are public and start empty; the code that creates this object assigns them after
	 * construction.
	 */
	public HttpServletRequest request = null;
	public String servletName = null;
	public Connection connection = null;
	public String suffix = null;
	public PrintWriter out = null;
	/**
	 * Keys are parameter names, and values are cast to String wherever a single value is read.
	 */
	public Map parameters = null;
	public boolean authorized = false;
	public CommonDataHelper commonDataHelper;
	/**
	 * Names of installed modules, null until `isInstalled` first fills it from the database.
	 */
	public Set modules = null;
	public User user = null;
	
	public Mailer getMailer() throws Exception
	{
		Mailer mailer = null;
  	// Only the first row of the system properties table is read. The `smtp_authorised` flag then
  	// picks between the authenticated and plain `Mailer` constructors.
  	ResultSet set = this.connection.createStatement().executeQuery("select * from db_h_system_properties");
  	set.next();
		if (set.getBoolean("smtp_authorised")) {
			mailer = new Mailer(set.getString("smtp_host"), 
					set.getString("smtp_name"),
					set.getString("smtp_password"),
					set.getString("self_mail_address"), this);
		}
		else {
			mailer = new Mailer(set.getString("smtp_host"), 
					set.getString("self_mail_address"), this);
		}
		return mailer;
	}
	
	public void printUsedIntegerParameter(String name)
	{
		// Missing and non-numeric parameters both produce an empty element, because
		// `getIntegerParameter` returns null for either.
		if (this.getIntegerParameter(name) == null)
			out.println("<"+name+"></"+name+">");
		else
			out.println("<"+name+">"+this.getIntegerParameter(name)+"</"+name+">");
	}
	
	public Integer getIntegerParameter(String name)
	{
		Integer ret = null;
		try {
			// A null value makes the Integer constructor throw, so a missing parameter ends up as
			// null just like a malformed one.
			ret = new Integer((String)this.parameters.get(name));
		}
		catch (Exception e) {
		}
		return ret;
	}
	
	
	public void printUsedParameter(String name, String value)
	{
		out.println("<"+name+">"+value+"</"+name+">");
	}
	
	public String createSearchString(String searchString)
	{
		String search = "";
		String helpString = this.getStringParameter(searchString);
		// Punctuation becomes spaces, and one trailing space is appended so that `indexOf(" ")`
		// below always finds a space and never returns -1.
		helpString = helpString.replaceAll("[@/\\\\:.,\\(\\)\"\\'\\\\]", " ") + " ";
		helpString = helpString.toLowerCase();
		String helpSubstring;
		int position = 0;
		// Collapses runs of spaces into single separators. For example, "Foo, Bar" becomes "foo
		// bar " and is collected as "foo bar ".
		while (position < helpString.length())
		{
			helpSubstring = helpString.substring(position, helpString.indexOf(" ", position)).trim();
			if (helpSubstring.length() > 0) 
				search += helpSubstring + " ";
			position = helpString.indexOf(" ", position) + 1;
		}
		String finalSearchString = "";
		if (search.length() > 0)
			finalSearchString = search.substring(0, search.length()-1) + "+";
		return finalSearchString;
	}
	
	public ServletProperties()
	{
		super();
		// The helper receives this object before any request field is set, so it can only use them
		// later.
		commonDataHelper = new CommonDataHelper(this);
	}
	
	public void printUsedIntParameter(String name)
	{
		out.println("<"+name+">"+this.getIntParameter(name)+"</"+name+">");
	}
	
	public int getIntParameter(String name)
	{
		int ret = 0;
		try {
			// `parseInt(null)` throws NumberFormatException, so a missing parameter returns 0, the
			// same as text that is not a number.
			ret = Integer.parseInt((String)this.parameters.get(name));
		}
		catch (NumberFormatException nfe) {}
		return ret;
	}

	public void printSystemDataXML() throws Exception
	{
		out.println(this.getSystemDataXML());
		// The received-parameter block is printed right after the system data.
		this.printReceivedParameters();
	}
	
	public boolean isInstalled(String moduleName) throws Exception
	{
		boolean ret = false;
		// The module list is loaded once per object; later calls answer from the cached set
		// without querying again.
		if (this.modules == null)
		{
	  	ResultSet modulesSet = this.connection.createStatement().executeQuery("select * from db_h_installed_modules");
	  	this.modules = new HashSet();
	  	while (modulesSet.next())
	  		this.modules.add(modulesSet.getString("name"));
		}
		if (this.modules.contains(moduleName))
			ret = true;
		return ret;
	}
	
	public String getSystemDataXML() throws Exception
	{
    ResultSet r = null;
    // When the properties table has no rows, the version, instance and firm elements are simply
    // left out.
    r = this.connection.prepareStatement("select * from db_h_system_properties").executeQuery();
		String stringResponse = "<system_data>";
		if (r.next())
			stringResponse += "<database_version>"+escapeXml(r.getString("system_version"))+"</database_version>" +
					"<instance_name>"+escapeXml(r.getString("instance_name"))+"</instance_name>" +
					"<active_firm_id>"+r.getString("active_firm_id")+"</active_firm_id>" +
					"";
  	// Uses PostgreSQL cast syntax; the result column is read by the label `timestamp`.
  	r = this.connection.prepareStatement("select 'now'::timestamp").executeQuery();
  	r.next();
  	String date = r.getString("timestamp");
  	// Fixed offsets assume a text form of `yyyy-mm-dd hh:mm:ss`. Parsing drops leading zeros, so a
  	// month of "03" becomes 3.
  	int year = Integer.parseInt(date.substring(0, 4));
  	int month = Integer.parseInt(date.substring(5, 7));
  	int day = Integer.parseInt(date.substring(8, 10));
  	int hour = Integer.parseInt(date.substring(11, 13));
  	int minute = Integer.parseInt(date.substring(14, 16));
  	int second = Integer.parseInt(date.substring(17, 19));
  	
		stringResponse += "<today>" +
				"<year>"+year+"</year>" +
				"<month>"+month+"</month>" +
				"<day>"+day+"</day>" +
				"<hour>"+hour+"</hour>" +
				"<minute>"+minute+"</minute>" +
				"<second>"+second+"</second>" +
				"</today>" +
				
				this.user.getUserDataXML() +
				
  	"";
  	
    r = this.connection.prepareStatement("select * from db_h_installed_modules").executeQuery();
    stringResponse += "<installed_modules>";
  	while (r.next()) {
  		boolean show = true;
  		// The invoices module is hidden unless the user has at least one of the two rights;
  		// statistics needs its own right.
  		if (r.getString("name").equals("invoices") && !this.user.hasRight("is invoices supervisor") && !this.user.hasRight("can see money in jobs"))
  			show = false;
  		if (r.getString("name").equals("statistics") && !this.user.hasRight("can see statistics"))
  			show = false;
  		if (show) {
		    stringResponse +=
			  		"<"+r.getString("name")+"/>" +
			  		"";
  		}
  	}
		stringResponse += "</installed_modules>"; 

  	// Value in the range 0 to 10000 inclusive.
  	int random = (int)Math.round(Math.random()*10000);
    stringResponse += "<random>"+random+"</random>";
    
		stringResponse += "</system_data>" +
  		"";
		return stringResponse;
	}
	
	public String getUsedParameter(String name)
	{
		String result = "";
		if (this.parameters.get(name) != null)
			result = "<"+name+">"+escapeXml((String)this.parameters.get(name))+"</"+name+">";
		return result;
	}
	
	public static String escapeXml(Object value)
	{
		// `String.valueOf` turns a null value into the text "null" instead of failing.
		String text = String.valueOf(value);
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public void printUsedParameter(String name)
	{
		out.println(this.getUsedParameter(name));
	}
	
	public String getUsedParameterMonth(String name)
	{
		String result = "";
		// The element is produced only when the value is present and passes the month check;
		// otherwise the result is an empty string.
		if (this.parameters.get(name) != null && ParametersChecker.checkMonth((String)this.parameters.get(name)))
			result = "<"+name+">"+escapeXml((String)this.parameters.get(name))+"</"+name+">";
		return result;
	}
	
	public String getUsedParameterYear(String name)
	{
		String result = "";
		if (this.parameters.get(name) != null && ParametersChecker.checkYear((String)this.parameters.get(name)))
			result = "<"+name+">"+escapeXml((String)this.parameters.get(name))+"</"+name+">";
		return result;
	}
	
	public String getUsedParameterDay(String name)
	{
		String result = "";
		if (this.parameters.get(name) != null && ParametersChecker.checkDay((String)this.parameters.get(name)))
			result = "<"+name+">"+escapeXml((String)this.parameters.get(name))+"</"+name+">";
		return result;
	}
	
	public String getUsedParameterDayMonthYear(String dayString, String monthString, String yearString)
	{
		String response = "";
		Calendar calendar = ParametersChecker.getCalendar(this.getStringParameter(dayString), this.getStringParameter(monthString), this.getStringParameter(yearString));
		// `Calendar.MONTH` is zero-based, hence the +1. Elements come out in the order month, day,
		// year.
		if (calendar != null)
			response = "<"+monthString+">"+(calendar.get(Calendar.MONTH)+1)+"</"+monthString+">" +
					"<"+dayString+">"+calendar.get(Calendar.DATE)+"</"+dayString+">" +
					"<"+yearString+">"+calendar.get(Calendar.YEAR)+"</"+yearString+">" +
					"";
		return response;
	}
	
	public String getStringParameter(String parameter)
	{
		return ParametersChecker.checkNull(this.parameters.get(parameter));
	}
	
	public boolean checkDayMonthYearParameters(String dayString, String monthString, String yearString)
	{
		if (ParametersChecker.checkMonth((String)this.parameters.get(monthString)) && ParametersChecker.checkYear((String)this.parameters.get(yearString)) && ParametersChecker.checkDay((String)this.parameters.get(dayString)))
			return true;
		return false;
	}
	
	public String getUsedParameterDayMonth(String dayString, String monthString)
	{
		String result = "";
		// Both values must pass validation before either element is emitted.
		if (ParametersChecker.checkMonth((String)this.parameters.get(monthString)) && ParametersChecker.checkDay((String)this.parameters.get(dayString)))
			result = this.getUsedParameter(monthString) + this.getUsedParameter(dayString);
		return result;
	}
	
	public boolean checkDayMonthParameters(String dayString, String monthString)
	{
		if (ParametersChecker.checkMonth((String)this.parameters.get(monthString)) && ParametersChecker.checkDay((String)this.parameters.get(dayString)))
			return true;
		return false;
	}
	
	public int getIdParameter(String name)
	{
		// The initial -1 is always overwritten. A valid number is returned as parsed, while a
		// missing or non-numeric value gives -2.
		int ret = -1;
		try {
			ret = Integer.parseInt((String)this.parameters.get(name));
		}
		catch (NumberFormatException nfe) {
			ret = -2;
		}
		return ret;
	}
	
	public void printUsedIdParameter(String name)
	{
		// Any negative id, including the -2 failure code, is printed as -1.
		if (this.getIdParameter(name) > -1)
			this.printUsedParameter(name);
		else {
			out.print("<"+name+">-1</"+name+">");
		}
	}
	
	public void printReceivedParameters()
	{
		out.println(this.getReceivedParameters());
	}
	
	public String getReceivedParameters()
	{
		Iterator parameterIterator = parameters.keySet().iterator();
		String receivedParameters = "<received_parameters>";
		String name;
		boolean pastHistory = false;
		// True only when `use_history` equals "on", see `getBooleanParameter`.
		if (this.getBooleanParameter("use_history") == true)
			pastHistory = true;
		while (parameterIterator.hasNext()) {
			name = (String)parameterIterator.next();
			// with history in use, the x_ parameters are left out
			if (! pastHistory || ! name.startsWith("x_")) {
				// Both names and values are escaped, unlike in `getUsedParameter`.
				receivedParameters += "<"+escapeXml(name)+">"+escapeXml(parameters.get(name))+"</"+escapeXml(name)+">"+
						"";
			}
		}
		receivedParameters += "</received_parameters>";
		return receivedParameters;
	}
	
	public float getFloatParameter(String name)
	{
		// Accepts a decimal comma and digit-group spaces, so "1 234,5" parses as 1234.5.
		// Unparseable input returns -2.
		String stringVal = this.getStringParameter(name).replace(',', '.').replaceAll(" ", "");
		float result = -2;
		try {
			result = Float.parseFloat(stringVal);
		}
		catch (Exception e) {
			
		}
		return result;
	}

	public double getDoubleParameter(String name)
	{
		// As getFloatParameter, in double precision, for amounts of money that a float rounds.
		try {
			return Double.parseDouble(this.getStringParameter(name).replace(',', '.').replaceAll(" ", ""));
		}
		catch (Exception e) {
			return -2;
		}
	}

	public void printUsedParameterDayMonthYear(String dayString, String monthString, String yearString)
	{
		out.println(this.getUsedParameterDayMonthYear(dayString, monthString, yearString));
	}

	public void printMaxDayMonthYear(String dayString, String monthString, String yearString)
	{
		String maxDateString = this.getMaxDateString(dayString, monthString, yearString);
		if (maxDateString != null) {
			// Expects a quoted `'yyyy-mm-dd'` string. The day loses its trailing quote through
			// `split("'")[0]`, the year loses its leading quote through `split("'")[1]`, and the
			// month is printed unchanged.
			out.println("<to_day>"+maxDateString.split("-")[2].split("'")[0]+"</to_day>");
			out.println("<to_month>"+maxDateString.split("-")[1]+"</to_month>");
			out.println("<to_year>"+maxDateString.split("-")[0].split("'")[1]+"</to_year>");
		}
		out.println(this.getUsedParameterDayMonthYear(dayString, monthString, yearString));
	}
	
	public boolean getBooleanParameter(String name)
	{
		boolean result = false;
		// "on" is what an HTML checkbox without an explicit value submits; any other value,
		// including a missing one, gives false.
		if (this.getStringParameter(name).equals("on"))
			result = true;
		return result;
	}
	
	public String getDateString(String dayParameterName, String monthParameterName, String yearParameterName)
	{
		return ParametersChecker.getDateString(this.getStringParameter(dayParameterName), this.getStringParameter(monthParameterName), this.getStringParameter(yearParameterName));
	}
	
	public String getMaxDateString(String dayParameterName, String monthParameterName, String yearParameterName)
	{
		return ParametersChecker.getMaxDateString(this.getStringParameter(dayParameterName), this.getStringParameter(monthParameterName), this.getStringParameter(yearParameterName));
	}
}
