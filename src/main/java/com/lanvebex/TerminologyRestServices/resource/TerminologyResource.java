/*
 * Serves the terminology REST endpoints. Each handler authenticates the request into a Context set
 * to the VPLM application and parses the JSON body or path id. Where it checks ids, it uses a
 * hex-and-dot pattern. It then delegates to the explore, exploreRead or authoring services, to
 * BusinessObject selects, or to Term. Results go out as JSON with no-cache headers. Caught
 * exceptions become error responses through manageException, and every handler shuts the Context
 * down in a finally block, on success and on error alike.
 */
package com.lanvebex.TerminologyRestServices.resource;

import com.lanvebex.TerminologyRestServices.beans.TerminologyItem;
import com.lanvebex.TerminologyRestServices.util.TerminologyServicesException;
import com.lanvebex.TerminologyRestServices.util.TerminologyServices_authoring;
import com.lanvebex.TerminologyRestServices.util.TerminologyServices_explore;
import com.lanvebex.TerminologyRestServices.util.TerminologyServices_exploreRead;
import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.enovia.xapps.dsbsd.V1.implementations.model.Term;
import com.lanvebex.enovia.xapps.dsbsd.V1.implementations.util.BSDException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

@Path("/Terminologies")
public class TerminologyResource extends RestService {	

	
	private static final Logger _log = Logger.getLogger("com.lanvebex.TerminologyRestServices.resource");
	private static final String VPLM = "VPLM";
	
	/**
	 * Always ends by throwing, after logging the original exception. A message mentioning that the
	 * server cannot obtain the license maps to Error.LicenseMissing; any other message, including
	 * null, maps to General.AuthentificationFailed. Both cases use status 500.
	 */
	private void BuildAuthentificationIssue(HttpServletRequest request, String function,Exception e) throws TerminologyServicesException {
		_log.throwing(this.getClass().getName(), function,e);
		String sError = e.getMessage();
		String sErrorStringID = "Error.LicenseMissing";
		if (sError != null && sError.contains("The server cannot obtain the license for user"))
		{
			sErrorStringID = "Error.LicenseMissing";
		} 
		else
			sErrorStringID = "General.AuthentificationFailed";

		throw new TerminologyServicesException(sErrorStringID, 500);
	}
	
	
	/**
	 * Passes expires 0, so the response always gets the no-cache headers.
	 */
	public static Response buildResponseWithNoCache(boolean ok, String message, int errorStatus, String errorMsg) {
		return buildResponseWithCache(ok, message, 0, errorStatus, errorMsg);
	}
	
	public static Response buildResponseWithCache(boolean ok, String message,int expires, int errorStatus, String errorMsg) {
		ResponseBuilder rb = null;
		if (ok) {
			rb = Response.ok(message, MediaType.APPLICATION_JSON);
		} else {
			rb = Response.status(errorStatus).entity(errorMsg);
		}
		if (expires!=0 && ok) {
			rb.header("Cache-Control", "max-age="+expires);
		} else {
			rb.header("Cache-Control","max-age=0, no-cache, no-store, must-revalidate");
			rb.header("Pragma", "no-cache");
			rb.expires(new Date(0));
		}
		return rb.build();
	}
	
	/**
	 * Needs one or more hex digits or dots, in either case, across the whole string. For example,
	 * 1A2b.3F passes, while an empty string or a value containing a comma fails.
	 */
	private static final Pattern _physicalOrMatrixId = Pattern.compile("[0-9a-f.]+",Pattern.CASE_INSENSITIVE);
	
	private static boolean isValidId(String physicalID){
		return physicalID!=null && _physicalOrMatrixId.matcher(physicalID).matches();
	}
	
	/**
	 * Returns either a fully valid array or null; null comes back for null or empty input or when
	 * any piece fails isValidId. For example, a1,b2 gives two ids, and a1,,b2 gives null because
	 * the empty middle piece fails. a1, gives just a1, because String.split drops trailing empty
	 * pieces.
	 */
	private static String[] splitIds(String ids){
		if(ids!=null && !ids.isEmpty()){
			String[] physidList = ids.split(",");
			for(int i=0;i<physidList.length;i++)
				if(!isValidId(physidList[i]))
					return null;
			return physidList;
		}else{
			return null;
		}
	}
	
