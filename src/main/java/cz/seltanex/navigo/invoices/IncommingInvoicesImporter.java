/*
 * Servlet that replaces one year of incoming-invoice records with data parsed from two uploaded
 * XML exports, a firm list and a diary, and reports progress as HTML lines. It reads both file
 * parts and an optional year field from a multipart body. It then builds a map from ico to a firm
 * label and walks the diary rows, inserting matching ones into db_h_incomming_invoices with the
 * resolved supplier and job. The deletion and all inserts run in one explicit transaction with a
 * savepoint per entry, committed at the end or rolled back by the outer catch.
 */
package cz.seltanex.navigo.invoices;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import cz.seltanex.navigo.helpers.ExceptionHandler;
import cz.seltanex.navigo.helpers.ServletInitializer;
import cz.seltanex.navigo.helpers.ServletProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IncommingInvoicesImporter extends HttpServlet
{
	
	public void init (ServletConfig config) throws ServletException
	{
		super.init (config);
	}
	
	public void destroy ()
	{
	}
	
	protected void processRequest (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		ServletProperties sp = null;
		try
		{
			sp = ServletInitializer.initialize (request, response);
			// The year may come from the request parameters; a year field in the multipart body,
			// read later, replaces it.
			String wantedYear = sp.getStringParameter ("year");
			
			response.setContentType ("text/html");
			request.setCharacterEncoding ("UTF-8");
			
			if (sp.user != null)
			{
				// Reading the upload is also limited to the invoices supervisor right; other users
				// get only 'Access denied'.
				if (sp.user.hasRight ("is invoices supervisor"))
				{
					MultipartParser mp = new MultipartParser (request, 100000000); // 100 MB
					// Parts are read in order from the stream, so each file is copied into memory
					// before the next readNextPart call.
					Part part = mp.readNextPart (); 
					
					
					/*
					 *  firms_xml
					 *  diary_xml
					 */
					
					byte[] firmBytes = null;
					byte[] diaryBytes = null;
					
					sp.out.println ("looking for data... <br>");
					
					while (part != null)
					{
						if (part.isFile ())
						{
							// Files with other field names are ignored; a repeated name replaces
							// the earlier bytes.
							if (part.getName ().equals ("firms_xml"))
							{
								FilePart fp = (FilePart) part;
								ByteArrayOutputStream stream = new ByteArrayOutputStream ();
								
								fp.writeTo (stream);
								firmBytes= stream.toByteArray ();
								
								sp.out.println ("firms data found, size: " + stream.size () + " bytes <br>");
								
							}
							else if (part.getName ().equals ("diary_xml"))
							{
								FilePart fp = (FilePart) part;
								ByteArrayOutputStream stream = new ByteArrayOutputStream ();
								
								fp.writeTo (stream);
								diaryBytes= stream.toByteArray ();
								
								sp.out.println ("diary data found, size: " + stream.size () + " bytes <br>");
							}
							
							
						}
						else if (part.getName ().equals ("year") && part.isParam ())
						{
							wantedYear = ((ParamPart) part).getStringValue ();
						}
						
						part = mp.readNextPart ();
					}
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance ();
					// uploaded documents must not pull in external entities
					dbf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					dbf.setXIncludeAware (false);
					dbf.setExpandEntityReferences (false);
					// The one builder parses both documents in turn.
					DocumentBuilder documentBuilder = dbf.newDocumentBuilder ();
					// we have both, that's cool...
					if (firmBytes != null && diaryBytes != null)
					{
						// ok, we need to begin transaction here, before the year's old entries go
						sp.connection.createStatement ().executeUpdate ("begin;");
						
						// update -- delete unneeded...
						String q = "delete from db_h_incomming_invoices_dumb_fulltext; delete from db_h_incomming_invoices where extract('year' from date)::text = ? ;";
						// The statement holds two commands: the fulltext table is emptied
						// completely, while only rows whose date year matches wantedYear are
						// removed, compared as text, e.g. a date in 2004 gives '2004'.
						PreparedStatement s01 = sp.connection.prepareStatement (q);
						s01.setString (1, wantedYear);
						s01.executeUpdate ();
						
						sp.out.println ("deleting entries for year " + wantedYear + "<br>");
						
						sp.out.println ("preparing firms collection...<br>");
						
						// Each adresarf_row becomes a map entry keyed by its ico with the value
						// 'obchnazev (ico)', or 'N/A (ico)' when obchnazev is missing; rows
						// without ico are dropped, and a later row with the same ico replaces the
						// earlier one.
						Document firmsXML = documentBuilder.parse (new ByteArrayInputStream (firmBytes));
						Element root = firmsXML.getDocumentElement ();
						NodeList rows = root.getElementsByTagName ("adresarf_row");
						HashMap firms = new HashMap ();
						
						for (int i = 0; i < rows.getLength (); i++)
						{
							Node currentNode = rows.item (i);
							if (currentNode.getNodeType () == Node.ELEMENT_NODE)
							{
								Element currentElement = (Element) currentNode;
								String nazevString = "N/A";
								try { nazevString = currentElement.getElementsByTagName ("obchnazev").item (0).getFirstChild ().getNodeValue (); } catch (Exception ex) { }
								
								try
								{
									nazevString += " (" + currentElement.getElementsByTagName ("ico").item (0).getFirstChild ().getNodeValue () + ")";
								}
								catch (Exception ex) { nazevString += " (N/A) "; }
								
								try
								{
									String company_id = currentElement.getElementsByTagName ("ico").item (0).getFirstChild ().getNodeValue ();
									firms.put (company_id, nazevString);
								}
								catch (Exception ex) { }
							}
						}
						
						sp.out.println ("Number of firms found: " + firms.size () + "<br>");
						
						sp.out.println ("preparing diary dump...<br>");
						
						Document diaryXML = documentBuilder.parse (new ByteArrayInputStream (diaryBytes));
						root = diaryXML.getDocumentElement ();
						rows = root.getElementsByTagName ("ucdenik_row");
						
						// Remembers the years already announced so each one is printed once.
						HashSet years = new HashSet ();
						
						sp.out.println ("number of entries in diary: " + rows.getLength () + "<br>");
						
						for (int i = 0; i < rows.getLength (); i++)
						{
							Node currentNode = rows.item (i);
							if (currentNode.getNodeType () == Node.ELEMENT_NODE)
							{
								Element currentElement = (Element) currentNode;
								
								try
								{
									// doklad, ucmd, datum, popis and castka are required: if any
									// is missing this chain throws and the outer catch skips the
									// row without a message, while parico and zakazka stay null
									// when absent.
									String money_id = currentElement.getElementsByTagName ("doklad").item (0).getFirstChild ().getNodeValue ();
									String ucmd = currentElement.getElementsByTagName ("ucmd").item (0).getFirstChild ().getNodeValue ();
									String date = currentElement.getElementsByTagName ("datum").item (0).getFirstChild ().getNodeValue ();
									String company_id = null;
									try { company_id = currentElement.getElementsByTagName ("parico").item (0).getFirstChild ().getNodeValue (); } catch (Exception ex) {}
									
									String description = currentElement.getElementsByTagName ("popis").item (0).getTextContent ();
									String amount = currentElement.getElementsByTagName ("castka").item (0).getTextContent ();
									String job = null;
									try  // the job is optional
									{
										job = currentElement.getElementsByTagName ("zakazka").item (0).getFirstChild ().getNodeValue ();
									} catch (Exception ex) {}
									
									sp.out.println ("retrieved id " + money_id + ", ucmd: " + ucmd + "<br>");
									// Only rows whose doklad starts with one of these prefixes and
									// whose ucmd starts with 5 go further; all other rows are just
									// listed by the line above.
									if ((money_id.startsWith ("PF") || money_id.startsWith ("V") || money_id.startsWith ("1PF") || money_id.startsWith ("1V")) && ucmd.startsWith ("5"))
									{
										// The year is the first four characters of datum, e.g.
										// '2004-03-15' gives '2004', and it is matched to
										// wantedYear as text.
										String year = date.substring (0, 4);
										if (!years.contains (year)) sp.out.println ("<b>found entry for year " + year + "</b><br>");
										years.add (year);
										
										if (year.equals (wantedYear))
										{
										
											// resolve firm
											String firm = (String) firms.get (company_id);
											
											// resolve job
											int jobId = -2;
											// A null or unparsable job makes this block throw,
											// which leaves jobId at -2 so the insert stores a null
											// job_id.
											try
											{
												int number = -2;
												int jobYear = -2;
												
												// For these prefixes the number is the text after
												// the first five characters, e.g. 'APR0317' gives
												// year 2003, number 17.
												if (job.startsWith ("APR03") || job.startsWith ("OME03"))
												{
													sp.out.println ("trying to decide job number from string: " + job.substring (5) + "<br>");
													
													jobYear = 2003;
													number = Integer.parseInt (job.substring (5));
													
													sp.out.println ("found OMG or APR job, maybe it is: " + jobYear + "/" + number + "<br>");
												}	
												else if (job.startsWith ("APR04") || job.startsWith ("OME04"))
												{
													sp.out.println ("trying to decide job number from string: " + job.substring (5) + "<br>");
													
													jobYear = 2004;
													number = Integer.parseInt (job.substring (5));
												}
												else
												{
													// Otherwise the job is split at the first slash and
													// the part above 2001 is taken as the year:
													// '2004/17' and '17/2004' both give year 2004,
													// number 17.
													String jobFirstPart = job.substring (0, job.indexOf ('/'));
													String jobSecondPart = job.substring (job.indexOf ('/') + 1);
													
													int firstNumber = Integer.parseInt (jobFirstPart);
													int secondNumber = Integer.parseInt (jobSecondPart);
													
													if (firstNumber > 2001)
													{
														number = secondNumber;
														jobYear = firstNumber;
													}
													else
													{
														jobYear = secondNumber;
														number = firstNumber;
													}
												}
												
												sp.out.println ("predicted job: " + jobYear + "/" + number + "<br>");
												
												q = "select job_id from db_h_job_numbers where year = ? and number = ? ";
												PreparedStatement s2 = sp.connection.prepareStatement (q);
												s2.setInt (1, jobYear);
												s2.setInt (2, number);
												ResultSet rs2 = s2.executeQuery ();
												
												// A missing row or a null job_id leaves jobId at -2.
												if (rs2.next ())
												{
													if (rs2.getString ("job_id") != null)
													{
														jobId = rs2.getInt ("job_id");
													}
												}
											}
											catch (Exception ex)  { }
											
											// Rows with no parico, or with an ico absent from the
											// firm map, get the supplier 'N/A'.
											if (firm == null) firm = "N/A";
											
											// great, let's save it; a savepoint keeps a failing entry from aborting the others
											sp.connection.createStatement ().executeUpdate ("savepoint entry;");
											try 
											{
												q = "insert into db_h_incomming_invoices (money_id, supplier, description, amount, job_id, date) values ( ? , ? , ? , ? , ? , ? )";
												PreparedStatement s3 = sp.connection.prepareStatement (q);
												s3.setString (1, money_id);
												s3.setString (2, firm);
												s3.setString (3, description);
												// A decimal comma is normalised, e.g. '1234,50'
												// becomes 1234.50; an amount that still fails to
												// parse sends the entry to the catch below.
												s3.setDouble (4, Double.parseDouble (amount.replace (',','.')));
												if (jobId > -1) s3.setInt (5, jobId);
												else s3.setString (5, null);
												// The date is bound as a string and left to the
												// database to convert.
												s3.setString (6, date);
												
												s3.executeUpdate ();
												
												sp.out.println ("db insertion completed...<br>");
											}
											catch (Exception ex) 
											{ 
												// After the rollback the loop moves on to the next
												// diary row, and the error is still reported through
												// ExceptionHandler.
												sp.connection.createStatement ().executeUpdate ("rollback to savepoint entry;");
												sp.out.println ("database insertion failed for id " + money_id + "<br>");
												ExceptionHandler.process (sp, ex);
											}
										}
										else
										{
											// Entries of other years are only listed, never
											// inserted.
											sp.out.println (money_id + " | " + description + " | " + date + " | " + amount + "<br>");
											sp.out.println ("<b>this entry is of year " + year + " but you wanted only year " + wantedYear + "</b><br>");
										}
									}
								}	catch (Exception ex) {}                    
							}
						}
						
						sp.out.println ("finished...");
						
						// The commit ends the transaction opened with begin, so the year's
						// deletion and all inserts that survived take effect together.
						sp.connection.createStatement ().executeUpdate ("update db_h_incomming_invoices set id = id; commit;");
						
					}
					else sp.out.println ("not enough data...");
					
					
				} // check rights
				else sp.out.println ("Access denied");
			}
			
			// Also reached when rights or files are missing, since those paths only print a
			// message; an exception from the block above goes to the catch below, which issues
			// rollback first so the deletion is undone, then reports the errors.
			sp.connection.close ();
		}
		catch (Exception ex) { try {	sp.connection.createStatement ().executeUpdate ("rollback;"); } catch (Exception exx) { ExceptionHandler.process (sp, exx); } ExceptionHandler.process (sp, ex); }
		sp.out.close ();
	}
	
	protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest (request, response);
	}
	protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest (request, response);
	}
	public String getServletInfo ()
	{
		return "Short description";
	}
}
