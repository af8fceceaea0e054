/*
 * Reads terminology trees and returns them as JSON without changing anything. ListSubTerms either
 * queries every Terminology object and adds each one's subtree through retrieveSubTermsExpanded,
 * or expands a single given node through ListTerms. It then wraps the resulting items with
 * buildJsonResponse. getBNPath follows Sub Term relationships upward to build the ancestor path of
 * each object. The two isAllVPM checks batch-read one type test per id, and getProperties
 * batch-reads detailed selects for a set of nodes.
 */
package com.lanvebex.TerminologyRestServices.util;

import com.lanvebex.TerminologyRestServices.beans.TerminologyItem;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class TerminologyServices_explore {
	private final Logger _log = Logger.getLogger("com.lanvebex.TerminologyRestServices.util");
	/**
	 * True only when ADL_ODT_IN is set and not empty; ListTerminologies then limits the query to
	 * names ending in the value of ADL_ODT_UUID.
	 */
	protected static final boolean bIsInODT = System.getenv("ADL_ODT_IN") != null && System.getenv("ADL_ODT_IN").length() > 0;
	/**
	 * Same rule as elsewhere: one or more hex digits or dots, ignoring case, so null and empty ids
	 * are rejected.
	 */
	private static final Pattern _physicalOrMatrixId = Pattern.compile("[0-9a-f.]+", Pattern.CASE_INSENSITIVE);

	private static boolean isPhysicalId(String tested) {
		return tested != null && _physicalOrMatrixId.matcher(tested).matches();
	}
	
	/**
	 * Always returns five selects; detailed adds eight more (policy, description, originated,
	 * owner, revision, current, organization and project).
	 */
	protected static StringList getSelectionParameters(boolean detailed) {
		StringList sl = new StringList();

		sl.add("physicalid");
		sl.add(DomainConstants.SELECT_NAME);
		sl.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
		sl.add(DomainConstants.SELECT_TYPE);
		sl.add(DomainConstants.SELECT_MODIFIED);

		if (detailed) {
			sl.add(DomainConstants.SELECT_POLICY);
			sl.add(DomainConstants.SELECT_DESCRIPTION);
			sl.add(DomainConstants.SELECT_ORIGINATED);
			sl.add(DomainConstants.SELECT_OWNER);
			sl.add(DomainConstants.SELECT_REVISION);
			sl.add(DomainConstants.SELECT_CURRENT);
			sl.add("organization");
			sl.add("project");
		}

		return sl;
	}

	/**
	 * Gives ExpandParams necessary for rel/bus select
	 * 
	 * @return expand parameters
	 */
	protected ExpandParams getExpandParameters(Integer recurseLevel, boolean detailed) {
		// recurseLevel is narrowed to a short, and ListTerms passes the caller's depth here
		// unchanged.
		StringList busSelects = getSelectionParameters(detailed);
		ExpandParams expandParam = ExpandParams.getParams();

		expandParam.setRelPattern("Sub Term");
		expandParam.setTypePattern("Term");
		expandParam.setRelSelects(busSelects);
		expandParam.setBusSelects(busSelects);
		expandParam.setGetFrom(true);
		expandParam.setLimit((short) 0);
		expandParam.setRecurse(recurseLevel.shortValue());

		return expandParam;
	}

	/**
	 * Reuses the forward parameters with recurse 0, but walks Sub Term in the "to" direction and
	 * accepts any type, so the walk returns parents instead of children.
	 */
	protected ExpandParams getReverseExpandParameters(boolean detailed) {

		ExpandParams expandParam = this.getExpandParameters(0, detailed);

		expandParam.setTypePattern("*");
		expandParam.setGetFrom(false);
		expandParam.setGetTo(true);

		return expandParam;
	}

	/**
	 * With fromBs set, startNodeId is not used and every Terminology is listed; otherwise only the
	 * subtree of startNodeId is listed. The response is {"totalItems": n, "member": [...]}.
	 */
	public JsonObject ListSubTerms(Context ctx, String startNodeId, boolean fromBs, Integer depth, boolean detailed,StringList expandList,  HttpServletRequest req) throws Exception {
		this._log.entering("com.lanvebex.TerminologyRestServices.util", "ListSubTerms");

		try {
			List<TerminologyItem> items = new ArrayList<TerminologyItem>();
			if (fromBs) {
				items = this.ListTerminologies(ctx, depth, detailed,expandList ,req);
			} else {
				items = this.ListTerms(ctx, startNodeId, depth, detailed, req);
			}
			// Build a response from the items list
			return this.buildJsonResponse(items, detailed);
		} catch (Exception mxe) {
			// The exception is logged and rethrown unchanged, so a TerminologyServicesException
			// keeps its status.
			this._log.log(Level.SEVERE, "Error during ListSubTerms", mxe);
			throw mxe;
		}
	}
	
	/**
	 * Returns each Terminology followed straight away by its expanded subtree, so the list stays
	 * in tree order. A negative depth is a 400 with the Expand.LevelToLow text.
	 */
	public List<TerminologyItem> ListTerminologies(Context ctx, Integer depth, boolean detailed,StringList expandList, HttpServletRequest req) throws Exception{
		this._log.entering("com.lanvebex.TerminologyRestServices.util", "ListTerminologies");
		List<TerminologyItem> items = new ArrayList<TerminologyItem>();
		
		if(depth >= 0) {
			try {
					Query q = new Query();
					q.setBusinessObjectType("Terminology");
					q.setVaultPattern("*");
					if (bIsInODT){
						q.setBusinessObjectName("*" + System.getenv("ADL_ODT_UUID"));
					}
					// Objects are fetched in pages of 1024, with the same select list later used
					// for their children.
					QueryIterator qi = q.getIterator(ctx, getSelectionParameters(detailed), (short) 1024);
					while ((null != qi) && qi.hasNext()) {
						BusinessObjectWithSelect busSelectItem  = qi.next();
						TerminologyItem Item = new TerminologyItem(ctx, busSelectItem, detailed);
						items.add(Item);
						// isFirstNode is true here, so retrieveSubTermsExpanded may run its one
						// recursive expansion from this Terminology.
						items.addAll(this.retrieveSubTermsExpanded(ctx, depth, Item.getLevel(), Item.getId(),detailed, expandList, true));
						
					}
					qi.close();

			} catch (Exception mxe) {
				this._log.log(Level.SEVERE, "Error during ListTerminologies", mxe);
				throw mxe;
			}
		}else {
			this._log.log(Level.SEVERE, "Expand level cannot be null");
			String sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Expand.LevelToLow");
			throw new TerminologyServicesException(sErrorMsg, HttpServletResponse.SC_BAD_REQUEST);
		}
		return items;
		
	}
	
	/**
	 * Fetches every node in a single batch call with the detailed selects, and builds detailed
	 * items in the order the batch returns them.
	 */
	public static List<TerminologyItem> getProperties(Context ctx, Collection<String> nodes) throws MatrixException {
		List<TerminologyItem> items = new ArrayList<TerminologyItem>();
		StringList parameters = getSelectionParameters(true);
		BusinessObjectWithSelectList nodesWithSelects = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(nodes), parameters, false);
		for (Iterator<?> rit = nodesWithSelects.iterator(); rit.hasNext();) {
			BusinessObjectWithSelect rws = (BusinessObjectWithSelect) rit.next();
			TerminologyItem theItem = new TerminologyItem(ctx, rws, true);
			items.add(theItem);
		}

		return items;
	}
	
	/**
	 * Three cases depend on the depth limit. At or past the limit (userDepth above 0 and
	 * currentDepth at least userDepth), a node listed in expandList gets its direct children, and
	 * each child recurses. For the first node within the limit, or with userDepth 0, one expansion
	 * fetches the rest of the allowed depth. Any other node returns an empty list, because the
	 * first node's expansion already covered it.
	 */
	private List<TerminologyItem> retrieveSubTermsExpanded(Context ctx, Integer userDepth, Integer currentDepth, String currentNode, boolean detailed, StringList expandList, boolean isFirstNode) throws Exception {
		this._log.entering("com.lanvebex.TerminologyRestServices.util", "retrieveSubTermsExpanded");
		/*
		 * First, we put the current node at it's level and we check the
		 * children of the current node
		 */
		List<TerminologyItem> items = new ArrayList<TerminologyItem>();
		BusinessObject bo = BusinessObject.open(ctx, currentNode);

		// Nodes beyond the depth limit open one level at a time, and only when their id was
		// requested in expandList.
		if ((userDepth > 0) && (userDepth <= currentDepth) && expandList.contains(currentNode)) {
			// Just compute the immediate children
			ExpansionIterator eIt = bo.getExpansionIterator(ctx, getExpandParameters(1, detailed));

			for (Iterator<RelationshipWithSelect> rit = eIt.iterator(); rit.hasNext();) {
				RelationshipWithSelect rws = rit.next();
				TerminologyItem Item = new TerminologyItem(ctx, rws, detailed);
				Item.setLevel(currentDepth + 1);
				items.add(Item);
				items.addAll(retrieveSubTermsExpanded(ctx, userDepth, currentDepth + 1, Item.getId(), detailed, expandList, false));
			}

			eIt.close();

		} else if (isFirstNode && ((userDepth == 0) || (userDepth > currentDepth))) {
			// Using matrix 'recurse to level'
			Integer recurseLevel = 0;
			// For example, userDepth 3 with currentDepth 1 gives recurseLevel 2; userDepth 0 keeps
			// recurseLevel at 0.
			if (userDepth != 0) {
				recurseLevel = userDepth - currentDepth;
			}
			ExpansionIterator eIt = bo.getExpansionIterator(ctx, getExpandParameters(recurseLevel, detailed));

			for (Iterator<RelationshipWithSelect> rit = eIt.iterator(); rit.hasNext();) {
				RelationshipWithSelect rws = rit.next();
				TerminologyItem Item = new TerminologyItem(ctx, rws, detailed);
				// Each returned level is shifted up by one before recursing, and the recursion
				// passes isFirstNode false. Inside the limit the recursion therefore returns
				// nothing, and at the limit only expandList nodes add children.
				Item.setLevel(Item.getLevel() + 1);
				items.add(Item);
				items.addAll(retrieveSubTermsExpanded(ctx, userDepth, Item.getLevel(), Item.getId(), detailed,expandList, false));
			}
			eIt.close();
		}
		
		bo.close(ctx);

		this._log.exiting("com.lanvebex.TerminologyRestServices.util", "retrieveSubTermsExpanded");

		return items;
	}
	
	/**
	 * The start id must match the id pattern, or the call fails with 400 Generic.InvalidPhid.
	 * Otherwise the node is expanded to depth levels in one call; the start node itself is not
	 * included, and levels are kept as the expansion reports them.
	 */
	public List<TerminologyItem> ListTerms(Context ctx, String startNodeId, Integer depth, boolean detailed, HttpServletRequest req) throws Exception {
		List<TerminologyItem> items = new ArrayList<TerminologyItem>();
		if (isPhysicalId(startNodeId)) {
			try {
				ExpandParams expandParam = getExpandParameters(depth, detailed);
				BusinessObject bo = BusinessObject.open(ctx, startNodeId);
				ExpansionIterator eIt = bo.getExpansionIterator(ctx, expandParam);
				for (Iterator<RelationshipWithSelect> rit = eIt.iterator(); rit.hasNext();) {
					RelationshipWithSelect rws = rit.next();
					TerminologyItem Item = new TerminologyItem(ctx, rws, detailed);
					items.add(Item);
				}
				eIt.close();
				bo.close(ctx);
			} catch (Exception mxe) {
				this._log.log(Level.SEVERE, "Error during ListSubTerms", mxe);
				String sMessage = mxe.getLocalizedMessage();
				// Falls back to the plain message when the localized one is null or empty; the
				// result becomes a 500.
				if (null == sMessage || sMessage.isEmpty()) {
					sMessage = mxe.getMessage();
				}
				throw new TerminologyServicesException(sMessage, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			this._log.exiting("com.lanvebex.TerminologyRestServices.util", "ListTerms");
			return items;
		}
		String sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Generic.InvalidPhid");
		throw new TerminologyServicesException(sErrorMsg, HttpServletResponse.SC_BAD_REQUEST);
	}

	// Build a json response from the items list
	private JsonObject buildJsonResponse(List<TerminologyItem> items, boolean detailed) {
		// totalItems always equals the number of entries in "member", and detailed is passed on to
		// each item's JSON.
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("totalItems", items.size());

		JsonArrayBuilder jab = Json.createArrayBuilder();

		for (TerminologyItem theItem : items) {
			jab.add(theItem.getJsonObject(detailed));
		}

		job.add("member", jab.build());

		return job.build();
	}

	/**
	 * Builds {pid: [path entries]} for each id, from the farthest ancestor down to the object
	 * itself. The ancestors come from one reverse expansion, read from the last entry back to the
	 * first. Each level is max_level minus the item's level plus 1, and the object itself gets
	 * max_level plus 1.
	 */
	public JsonObject getBNPath(Context ctx, String[] objects, HttpServletRequest req) throws MatrixException {
		// Json object to build our response
		JsonObjectBuilder job = Json.createObjectBuilder();

		try {
			for (int i = 0; i < objects.length; i++) {
				String pid = objects[i];
				JsonArrayBuilder jab = Json.createArrayBuilder();
				ExpandParams eParam = getReverseExpandParameters(false);
				BusinessObject bo = BusinessObject.open(ctx, pid);
				List<TerminologyItem> items = new ArrayList<TerminologyItem>();
				ExpansionIterator eIt = bo.getExpansionIterator(ctx, eParam);
				for (Iterator<RelationshipWithSelect> rit = eIt.iterator(); rit.hasNext();) {
					RelationshipWithSelect rws = rit.next();
					TerminologyItem Item = new TerminologyItem(ctx, rws, false);
					items.add(Item);
				}

				// max_level is the number of ancestors found, not the deepest level reported, and
				// it sets the object's own level in the path.
				int max_level = items.size();

				// Build the right order to have the path
				for (int ind = max_level - 1; ind >= 0; ind--) {
					// With a parent at level 1 and a grandparent at level 2 stored in that order,
					// max_level is 2. The grandparent gets 2-2+1 = 1, the parent gets 2, and the
					// object itself gets 3.
					TerminologyItem Item = items.get(ind);
					JsonObjectBuilder jobI = Json.createObjectBuilder();

					jobI.add("id", Item.getId());
					jobI.add("name", Item.getName());
					jobI.add("label", Item.getTitle());
					jobI.add("type", Item.getType());
					jobI.add("modified", Item.getModified());
					jobI.add("level", max_level - Item.getLevel() + 1);

					jab.add(jobI);
				}

				// Add the current one
				JsonObjectBuilder jobI = Json.createObjectBuilder();
				jobI.add("id", bo.getPhysicalId(ctx));
				jobI.add("name", bo.getName());
				jobI.add("label", bo.getAttributeValues(ctx, DomainConstants.ATTRIBUTE_TITLE).getValue());
				jobI.add("type", bo.getTypeName());
				jobI.add("modified", bo.getModified(ctx));
				jobI.add("level", max_level + 1);

				jab.add(jobI);
				eIt.close();
				bo.close(ctx);

				job.add(pid, jab);
			}

		} catch (Exception mxe) {
			// Failures are only logged, so the response holds complete paths for the ids handled
			// before the failure and nothing for the failing id or any later ones.
			this._log.log(Level.SEVERE, "Error during getBNPath", mxe);
		}

		// Build a response from the items list
		return job.build();
	}

	/**
	 * Returns {"isValid": b}. b is false as soon as one object's kindof test is not "true"
	 * (parseBoolean ignores case and gives false for null), and true when the list is empty.
	 */
	public JsonObject isAllVPMReference(Context ctx, String[] objects, HttpServletRequest req) throws MatrixException {
		JsonObjectBuilder jobValidation = Json.createObjectBuilder();

		boolean allValid = true;

		// For each physical ID, we check if it is a VPMReference
		BusinessObjectWithSelectList selectionList = BusinessObject.getSelectBusinessObjectData(ctx, StringList.create(objects),new StringList("type.kindof[VPMReference]"), false);
		for (Iterator<?> rit = selectionList.iterator(); rit.hasNext();) {
			BusinessObjectWithSelect rws = (BusinessObjectWithSelect) rit.next();
			String bIsVPM = rws.getSelectData("type.kindof[VPMReference]");
			boolean objValidation = Boolean.parseBoolean(bIsVPM);
			if (!objValidation) {
				allValid = false;
				break;
			}
		}

		// We update the validation json
		jobValidation.add("isValid", allValid);

		return jobValidation.build();
	}

	/**
	 * Same check as isAllVPMReference, but the ids are read as relationships and tested against
	 * VPMInstance.
	 */
	public JsonObject isAllVPMInstance(Context ctx, String[] objects, HttpServletRequest req) throws MatrixException {
		JsonObjectBuilder jobValidation = Json.createObjectBuilder();

		boolean allValid = true;

		// For each relationship ID, we check if it is a VPMInstance
		RelationshipWithSelectList selectionList = Relationship.getSelectRelationshipData(ctx, new StringList(objects), new StringList("type.kindof[VPMInstance]"), false);
		for (Iterator<?> rit = selectionList.iterator(); rit.hasNext();) {
			RelationshipWithSelect rws = (RelationshipWithSelect) rit.next();
			String bIsInstance = rws.getSelectData("type.kindof[VPMInstance]");
			boolean objValidation = Boolean.parseBoolean(bIsInstance);
			if (!objValidation) {
				allValid = false;
				break;
			}
		}

		// We update the validation json
		jobValidation.add("isValid", allValid);

		return jobValidation.build();
	}
}