 	private void checkId(String targetPhysicalId) throws TerminologyServicesException{
		if (!isValidId(targetPhysicalId))
			throw new TerminologyServicesException("{error:\"Bad request - target physicalId not valid\"}",400,true);
	}
	
	/**
	 * A null array means splitIds rejected the input, so checkId(null) is used only to raise its
	 * 400 error.
	 */
	private void checkTargetList(String[] targetPhysicalId) throws TerminologyServicesException{
		if (null==targetPhysicalId)
			checkId(null);
	}
	
	/**
	 * Prefers the localized message and falls back to getMessage when that is null or empty. The
	 * status is 500 unless the exception is a TerminologyServicesException, which brings its own
	 * status, or a BSDException, which brings its code.
	 */
	private Response manageException(Exception ex)
	{		
		_log.log(Level.SEVERE, ex.getMessage(), ex);
		
		String sErrorMessage = ex.getLocalizedMessage();
		String message  = sErrorMessage != null && !sErrorMessage.isEmpty() ? sErrorMessage : ex.getMessage();
		
		int status = 500; 
		boolean stringError = false;
		
		if (ex instanceof TerminologyServicesException){
			_log.info("instance of TerminologyServiceException");
			TerminologyServicesException tsEx = (TerminologyServicesException)ex;
			stringError = tsEx.isStringError();
			status = tsEx.getStatus();
		}else if (ex instanceof BSDException){
			BSDException bsdEx = (BSDException)ex;
			status = bsdEx.getCode() ;
		}

		
		// Unless the exception reports a string error, the text is wrapped as {"error": message},
		// with a null message sent as an empty string; a string error is sent as it is.
		if (!stringError){
			_log.info("value :"+message+", getMessage : "+ex.getMessage()+", error status :"+status);
			JsonObjectBuilder job = Json.createObjectBuilder();
			job.add("error", message==null ? "" : message);			
			message = job.build().toString();
		}
		return buildResponseWithNoCache(false, "", status, message);
	}

