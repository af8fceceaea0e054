/*
 * Copies terminology trees: one top-level structure of type Terminology, or one branch of Term
 * nodes, along with every descendant found through Sub Term relationships. duplicateStructure
 * checks the destination and the type of each source, then calls _duplicateStructure once per
 * source. That method creates the top copy, reads the source's whole subtree in one expansion, and
 * rebuilds it under the right copied parents by keeping a stack of levels. The two creation
 * helpers commit and then restart the transaction after each object, so each copy is saved as soon
 * as it is made. Failures are turned into TerminologyServicesException with localized messages.
 */
package com.lanvebex.TerminologyRestServices.util;

import com.lanvebex.enovia.xapps.dsbsd.V1.implementations.model.Term;
import com.lanvebex.enovia.xapps.dsbsd.V1.implementations.model.Terminology;
import com.lanvebex.enovia.xapps.dsbsd.V1.implementations.util.TerminologyUtils;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class TerminologyServices_authoring {
	private final Logger _log = Logger.getLogger("com.lanvebex.TerminologyRestServices.util");
	/**
	 * Matches one or more hex digits or dots, ignoring case, so null and empty strings fail, and
	 * so does "Root" because 'R', 'o' and 't' are not hex digits.
	 */
	private static final Pattern _physicalOrMatrixId = Pattern.compile("[0-9a-f.]+", Pattern.CASE_INSENSITIVE);
	
	String SELECT_PHYSICAL_ID = "physicalid";
	String MQL_DUMP_CHAR = ",";
	
	private static final String BROWSING_STRUCTURE = "Terminology";
	private static final String BROWSING_NODE = "Term";
	private static final String RELATIONSHIP_TYPE = "Sub Term";
	private static final String ROOT = "Root";
	Integer MAX_BS_NUMBER = 20;

	/**
	 * Gives ExpandParams necessary for rel/bus select
	 * 
	 * @return expand parameters
	 */
	protected ExpandParams getExpandParameters() {
		// The same select list is used for relationships and for objects; the copy loop reads
		// title, description and physicalid through getTargetSelectData.
		StringList busSelects = this.getSelectionParameters();
		ExpandParams expandParam = ExpandParams.getParams();

		expandParam.setRelPattern(RELATIONSHIP_TYPE);
		expandParam.setTypePattern(BROWSING_NODE);
		expandParam.setRelSelects(busSelects);
		expandParam.setBusSelects(busSelects);
		expandParam.setGetFrom(true);
		// With limit 0 and recurse 0 the copy loop in _duplicateStructure expects nested
		// descendants at several levels, each followed by its own children.
		expandParam.setLimit((short) 0);
		expandParam.setRecurse((short) 0);

		return expandParam;
	}

	/**
	 * Gives list of select parameters
	 * 
	 * @return selection parameters
	 */
	protected StringList getSelectionParameters() {
		StringList sl = new StringList();

		sl.add(SELECT_PHYSICAL_ID);
		sl.add(DomainConstants.SELECT_NAME);
		sl.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
		sl.add(DomainConstants.SELECT_TYPE);
		sl.add(DomainConstants.SELECT_DESCRIPTION);
		return sl;
	}

	private static boolean isPhysicalId(String tested) {
		return tested != null && _physicalOrMatrixId.matcher(tested).matches();
	}
	
	/**
	 * Comparison ignores case, so "root" and "ROOT" both select the top-level destination.
	 */
	private static boolean isRoot(String src) {
		return src != null && src.equalsIgnoreCase(ROOT);
	}

	/**
	 * Returns {"items": [...]}, with one entry per source id from _duplicateStructure. A
	 * Terminology source may only go to "Root", and a Term source only to a node id. For example,
	 * a Term sent to "Root" fails with the BNDestination text, and a Terminology sent to a node id
	 * fails with the BSDestination text; both get the InvalidParameters text in front and status
	 * 400. Copies already made for earlier sources stay saved when a later source fails.
	 */
	public JsonObject duplicateStructure(Context ctx, String destinationPhid, StringList physicalIds) throws TerminologyServicesException {
		this._log.entering("com.lanvebex.TerminologyRestServices.util", "duplicateStructure");
		JsonObjectBuilder job = Json.createObjectBuilder();
		JsonArrayBuilder jab = Json.createArrayBuilder();

		try {
				// A destination must look like an id or be the Root keyword; anything else is a
				// 400 before any source is opened.
				if (!isPhysicalId(destinationPhid) && !isRoot(destinationPhid)) {
					String sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Generic.InvalidPhid");
					throw new TerminologyServicesException(sErrorMsg, HttpServletResponse.SC_BAD_REQUEST);
				}
				
				for (int i = 0; i < physicalIds.size(); i++) {
					String id = physicalIds.get(i);
					// The object is opened only to read its type and is closed straight away;
					// _duplicateStructure opens it again.
					BusinessObject bo = BusinessObject.open(ctx, id);
					
					String sourceNodeType = bo.getTypeName();
					bo.close(ctx);
					
					if ((sourceNodeType.equalsIgnoreCase(BROWSING_STRUCTURE) && isRoot(destinationPhid))
							|| (sourceNodeType.equalsIgnoreCase(BROWSING_NODE) && !isRoot(destinationPhid))) {
						jab.add(this._duplicateStructure(ctx, destinationPhid, id));
					} else {
						String sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Generic.BNDestination");
						if (sourceNodeType.equalsIgnoreCase(BROWSING_STRUCTURE) && !isRoot(destinationPhid)) {
							sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Generic.BSDestination");
						}
						sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Generic.InvalidParameters") + " " + sErrorMsg;
						throw new TerminologyServicesException(sErrorMsg,HttpServletResponse.SC_BAD_REQUEST);
					}
				}
			job.add("items", jab);
			this._log.info("----Created Json Object :" + job.toString());
			this._log.exiting("com.lanvebex.TerminologyRestServices.util", "duplicateStructure");
			return job.build();
		} catch (TerminologyServicesException tsee) {
			throw tsee;
		} catch (MatrixException mxe) {
			this._log.severe(mxe.getMessage());
			// MatrixException from opening a source or reading its type becomes a 500 with the
			// generic copy message; the underlying text only goes to the log.
			String sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Copy.Generic");
			throw new TerminologyServicesException(sErrorMsg, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Returns {"id", "copyOf", "children"}. A Terminology copy gets the title prefixed with
	 * "Copy_of_" and ignores destinationPhid; a Term copy is created under destinationPhid. Any
	 * exception, including the localized ones from the creation helpers, is rethrown as a 500 that
	 * keeps that exception's message.
	 */
	private JsonObject _duplicateStructure(Context ctx, String destinationPhid, String source) throws TerminologyServicesException {
		JsonObjectBuilder job = Json.createObjectBuilder();
		String theId = "";
		
		try {
			BusinessObject bo = BusinessObject.open(ctx, source);
			// Opens an update transaction. The creation helpers commit it and start a new one, so
			// the commit at the end closes the last restarted transaction.
			ctx.start(true);
			
			String sourceNodeType = bo.getTypeName();
			String sourceTitle = bo.getAttributeValues(ctx, "Title", false).getValue();
			String sourceDescription = bo.getDescription(ctx);
			
			if (sourceNodeType.equalsIgnoreCase(BROWSING_STRUCTURE)) {
				// The limit check runs before the structure is created, so a refused copy creates
				// nothing.
				TerminologyUtils.checkIfMaxTerminologyLimitReached(ctx);
				theId = this.createBrowsingStructure(ctx, "Copy_of_" + sourceTitle, sourceDescription);
				job.add("id", theId);
				job.add("copyOf", source);
			} else if (sourceNodeType.equalsIgnoreCase(BROWSING_NODE)) {
				theId = this.createBrowsingNode(ctx, sourceTitle, sourceDescription, destinationPhid);
				job.add("id", theId);
				job.add("copyOf", source);
			}

			this._log.info("-----id of the created node :" + theId);
			
			// bo is still the source object, so this expansion lists the source's descendants and
			// not the new copy's.
			ExpansionIterator expIt = bo.getExpansionIterator(ctx, getExpandParameters());
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();

			for (Iterator<RelationshipWithSelect> rit = expIt.iterator(); rit.hasNext();) {
				RelationshipWithSelect rws = rit.next();
				String copyTitle = rws.getTargetSelectData(DomainConstants.SELECT_ATTRIBUTE_TITLE);
				String copyDescription = rws.getTargetSelectData(DomainConstants.SELECT_DESCRIPTION);
				// Level is counted from the source: 1 for its direct children, 2 for
				// grandchildren, and so on.
				Integer level = (int) rws.getLevel();
				String copyId = rws.getTargetSelectData(SELECT_PHYSICAL_ID);
				Map<String, String> itemToCreate = new HashMap<String, String>();
				itemToCreate.put("CopyId", copyId);
				itemToCreate.put("Title", copyTitle);
				itemToCreate.put("description", copyDescription);
				itemToCreate.put("level", level.toString());
				items.add(itemToCreate);
				this._log.info("Adding the node : " + copyTitle + ", desc : " + copyDescription + ", level : " + level + " to the list of items to copy");
			}
			expIt.close();
			bo.close(ctx);

			// Two parallel lists form a stack of created ids and their levels, seeded with the new
			// top copy at level 0. Descendant levels start at 1, so that seed is never popped.
			StringList currentNodeList = new StringList();
			currentNodeList.add(theId);
			List<Integer> currentLevelList = new ArrayList<Integer>();
			currentLevelList.add(0);
			JsonArrayBuilder jab = Json.createArrayBuilder();

			for (int i = 0; i < items.size(); i++) {
				Map<String, String> toAdd = items.get(i);
				String copyId = toAdd.get("CopyId");
				Integer level = Integer.valueOf(toAdd.get("level"));
				JsonObjectBuilder jobChild = Json.createObjectBuilder();

				// Popping every entry whose level is at least the new node's level leaves its
				// parent on top. For levels 1, 2, 2, 1: the first node goes under the top copy
				// (stack 0,1); the second under it (0,1,2); the third pops level 2 and goes under
				// the level-1 node; the last pops 2 and 1 and goes under the top copy.
				this._log.info("Level of the children to create :" + level);
				// Go back up to the parent of the node to create
				while (level <= currentLevelList.get(currentLevelList.size() - 1)) {
					currentLevelList.remove(currentLevelList.size() - 1);
					currentNodeList.remove(currentNodeList.size() - 1);
				}
				this._log.info("Level list before creation :" + currentLevelList.toString());

				// Only "Title" and "description" are left, and they are passed as attributes to
				// Term.create.
				toAdd.remove("level");
				toAdd.remove("CopyId");

				String newNode = this.createBrowsingNode(ctx, toAdd, currentNodeList.get(currentNodeList.size() - 1));
				jobChild.add("id", newNode);
				jobChild.add("copyOf", copyId);
				jab.add(jobChild);

				currentNodeList.add(newNode);
				currentLevelList.add(level);

				this._log.info("Level list after creation :" + currentLevelList.toString());
			}

			// Closes the transaction reopened by the last creation helper; nothing created before
			// it depends on this commit.
			ctx.commit();
			job.add("children", jab);
		} catch (Exception e) {
			// Earlier creations were already committed by the helpers, so the abort only undoes
			// work done since the last restart.
			this._log.severe("Error during the duplication or the commit of the creation : " + e.getMessage());
			try {
				if (ctx.isTransactionActive())
					ctx.abort();
			} catch (MatrixException ae) {
				this._log.severe("Error during the abort of the transaction : " + ae.getMessage());
			}
			throw new TerminologyServicesException(e.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		return job.build();
	}
	
	/**
	 * Creates a Term under sourceId, then commits and starts a new update transaction so the
	 * caller can keep working inside one. Any failure becomes a 500. The ErrorExist text is used
	 * when the exception message contains the code checked below, and the generic copy text is
	 * used otherwise.
	 */
	private String createBrowsingNode(Context ctx, Map<String, String> attributes, String sourceId) throws TerminologyServicesException {
		this._log.info("-----started creation of a browsing node, under the node with the ID : " + sourceId);
		String sErrorMsg = "";
		try {
			String createdId = Term.create(ctx, attributes, sourceId);
			
			this._log.info("ID of the created browsing node :" + createdId);
			ctx.commit();
			ctx.start(true);
			
			return createdId;
		} catch (Exception e) {
			String sc = e.getMessage();
			this._log.severe("Error during the Term.create : " + sc);
			if (sc.contains("1500789")) {
				sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Copy.ErrorExist");
			} else {
				sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Copy.Generic");
			}
			throw new TerminologyServicesException(sErrorMsg, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Builds the Title and description attribute map and hands it to the map-based overload.
	 */
	private String createBrowsingNode(Context ctx, String name, String description, String sourceId) throws TerminologyServicesException {
		Map<String,String> attributes = new HashMap<String,String>();
		attributes.put("Title", name);
		attributes.put(DomainConstants.SELECT_DESCRIPTION, description);
		return createBrowsingNode(ctx, attributes, sourceId);
	}

	/**
	 * Creates a Terminology with the given title and description, then commits and restarts the
	 * transaction. Only MatrixException is mapped here, to ExistingBS when either of the two codes
	 * appears and to the generic copy text otherwise; other exceptions reach the catch in
	 * _duplicateStructure unchanged.
	 */
	private String createBrowsingStructure(Context ctx, String name, String description) throws TerminologyServicesException {
		this._log.info("-----started creation of browsing structure:" + name);
		String sErrorMsg = "";
		try {
			Map<String,String> attributes = new HashMap<String,String>();
			attributes.put("Title", name);
			attributes.put(DomainConstants.SELECT_DESCRIPTION, description);
			String createdId = Terminology.create(ctx, attributes);
			ctx.commit();
			ctx.start(true);
			this._log.info("ID of the created browsing structure :" + createdId);
			return createdId;
		} catch (MatrixException e) {
			String sc = e.getMessage();
			this._log.severe("Error during the commit of the creation of the BS : " + e.getMessage());
			if (sc.contains("#1900068") || sc.contains("#5000001")) {
				sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Copy.ExistingBS");
			} else {
				sErrorMsg = EnoviaResourceBundle.getProperty(ctx, "ENOTerminologyServices", ctx.getLocale(), "Copy.Generic");
			}
			throw new TerminologyServicesException(sErrorMsg, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
