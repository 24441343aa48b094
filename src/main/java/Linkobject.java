/*
 * Links every file-like child of one repository folder to a target site folder through the
 * repository's CMIS AtomPub endpoints and a createlink web script. executeConnector resolves the
 * configured source path to an object id, fetches that object's children feed, and for each child
 * whose first cmis:propertyId carries the workspace prefix posts one JSON link request. The
 * setters must be called first, since every URL, credential and link path is built from the fields
 * they fill. The counter, the collected id list and the status text are instance state shared
 * across calls and are never reset.
 */
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ow2.bonita.connector.core.ConnectorError;
import org.ow2.bonita.connector.core.ProcessConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Linkobject extends ProcessConnector {

	
	/**
	 * Children ids with the workspace prefix stripped, in feed order; ReadObject always links the
	 * element it just appended, so entries left from an earlier run on the same instance are not
	 * linked again.
	 */
	private List<String> file_list_uuid = new ArrayList<String>();
	/**
	 * Numbers the link titles starting at 1; linkObject increments it after every POST whatever
	 * the status, so a failed link still uses up a number.
	 */
	private int counter = 1;
	
	private String object_uuid;
	private String remove = "workspace://SpacesStore/";
	/**
	 * Holds the text of the last createlink response until ReadObject overwrites it with the
	 * success text, so a failure message carries the server's response line.
	 */
	private String return_status;
	private String alfresco_password;
	private String month;
	private String protocol_number;
	private String year;
	private String alfresco_host;
	private String alfresco_username;
	private String source_object;
	private String ou_site;
	private String folder_name;
	/**
	 * Optional; when null, ":port" is left out of every URL.
	 */
	private String alfresco_port;
	private String day;
	
	
	
	/**
	 * Reads the first cmis:propertyId of the first atom:entry in the path lookup response; the
	 * trimmed path goes into the query unencoded. An empty feed makes item(0) null, and the
	 * resulting exception is rethrown as a RuntimeException carrying only the message.
	 */
	private String getObjectUUID(String object_path){
		DefaultHttpClient client = new DefaultHttpClient();
		try{
			String creds = alfresco_username + ':' + alfresco_password;
			HttpGet http_get = new HttpGet("https://"+this.alfresco_host + (this.alfresco_port!=null?
					":"+this.alfresco_port : "") + "/alfresco/api/-default-/public/cmis/versions/1.1/atom/path?path="+object_path.trim());
			
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Content-type",contentType);
			http_get.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			
			HttpResponse response = client.execute(http_get);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in server responses
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			

		    String responseXml = EntityUtils.toString(response.getEntity(),"utf-8");
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
			doc.getDocumentElement().normalize();
			// The factory is not namespace-aware, so tags match by their literal prefixed name; a
			// response using another prefix matches nothing.
			NodeList nList = doc.getElementsByTagName("atom:entry"); 
			Node node = nList.item(0); 
			Element eElement = (Element) node;
			NodeList idList = eElement.getElementsByTagName("cmis:propertyId"); 
			object_uuid = idList.item(0).getTextContent();	
			// Ids without the prefix are returned unchanged.
			if(object_uuid.contains("workspace")){
				object_uuid = object_uuid.replace(remove,"").trim(); 
			}		
			System.out.println("object uuid is : " + object_uuid );
		}  catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally{
			// Runs on success and failure alike; each request uses its own client, so nothing is
			// pooled between calls.
			client.getConnectionManager().shutdown();
		}
		return object_uuid;
	}
	
	
	/**
	 * Fetches the children feed of the given id and hands the parsed document to ReadObject, so
	 * links are created while this request's scope is still open. Any failure, including a
	 * rejected link, surfaces as a RuntimeException with the message only.
	 */
	private void Connect2Object(String object_uuid){
		DefaultHttpClient client = new DefaultHttpClient();
		try{
			String creds = alfresco_username + ':' + alfresco_password;
			
			HttpGet http_get = new HttpGet("https://"+this.alfresco_host + (this.alfresco_port!=null?
					":"+this.alfresco_port : "") + "/alfresco/api/-default-/public/cmis/versions/1.1/atom/children?id="+object_uuid);
			
			
			String contentType = "application/atom+xml;type=entry;charset=UTF-8";
			http_get.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());
			http_get.setHeader("Content-type", contentType);
			
			HttpResponse response = client.execute(http_get);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in server responses
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			String responseXml = EntityUtils.toString(response.getEntity(),"utf-8");
			
			Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseXml.getBytes("utf-8"))));
			
			doc.getDocumentElement().normalize();
			
			ReadObject(doc);
			
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally{
			client.getConnectionManager().shutdown();
		}
		
	}
	
	/**
	 * getElementsByTagName on the document also returns nested entries, in document order. Links
	 * are created one by one, so an abort midway leaves the earlier links in place.
	 */
	private void ReadObject(Document document) throws Exception{
		NodeList nList = document.getElementsByTagName("atom:entry"); //take all atom entry node
        for(int temp = 0; temp < nList.getLength(); temp++){ //for each atom entry
            boolean result = false;
            
            Node node = nList.item(temp);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                Element eElement = (Element) node;
                NodeList idList = eElement.getElementsByTagName("cmis:propertyId"); //take all propertyId elements
               
                // Only the first propertyId of each entry is checked; an entry without one makes
                // item(0) null and aborts the loop.
                if(idList.item(0).getTextContent().contains("workspace")){ //entries whose id carries the workspace prefix get collected and linked
                	
                     System.out.println("FILE!!!!!!!");
                     
                     file_list_uuid.add(idList.item(0).getTextContent().replace(remove, "").trim());
                     result = true;                   
                }        
            }
            if(result==true){ //create a link for the entry just collected
               // Any status other than 200 stops the loop, with the response text appended to the
               // exception message.
               int status = linkObject(file_list_uuid.get(file_list_uuid.size() - 1).trim());
               if(status!=HttpStatus.SC_OK){
             	  throw new Exception("Cannot create link"+ return_status);
               }
               return_status = "Link Created!!!!";
               System.out.println(return_status);
            }
        }
	
	}
	
	/**
	 * Builds the JSON body by string concatenation and returns the HTTP status code of the POST.
	 */
	private int linkObject(String file_uuid){
		DefaultHttpClient client = new DefaultHttpClient();
		try{
			
			String site;
			String title;
			String description;
			
			// The source path is URL-decoded before the check, so an encoded path still matches;
			// the match chooses the target subfolder and the title wording.
			if(URLDecoder.decode(source_object, "UTF-8").contains("Ακριβές")){
					// The path is
					// /Sites/{ou_site}/documentLibrary/{folder}/{year}/{month}/{day}/{A -
					// B}/subfolder, where protocol_number "45_7" splits into "45 - 7". It needs at
					// least one underscore, or index 1 throws. After encoding, + becomes %20 and
					// %2F turns back into /, so "45 - 7" is sent as "45%20-%207".
					site = "\"site\":\""
							+URLEncoder.encode("/Sites/"+this.ou_site+"/documentLibrary/"+ this.folder_name +"/"+
									this.year +"/"+this.month+"/"+this.day +"/"+this.protocol_number.split("_")[0] + " " + "-" + " "+
									this.protocol_number.split("_")[1]+"/Ακριβές Αντίγραφο","UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/") + "\",";
					title = "\"title\":\""+URLEncoder.encode(counter + ".Σύνδεσμος προς το "+this.protocol_number.split("_")[0] + 
						" " + "-" + " "+ this.protocol_number.split("_")[1],"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/")+"\"," ;
					// The description opens the JSON object with "{" and docUUID closes it, so the
					// concatenation order in body must stay description, site, title, docUUID.
					description = "{\"description\":\""+URLEncoder.encode(counter + ".Σύνδεσμος προς το "+this.protocol_number.split("_")[0] + 
							" " + "-" + " "+ this.protocol_number.split("_")[1],"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/")+"\",";
			} else{	
				    site = "\"site\":\""
							+URLEncoder.encode("/Sites/"+this.ou_site+"/documentLibrary/"+ this.folder_name +"/"+
									this.year +"/"+this.month+"/"+this.day +"/"+this.protocol_number.split("_")[0] + " " + "-" + " "+
									this.protocol_number.split("_")[1]+"/Συνημμένα","UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/") + "\",";
					title = "\"title\":\""+URLEncoder.encode("Σύνδεσμος στο σχετικό" + counter + " του " + 
							this.protocol_number.split("_")[0] + " " + "-" + " "+this.protocol_number.split("_")[1],"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/")+"\"," ;
					description = "{\"description\":\""+URLEncoder.encode("Σύνδεσμος στο σχετικό" + counter + " του " +
							this.protocol_number.split("_")[0] + " " + "-" + " " + this.protocol_number.split("_")[1],"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/")+"\"," ;
		    }
			
			// The id is inserted without encoding or escaping.
			String docUUID = "\"docUUID\":\""+file_uuid+"\"}";
			
			// For example:
			// {"description":"...","site":"/Sites/...","title":"...","docUUID":"abc"}.
			String body = description + site + title + docUUID;
			
			String creds = alfresco_username + ':' + alfresco_password;
			
			HttpPost http_post = new HttpPost("https://"+this.alfresco_host + (this.alfresco_port!=null?
					":"+this.alfresco_port : "") + "/alfresco/s/createlink");
						
			String contentType = "application/json;charset=UTF-8";
			http_post.setHeader("Content-type", contentType);
			
			http_post.setEntity(new StringEntity(body,ContentType.create("application/json", "UTF-8")));
			
			http_post.setHeader("Authorization", "Basic " + Base64.encodeBase64String(creds.getBytes()).trim());		
			HttpResponse response=client.execute(http_post);
            
            // Incremented only after execute returns, so a request that throws does not advance
            // the number.
            counter++;
            
            body="";
		    docUUID="";
		    title="";
			site="";
			description="";
	        
            // toString gives the status line and headers, which ReadObject puts into the failure
            // message.
            this.return_status = response.toString(); 
			return response.getStatusLine().getStatusCode();
		   
		} catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} finally{
		    client.getConnectionManager().shutdown();
		 
		}

		
	}
	
	@Override
	protected void executeConnector() throws Exception {
		// The same source_object value serves as the CMIS path here and is URL-decoded in
		// linkObject, so it may be supplied already encoded.
		Connect2Object(getObjectUUID(this.source_object).trim());

	}

	@Override
	protected List<ConnectorError> validateValues() {
		// No validation errors are reported, so missing settings show up only as failures during
		// execution.
		return null;
	}

	/**
	 * Null until the first link response; after a full run it holds the success text.
	 */
	public String getStatus(){
		return this.return_status;
	}

	
	public void setAlfresco_password(String alfresco_password){
		this.alfresco_password = alfresco_password;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	/**
	 * Must contain at least one underscore; the parts before and after the first one form the "A -
	 * B" folder and title text.
	 */
	public void setProtocol_number(String protocol_number) {
		this.protocol_number = protocol_number;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public void setAlfresco_host(String alfresco_host) {
		this.alfresco_host = alfresco_host;
	}

	public void setAlfresco_username(String alfresco_username) {
		this.alfresco_username = alfresco_username;
	}

	/**
	 * Used both as the repository path to look up and as the text checked for the marker word in
	 * linkObject.
	 */
	public void setSource_object(String source_object) {
		this.source_object = source_object;
	}

	public void setOu_site(String ou_site) {
		this.ou_site = ou_site;
	}

	public void setFolder_name(String folder_name) {
		this.folder_name = folder_name;
	}

	public void setAlfresco_port(String alfresco_port) {
		this.alfresco_port = alfresco_port;
	}

	public void setDay(String day) {
		this.day = day;
	}
	


}