	/**
	 * Returns only after the Context is obtained and its application set. Any failure, including a
	 * null Context failing on setApplication, goes to BuildAuthentificationIssue, which always
	 * throws.
	 */
	private Context authenticate(HttpServletRequest request,boolean isMandatory,String function) throws TerminologyServicesException{
		Context context = null;
		try {
			context = getAuthenticatedContext(request, isMandatory);
			context.setApplication(VPLM);
			
		} catch (Exception e) {
			BuildAuthentificationIssue(request, function, e);			
		}
		return context;
	}
	

	
	/**
	 * Reads options from the optional JSON body: level, detailed, isRoot, useIndex, expandList and
	 * partialExpandList. It then lists sub terms through either the indexed or the direct explore
	 * service.
	 */
	@POST
	@Path("/{physicalId}/getContent")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response ListSubTerms(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId,String jsonInput) throws Exception {
		
		_log.log(Level.FINE, "### ListSubTerms for physicalId="+physicalId);
		

		Context context = null;
		String resultStr = null;
		try {			
			context = authenticate(request,true,"ListSubTerms");
			
			JsonObject jsonObj = null; 
			// A blank or missing body is treated as {}, so every option keeps its default.
			if(jsonInput !=null && !jsonInput.trim().isEmpty()){
				jsonObj = JsonServices.getJsonObject(jsonInput);
			}else{
				jsonObj = JsonServices.getJsonObject("{}");
			}

			Integer level = 1;
			boolean detailed = false;
			boolean isRoot = false;
			boolean useIndex = false;
			
			if(jsonObj.containsKey("level"))
				level = jsonObj.getInt("level");
				// This check runs whether or not level was given: -2 is reset to 1, while 0 is
				// kept.
				if(level.intValue()<0){
					_log.log(Level.WARNING, "### Invalid level, set back to default value 1");
					level = 1;
				}
			
			if (jsonObj.containsKey("detailed"))
				detailed = jsonObj.getBoolean("detailed");
				
			// Without an explicit isRoot flag, a path id of Root, in any case, marks a root
			// listing.
			isRoot	= jsonObj.containsKey("isRoot") ? jsonObj.getBoolean("isRoot") : "Root".equalsIgnoreCase(physicalId) ;
			
			useIndex = jsonObj.containsKey("useIndex") ? jsonObj.getBoolean("useIndex") : false;
			
			// Each expandList element must be a JSON string, or getString throws and the request
			// ends in a 500 error.
			JsonArray jsonExpandArr =  jsonObj.containsKey("expandList") ? jsonObj.getJsonArray("expandList") : Json.createArrayBuilder().build();
			StringList expandedIds = new StringList();
			for (int i = 0; i < jsonExpandArr.size(); i++) {
				expandedIds.add(jsonExpandArr.getString(i));
				
			}
			
			// partialExpandList is an array of string arrays. For example, [[a,b],[c]] becomes a
			// list of two ids and a list of one; only the indexed path uses it.
			JsonArray jsonPartialExpandArr =  jsonObj.containsKey("partialExpandList") ? jsonObj.getJsonArray("partialExpandList") : Json.createArrayBuilder().build();
			List<List<String>> listOfList = new ArrayList<List<String>>();
			for (int i = 0; i < jsonPartialExpandArr.size(); i++) {
				JsonArray jsonArrTmp = jsonPartialExpandArr.getJsonArray(i);
				List<String> listTmp = new ArrayList<String>();
				for(int x=0;x<jsonArrTmp.size(); x++) {
					listTmp.add(jsonArrTmp.getString(x));
				}
				listOfList.add(listTmp);
			}
			
			
			JsonObject result = null;
			// The indexed path asks for a fixed first page: 25 results, sorted descending on
			// ds6w:label, starting at 0, narrowed by the body's refine object. The detailed flag
			// is not passed on in this path.
			if(useIndex) {
				Map<String, Object> mapIn = new HashMap<String, Object>();
				
				JsonObject filterJson = JsonServices.getJsonObject(jsonObj, "refine");
				
				mapIn.put("nresults", 25);
				mapIn.put("sortOrder", "desc");
				mapIn.put("sortMode", "ds6w:label");
				mapIn.put("nextStart", 0);
				mapIn.put("refine", filterJson);
				
			
				result = new TerminologyServices_exploreRead().ListSubTermByExpandList(context, physicalId,expandedIds,listOfList, isRoot, level, mapIn, null, request);
			}else {
				// The direct path gets the detailed flag but not the partial expand lists.
				result = new TerminologyServices_explore().ListSubTerms(context, physicalId,isRoot, level, detailed, expandedIds, request);
				
			}
			
			resultStr = result.toString();
			_log.exiting(this.getClass().getName(), "ListSubTerms");
		} catch (Exception e) {
			return manageException(e);
		}finally{
	    	 // Runs after both the normal end of the try and the error return, so the Context is
	    	 // shut down on both paths.
	    	 ContextHelper.shutdownContext(context);
	    }
		return buildResponseWithNoCache(true, resultStr, 200, "" );
	}
	
	
	/**
	 * Passes the physicalIds array and targetPhysicalId to the authoring service's
	 * duplicateStructure. If either key is absent, or the list or target is empty, a localized
	 * Generic.MissingArgument error with status 400 is returned.
	 */
	@POST
	@Path("/duplicateStructure")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response duplicateStructure(@jakarta.ws.rs.core.Context HttpServletRequest request, String jsonInput) throws Exception {		
		_log.log(Level.FINE, "### duplicateStructure");
		Context context = null;
		Response response_ = null;
		try {			
			context = authenticate(request,true,"duplicateStructure");

			JsonObject jsonObj = null; 
			if(jsonInput != null && !jsonInput.trim().isEmpty()){
				jsonObj = JsonServices.getJsonObject(jsonInput);
			}else{
				jsonObj = JsonServices.getJsonObject("{}");
			}
			
			// When the ADL_ODT_UUID environment variable is non-empty, CHECK_BS_LIMIT is set to
			// false around the duplication and unset after it.
			final String adlODTUUID = System.getenv("ADL_ODT_UUID");
			final boolean is_adl_odt= adlODTUUID!=null && !adlODTUUID.isEmpty();
			if (is_adl_odt){
				PropertyUtil.setRPEValue(context, "CHECK_BS_LIMIT", "false", true);
			}
			if(!jsonObj.containsKey("physicalIds") || !jsonObj.containsKey("targetPhysicalId") ){
				String message = EnoviaResourceBundle.getProperty(context,
						"ENOTerminologyServices", context.getLocale(),
						"Generic.MissingArgument");
				throw new TerminologyServicesException(message, 400);
			}
			
			// A targetPhysicalId that is not a JSON string makes getString throw, which becomes a
			// 500 error.
			String targetPhysicalId = jsonObj.getString("targetPhysicalId");
			JsonArray jsonExpandArr = jsonObj.getJsonArray("physicalIds");
			StringList ids = new StringList();
			
			for (int i = 0; i < jsonExpandArr.size(); i++) {
				ids.add(jsonExpandArr.getString(i));
			}
			if(ids.size()==0 || targetPhysicalId.isEmpty()){
				String message = EnoviaResourceBundle.getProperty(context,
						"ENOTerminologyServices", context.getLocale(),
						"Generic.MissingArgument");
				throw new TerminologyServicesException(message, 400);
			}

			try{
				TerminologyServices_authoring services = new TerminologyServices_authoring();
				JsonObject result = services.duplicateStructure(context, targetPhysicalId,ids);
				String resultStr = result.toString();
				_log.exiting(this.getClass().getName(), "duplicateStructure");
				response_ = buildResponseWithNoCache(true, resultStr, 200, "" );
			}catch (TerminologyServicesException ex) {
				response_ = manageException(ex);
			}	
			if (is_adl_odt){
				PropertyUtil.unsetRPEValue(context, "CHECK_BS_LIMIT", true);
			}
		} catch (Exception e) {
			return manageException(e);
		}finally{
	    	 ContextHelper.shutdownContext(context);
	    }
		return response_;
	}

	
	/**
	 * Returns the detailed JSON of the first item found for the path id. If nothing is found, the
	 * body is an empty object with status 200.
	 */
	@GET
	@Path("/{physicalId}/properties")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response getProperties(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId) throws Exception {		
		_log.log(Level.FINE, "### getProperties with physicalId="+physicalId);
		String resultStr = null;
		Context context = null;
		try {			

			context = authenticate(request,true,"getProperties");
			// An invalid id stops the request with 400 before any lookup.
			checkId(physicalId);
			List<TerminologyItem> items = TerminologyServices_explore.getProperties(context, Arrays.asList(physicalId));
			resultStr = (items.size() > 0 ? items.get(0).getJsonObject(true) : Json.createObjectBuilder().build()).toString();
			_log.exiting(this.getClass().getName(), "getProperties");
		} catch (Exception e) {
			return manageException(e);
		}finally{
	    	 ContextHelper.shutdownContext(context);
	    }
		return buildResponseWithNoCache(true, resultStr, 200, "" );
	}
	
	
		
	/**
	 * Expects browsingNodesIds as one comma-separated string; a missing, empty or partly invalid
	 * value is rejected with 400 through splitIds and checkTargetList.
	 */
	@POST
	@Path("/path")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response getPath(@jakarta.ws.rs.core.Context HttpServletRequest request, String json) throws Exception {		

		Context context = null;
		Response response_ = null;
		try {			
			context = authenticate(request,true,"getPath");
			JsonObject jsonObj = JsonServices.getJsonObject(json);
			String[] targetPhysicalIds = splitIds(JsonServices.getString(jsonObj, "browsingNodesIds"));
			checkTargetList(targetPhysicalIds);
			List<String> listTmpExistingIds = new ArrayList<String>();
			// Each id is checked again; one that fails checkId is printed to standard output and
			// skipped instead of failing the request.
			for(int i = 0 ; i < targetPhysicalIds.length ; i++) {
				String selectedId = targetPhysicalIds[i];
				
				try {
					checkId(selectedId);
					listTmpExistingIds.add(selectedId);
				}catch(Exception e) {
					System.out.println("Folder does not exist:"+selectedId);
					continue;
				}
				
			}
			targetPhysicalIds = listTmpExistingIds.toArray(new String[] {});
			TerminologyServices_explore services = new TerminologyServices_explore();
			
			// If no id remains, the request fails with 400 and the message Browsing Node does not
			// exist.
			if(targetPhysicalIds.length <= 0){
				throw new TerminologyServicesException("Browsing Node does not exist",400);
			}
			response_ = buildResponseWithNoCache(true, services.getBNPath(context, targetPhysicalIds,request).toString(), 200, "" );
			_log.exiting(this.getClass().getName(), "getPath");
		} 
		catch (Exception ex) {
		 	 return manageException(ex);
		}
		finally {
	    	 ContextHelper.shutdownContext(context);
	     }
		return response_;
	}
	
	/**
	 * One invalid id fails the whole request with 400, and an empty or missing objectIds array
	 * also gives 400.
	 */
	@POST
	@Path("/canBeAddedToBrowsingStructure")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response canBeAddedToBrowsingStructure(@jakarta.ws.rs.core.Context HttpServletRequest request, String json) throws Exception {		
		
		Context context = null;
		Response response_ = null;
		try {			
			context = authenticate(request,true,"canBeAddedToBrowsingStructure");
			JsonObject jsonObj = JsonServices.getJsonObject(json);
			JsonArray idArrays = jsonObj.containsKey("objectIds") ? jsonObj.getJsonArray("objectIds") : Json.createArrayBuilder().build();
			
			List<String> listTmpExistingIds = new ArrayList<String>();
			for (int i = 0; i < idArrays.size(); i++) {
				// Ids are checked in array order, so the first invalid one decides the error; a
				// non-string element makes getString throw and gives 500.
				String selectedId = idArrays.getString(i);
				checkId(selectedId);
				listTmpExistingIds.add(selectedId);
				
			}
			String[] ids = listTmpExistingIds.toArray(new String[] {});
			TerminologyServices_explore services = new TerminologyServices_explore();
			if(ids.length <= 0){
				throw new TerminologyServicesException("Object does not exist",400);
			}
			// The body is the toString of what isAllVPMReference returns for all the ids.
			response_ = buildResponseWithNoCache(true, services.isAllVPMReference(context, ids,request).toString(), 200, "" );
			
		} 
		catch (Exception ex) {
		 	 return manageException(ex);
		}
		finally {
	    	 ContextHelper.shutdownContext(context);
	     }
		return response_;
	}


	/**
	 * Applies the same checks as canBeAddedToBrowsingStructure: any invalid id gives 400, and an
	 * empty or missing objectIds array gives 400 with Object does not exist. The answer comes from
	 * isAllVPMInstance instead.
	 */
	@POST
	@Path("/canBeAddedToBrowsingNode")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json"})
	public Response canBeAddedToBrowsingNode(@jakarta.ws.rs.core.Context HttpServletRequest request, String json) throws Exception {		

		Context context = null;
		Response response_ = null;
		try {			

			context = authenticate(request,true,"canBeAddedToBrowsingNode");

			JsonObject jsonObj = JsonServices.getJsonObject(json);
			JsonArray idArrays = jsonObj.containsKey("objectIds") ? jsonObj.getJsonArray("objectIds") : Json.createArrayBuilder().build();
			List<String> listTmpExistingIds = new ArrayList<String>();
			for (int i = 0; i < idArrays.size(); i++) {
				String selectedId = idArrays.getString(i);
				checkId(selectedId);
				listTmpExistingIds.add(selectedId);
				
			}
			String[] ids = listTmpExistingIds.toArray(new String[listTmpExistingIds.size()]);

			TerminologyServices_explore services = new TerminologyServices_explore();
			
			if(ids.length <= 0){
				throw new TerminologyServicesException("Object does not exist",400);
			}
			response_ =buildResponseWithNoCache(true, services.isAllVPMInstance(context, ids,request).toString(), 200, "" );

		} 
		catch (Exception ex) {
		 	 return manageException(ex);
		}
		finally {
	    	 ContextHelper.shutdownContext(context);
	     }
		return response_;
	}
	
	
	/**
	 * Unlike the other list endpoints, invalid node ids are dropped silently rather than rejected.
	 */
	@POST
	@Path("/nodesDetails")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNodesDetails(@jakarta.ws.rs.core.Context HttpServletRequest request, String json) throws Exception {		

		Context context = null;
		String resultStr = null;
		try {			

			context = authenticate(request,true,"getNodesDetails");

			JsonObject jsonObj = JsonServices.getJsonObject(json);
			JsonArray nodesIds = JsonServices.getArray(jsonObj, "nodes");

			StringList nodesIdsList = new StringList(nodesIds.size());
			for (int i = 0; i < nodesIds.size(); i++) {
				String nodeId = nodesIds.getString(i);
				if(isValidId(nodeId)){
					nodesIdsList.add(nodeId);
				}
			}
			JsonObjectBuilder job = Json.createObjectBuilder();
			// One select per node reads the physicalid reached through access.businessobject, the
			// node's own physicalid and its Title. The output is keyed by node physicalid, for
			// example {"n1":{"structureId":"s1","label":"Root"}}. A node listed twice writes the
			// same key again, and JsonObjectBuilder keeps the last value.
			BusinessObject.getSelectBusinessObjectData(context, nodesIdsList, new StringList(new String[]{"access.businessobject.physicalid","physicalid","attribute[Title]"}), false).forEach(objectSelect -> {
				String structureId = objectSelect.getSelectData("access.businessobject.physicalid");
				String title = objectSelect.getSelectData("attribute[Title]");
				JsonObjectBuilder empJob = Json.createObjectBuilder();
				empJob.add("structureId", structureId);
				empJob.add("label", title);
				job.add(objectSelect.getSelectData("physicalid"), empJob);
			});
			resultStr = job.build().toString();
			return buildResponseWithNoCache(true, resultStr, 200, "" );
		}catch (Exception ex) {
		 	 return manageException(ex);
		}
		finally {
	    	 ContextHelper.shutdownContext(context);
		}
	}
	
	/**
	 * Passes the items, nodesToAdd and nodesToRemove arrays as lists to Term.updateItemsExt. The
	 * reply is {"success":true} only when that call returns without throwing; otherwise
	 * manageException builds the error, using a BSDException's code as the status.
	 */
	@POST
	@Path("/updateNodes")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateNodesOnItems(@jakarta.ws.rs.core.Context HttpServletRequest request, String json) throws Exception {			
		Context context = null;
		try {			
			context = authenticate(request, true, "updateNodesOnItems");
			JsonObject jsonObj = JsonServices.getJsonObject(json);
			Term.updateItemsExt(context, JsonServices.getArrayToList(jsonObj, "items"), JsonServices.getArrayToList(jsonObj, "nodesToAdd"), JsonServices.getArrayToList(jsonObj, "nodesToRemove"));
			JsonObjectBuilder job = Json.createObjectBuilder();
			job.add("success", true);
			return buildResponseWithNoCache(true, job.build().toString(), 200, "" );
		} catch (Exception ex) {
		 	 return manageException(ex);
		}
		finally {
	    	 ContextHelper.shutdownContext(context);
		}
	}
}
