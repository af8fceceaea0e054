/*
 * Builds the JSON tree of terminologies and their sub terms for a browsing view. A search lists
 * the terminology roots, one batch expand request returns sub-term paths, and these paths are
 * flattened depth first into a "terminologies" array that gives each entry a level.
 * ListSubTermByExpandList drives the flow: getBrowsingStructures for the root,
 * generateExpansionMap (through expandStructureV2 and getCVExpandData),
 * getAllExpandedBrowsingItem, then getMappedAttributeName for the output keys. Expand requests are
 * made by text substitution into JSON templates that the static initializer builds once and that
 * are only read afterwards. The caller's expandedIds may gain the expanded object id, and params
 * must supply sortOrder, plus nresults and nextStart as Integers for the root search.
 */
package com.lanvebex.TerminologyRestServices.util;

import com.lanvebex.TerminologyRestServices.beans.ObjectExpansion;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.cv.query.search.CVSearch;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.query.Order;
import com.lanvebex.federated_search.search_utils.query.RefineTagger;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

public class TerminologyServices_exploreRead extends TerminologyServices_explore {

  private static final Logger _log = Logger.getLogger("com.lanvebex.TerminologyRestServices.util");
  /**
   * One bound serves three checks: it is written into the expand templates as limit_max_path when
   * the class loads, it caps expandedIds (5001 or more is rejected), and it caps the running item
   * count in getAllExpandedBrowsingItem. The templates are built once, so a later change to this
   * value would not reach limit_max_path.
   */
  private static int maxExpandSize = 5001;


  /**
   * Attribute names as they come back from search and expand; getMappedAttributeName renames most
   * of them for the response, while ORIGINATOR_READ and LEVEL_READ pass through unchanged.
   */
  protected static final String PHYSICALID_READ = "physicalid"; 
  protected static final String CREATED_READ = "ds6w:created";  
  protected static final String MODIFIED_READ = "ds6w:modified"; 
  protected static final String LABEL_READ = "ds6w:label"; 
  protected static final String IDENTIFIER_READ = "ds6w:identifier"; 
  protected static final String TYPE_READ = "ds6w:type";
  protected static final String POLICY_READ = "ds6w:policy"; 
  protected static final String ORGANIZATIONRESPONSIBLE_READ = "ds6w:organizationResponsible"; 
  protected static final String RESPONSIBLE_READ = "ds6w:responsible"; 
  protected static final String ORIGINATOR_READ = "ds6w:originator";
  protected static final String STATUS_READ = "ds6w:status";
  protected static final String PROJECT_READ = "ds6w:project"; 
  /**
   * Not a selected attribute: getAllExpandedBrowsingItem and getBrowsingStructures write the tree
   * depth under this key, as a decimal string.
   */
  protected static final String LEVEL_READ = "level"; 
  	
  	
	/**
	 * Output key names that getMappedAttributeName uses in the response JSON.
	 */
	protected static final String ID = "id"; 
	protected static final String CREATED = "created";  
	protected static final String STATUS = "status";
	protected static final String LABEL = "label"; 
	protected static final String RESPONSIBLE = "responsible"; 

  /**
   * Selected by the root search through setSelectPredicate and, through json_selectBoAttrs, by
   * every batch expand request, so root items and expanded items carry the same keys.
   */
  private static String[] default_SelectBoAttrs =  {"type", "id", PHYSICALID_READ, LABEL_READ, IDENTIFIER_READ, "ds6w:description", CREATED_READ, MODIFIED_READ, RESPONSIBLE_READ, TYPE_READ, STATUS_READ, POLICY_READ,ORGANIZATIONRESPONSIBLE_READ, ORIGINATOR_READ, PROJECT_READ};

  private static JsonArrayBuilder json_selectBoAttrs = Json.createArrayBuilder();

  /**
   * Outer batch wrapper: its quoted "<objects>" array entry is replaced, quotes included, by a
   * comma-joined list of per-root expand requests.
   */
  private static String visibilityBatchExpandTemplate = null;

  /**
   * Per-root request for single-level expansion (Expand_one); the <BSIds> placeholder appears
   * twice, in the filter and in the truncate sequence, and both receive the same UQL id list.
   */
  private static String visibilityExpandTemplate = null;
  /**
   * Per-root request for Expand_all and Expand_n; its quoted "<aggregators>" value is swapped for
   * a JSON array, which is empty for Expand_all and aggregatorTemplate for Expand_n.
   */
  private static String visibilityExpandAllTemplate = null;

  /**
   * Truncate processor anchored at "<physId>"; the quoted "<Level>" is later replaced by a bare
   * number, so max_distance_from_prefix becomes numeric.
   */
  private static String aggregatorTemplate = null;

  static {
    // Build JSON array with select attributes
    for (int i = 0; i < default_SelectBoAttrs.length; i++)
      json_selectBoAttrs.add(default_SelectBoAttrs[i]);

    // Build initialize Batch Expand request 
    {
      JsonObjectBuilder batch_builder = Json.createObjectBuilder();

      JsonObjectBuilder batch_expands = Json.createObjectBuilder();

      // The placeholder is kept as a JSON string so that the template stays valid JSON until
      // expandStructureV2 replaces it together with its quotes.
      batch_expands.add("expands", Json.createArrayBuilder().add("<objects>"));

      JsonObjectBuilder output_builder = Json.createObjectBuilder();
      output_builder.add("select_object", json_selectBoAttrs);
      output_builder.add("format", "entity_relation_occurrence");

      batch_builder.add("batch", batch_expands);
      batch_builder.add("outputs", output_builder);

      visibilityBatchExpandTemplate = batch_builder.build().toString();
    }

    // Build the template of an objet expand request 
    {
      // Only relations matching this UQL are followed while descending from the root.
      String uql_subTerm = "(taxonomies:Sub Term)";
      JsonObjectBuilder json = Json.createObjectBuilder();
      JsonObjectBuilder parameters_builder = Json.createObjectBuilder();

      JsonObjectBuilder physId_builder = Json.createObjectBuilder();
      physId_builder.add("physical_id", "<physId>");

      JsonObjectBuilder graph_builder = Json.createObjectBuilder();

      JsonObjectBuilder desc = Json.createObjectBuilder();
      desc.add("uql", uql_subTerm);
      graph_builder.add("descending_condition_relation", desc);

      JsonObjectBuilder uql_ids_builder = Json.createObjectBuilder();
      uql_ids_builder.add("uql", "<BSIds>");

      JsonObjectBuilder uql_statement_builder = Json.createObjectBuilder();
      uql_statement_builder.add("statement", "ALL");

      JsonArrayBuilder uql_array_builder = Json.createArrayBuilder();
      uql_array_builder.add(uql_ids_builder);

      JsonObjectBuilder sequence_builder = Json.createObjectBuilder();
      sequence_builder.add("sequence", uql_array_builder);

      JsonObjectBuilder uql_Filter_builder = Json.createObjectBuilder();
      uql_Filter_builder.add("sequence_filter", sequence_builder);

      JsonObjectBuilder uql_or_builder = Json.createObjectBuilder();
      uql_or_builder.add("uql", uql_subTerm + " OR (<BSIds>)");

      JsonArrayBuilder sequence_array_builder = Json.createArrayBuilder();
      sequence_array_builder.add(uql_or_builder);
      sequence_array_builder.add(uql_statement_builder);

      JsonObjectBuilder any_sequence_builder = Json.createObjectBuilder();
      any_sequence_builder.add("sequence", sequence_array_builder);

      // Resulting shape: filter.sequence_filter.sequence holds one UQL step with the id list, and
      // the truncate processor holds a two-step sequence (Sub Term relation or a listed id, then
      // ALL) with max_distance_from_prefix 1 and match_only_refs 1.
      JsonObjectBuilder truncate_builder = Json.createObjectBuilder();
      truncate_builder.add("max_distance_from_prefix", 1);
      truncate_builder.add("match_only_refs", 1);
      truncate_builder.add("sequence_filter", any_sequence_builder);

      JsonArrayBuilder aggregation_array = Json.createArrayBuilder();
      JsonObjectBuilder aggregation_builder = Json.createObjectBuilder();
      aggregation_builder.add("truncate", truncate_builder);
      aggregation_array.add(aggregation_builder);

      // Takes maxExpandSize as it is when the class loads.
      parameters_builder.add("limit_max_path", maxExpandSize);

      json.add("label", "<label>");
      json.add("root", physId_builder);
      json.add("graph", graph_builder);
      json.add("parameters", parameters_builder);
      json.add("filter", uql_Filter_builder);
      json.add("aggregation_processors", aggregation_array);

      visibilityExpandTemplate = json.build().toString();
    }

    // Build the template of an objet expand all request
    {
      String uql_subTerm = "(taxonomies:Sub Term)";

      JsonObjectBuilder json = Json.createObjectBuilder();
      JsonObjectBuilder physId_builder = Json.createObjectBuilder();

      physId_builder.add("physical_id", "<physId>");

      JsonObjectBuilder graph_builder = Json.createObjectBuilder();

      JsonObjectBuilder desc = Json.createObjectBuilder();
      desc.add("uql", uql_subTerm);
      graph_builder.add("descending_condition_relation", desc);

      JsonObjectBuilder filter_builder = Json.createObjectBuilder();
      // Unlike the single-level template, no id list narrows this filter.
      filter_builder.add("all", 1);

      JsonObjectBuilder parameters_builder = Json.createObjectBuilder();
      parameters_builder.add("limit_max_path", maxExpandSize);
      parameters_builder.add("graph_advise", 1);

      json.add("label", "<label>");
      json.add("root", physId_builder);
      json.add("graph", graph_builder);
      json.add("parameters", parameters_builder);
      json.add("filter", filter_builder);
      // A string placeholder, because the aggregator array differs per request and per expand
      // type.
      json.add("aggregation_processors", "<aggregators>");

      visibilityExpandAllTemplate = json.build().toString();
    }

    // Build the aggregators template
    {
      JsonArrayBuilder array_builder = Json.createArrayBuilder();
      JsonArrayBuilder prefixarray_builder = Json.createArrayBuilder();
      // The truncation is anchored at the root of each request, given as a one-element physical id
      // path.
      prefixarray_builder.add("<physId>");

      JsonObjectBuilder prefixPath = Json.createObjectBuilder();
      prefixPath.add("physical_id_path", prefixarray_builder);

      JsonArrayBuilder prefixPathArray = Json.createArrayBuilder();
      prefixPathArray.add(prefixPath);

      JsonObjectBuilder prefix_builder = Json.createObjectBuilder();
      prefix_builder.add("prefix_path", prefixPathArray);

      JsonObjectBuilder truncate_builder = Json.createObjectBuilder();
      truncate_builder.add("max_distance_from_prefix", "<Level>");
      truncate_builder.add("prefix_filter", prefix_builder);

      JsonObjectBuilder aggregation_builder = Json.createObjectBuilder();
      aggregation_builder.add("truncate", truncate_builder);

      array_builder.add(aggregation_builder);

      aggregatorTemplate = array_builder.build().toString();
    }
  }

  /**
   * ListSubTermByExpandList picks the value from levelToRetrieve: 0 gives Expand_all, above 1
   * gives Expand_n, and anything else (1 or a negative value) gives Expand_one.
   */
  private enum ExpandType {
    Expand_all, Expand_n, Expand_one,
  }

  /**
   * Returns expansion results in JSONObject format. 
   * 
   */
  public  JsonObject  ListSubTermByExpandList(Context context, 
		  								    String objectId, 

											Collection<String> expandedIds,
											Collection<List<String>> expandPaths,
											Boolean isRoot,
											Integer levelToRetrieve, 

											Map<String, Object> params,
											Collection<String> filterIds,
											HttpServletRequest request ) throws Exception {

	// Builder for the whole response; getBrowsingStructures may add an "infos" object to it before
	// "terminologies" is added at the end.
	JsonObjectBuilder browsingStructures = Json.createObjectBuilder();
    
   try {
	   JsonArrayBuilder terminologies = Json.createArrayBuilder();


    int expandStartLevel = 1;
    // The type is fixed from the level as passed in, before the root case lowers it. A root call
    // with level 2 is Expand_n but expands with level 1, because the search results already form
    // level 1.
    ExpandType expandType = levelToRetrieve == 0 ? ExpandType.Expand_all 	: (levelToRetrieve > 1) ? ExpandType.Expand_n: ExpandType.Expand_one;


    // check the expand size.
    if (expandedIds.size() >= maxExpandSize )
        throw new Exception(EnoviaResourceBundle.getProperty(context, "ENOTerminologyServices", context.getLocale(), "expand.tooManyToExpand"));

    // Paths are matched from the literal "root" when browsing from the top, otherwise from
    // objectId.
    String sRootId = isRoot ? "root" : objectId ;
    // Ids following the starting object in the expand paths
    List<String> expandPathsStartBrowsingObject = new ArrayList<>();
    if (expandPaths != null) {
      // Takes the second id of each path that starts at sRootId: with sRootId "root" and paths
      // [root, T1, A] and [root, T2], this gives [T1, T2]. Paths of a single id are skipped.
      expandPathsStartBrowsingObject = expandPaths.stream()
              .filter(path -> path.size() > 1 && sRootId.equals(path.get(0)))
              .map(path -> path.get(1))
              .collect(Collectors.toList());
    }
    
    
    // Add the filtered ids
    if (null != filterIds) {
		// Each filter id is appended at most once, and never when a path already supplied it.
		for (String idTofilter : filterIds) {
			if (expandPathsStartBrowsingObject.indexOf(idTofilter) < 0)
				expandPathsStartBrowsingObject.add(idTofilter);
		}
	}
    
    
    // Make first level expand if starting point is root
    List<String> rootIds = expandPathsStartBrowsingObject.size() > 0 ? expandPathsStartBrowsingObject  : null;
    List<String> ids = new ArrayList<>();
    List<Map<String, String>> elements = new ArrayList<>();
    // Root case: the terminologies found by search become both the level-1 entries (elements) and
    // the expand roots (ids). When no path or filter id was given, rootIds is null and the search
    // is not limited by id.
    if (isRoot) {
    	List<Map<String, String>> bsdResult = this.getBrowsingStructures(context,rootIds,params,browsingStructures);
    	bsdResult.forEach((result) -> {
    		ids.add(result.get(PHYSICALID_READ));
    		elements.add(result);
    	});
    	// Lowers the depth left to expand, since the search results already fill level 1;
    	// Expand_all does not use the level.
    	if ( expandType != ExpandType.Expand_all ) // level is reduced by 1 for the root level
    		levelToRetrieve--;
    } else {
      // Non-root case: only objectId is expanded.
      ids.add(objectId);
      
      // The object counts as already expanded if it is in expandedIds or starts one of
      // expandPaths. Otherwise it is added to the caller's expandedIds, which also lets
      // expandStructureV2 build an Expand_one request and include the object in its id list.
      boolean bnotAlreadyExpanded = !expandedIds.contains(objectId);
 	  if (bnotAlreadyExpanded && expandPaths!=null) {    
 	    for (List<String> expandPath : expandPaths) {
 	        if (expandPath.size()>0 && objectId.equals( expandPath.get(0)) ) {
 	          bnotAlreadyExpanded = false;
 	          break; // already expanded true
 	        }
 	    }
 	  }
      
      if(bnotAlreadyExpanded){
     	 expandedIds.add(objectId);
      }
    }
    
    // Store all objects expandded
    List<Map<String,String>> expandables = new ArrayList<>();

    // expandables = flatten values of expansion
    Map<String, ObjectExpansion> currentExpand = this.generateExpansionMap(context, ids, expandedIds, expandPaths, params, expandType, levelToRetrieve);
    

    // Root items start at level 1 and are output. A non-root object starts at level 0, which
    // getAllExpandedBrowsingItem walks but does not output, so only its descendants appear, with
    // its children at level 1.
    int currentlevel = 1;
    if (!isRoot) {
      currentlevel = 0;
      // The object is in the map only if the expand returned at least one child for it; otherwise
      // nothing below it is listed.
      ObjectExpansion bsExp = currentExpand.get(objectId);
      if (null != bsExp)
        elements.add(bsExp.getElement());
    }

    // The flag is true for Expand_all and Expand_n, so every returned child is visited. For
    // Expand_one, an item with no returned children is still followed along expandPaths.
    this.getAllExpandedBrowsingItem(elements, context, currentExpand, expandPaths, 
                                    expandables, currentlevel, expandStartLevel,
                                    expandType == ExpandType.Expand_all || expandType == ExpandType.Expand_n,
                                    params);

    
    if (expandables != null ) {
        // Each entry becomes one flat JSON object with renamed keys. Absent attributes are left
        // out, and ds6w:description, though selected, is not copied.
        for (Map<String, String> entry : expandables) 
        { 
      	  	JsonObjectBuilder output_builder = Json.createObjectBuilder();
      	  	addInJsonObject(output_builder,entry,PHYSICALID_READ);
      	  	addInJsonObject(output_builder,entry,CREATED_READ);
      	  	addInJsonObject(output_builder,entry,MODIFIED_READ);
      	  	addInJsonObject(output_builder,entry,LABEL_READ);
      	  	addInJsonObject(output_builder,entry,IDENTIFIER_READ);
      	  	addInJsonObject(output_builder,entry,LEVEL_READ);
      	  	addInJsonObject(output_builder,entry,TYPE_READ);
      	  	addInJsonObject(output_builder,entry,POLICY_READ);
      	  	addInJsonObject(output_builder,entry,ORGANIZATIONRESPONSIBLE_READ);
      	  	addInJsonObject(output_builder,entry,RESPONSIBLE_READ);
      	  	addInJsonObject(output_builder,entry,ORIGINATOR_READ);
      	  	addInJsonObject(output_builder,entry,STATUS_READ);
      	  	addInJsonObject(output_builder,entry,PROJECT_READ);
      	    terminologies.add(output_builder);
          }
      }  
    
    browsingStructures.add("terminologies", terminologies);

   }
   	catch (Exception e) {
      // Logged here and rethrown unchanged to the caller.
      _log.log(Level.SEVERE, "Error during ListSubBrowsingItems", e);
      throw e;
   }
    
    return browsingStructures.build();
  }
  
  /**
   * Escapes value for use inside an existing JSON string: Json.createValue quotes and escapes it,
   * then the outer quotes are cut off, so a"b becomes a\"b.
   */
  private static String jsonText(String value) {
    String quoted = Json.createValue(value).toString();
    return quoted.substring(1, quoted.length() - 1);
  }

  /**
   * Wraps value as a quoted UQL term. Backslashes are escaped first so the quote escapes added
   * next are not doubled: a"b becomes "a\"b".
   */
  private static String uqlTerm(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Joins ids into UQL clauses, e.g. ids x and y with " OR " give physicalid:"x" OR
   * physicalid:"y"; an empty collection gives an empty string.
   */
  private static String uqlIds(String separator, Collection<String> ids) {
    return ids.stream().map(id -> PHYSICALID_READ + ":" + uqlTerm(id)).collect(Collectors.joining(separator));
  }

  /**
   * Copies one attribute under its response name, only when present, because JsonObjectBuilder.add
   * does not accept a null value.
   */
  private static void addInJsonObject(JsonObjectBuilder output_builder, Map<String, String> entry, String attribute) {
	if(entry.get(attribute)!=null)
  	    output_builder.add(getMappedAttributeName(attribute), entry.get(attribute));
		
	}


  /**
   * Starts the recursive walk with a count of 0, which the ten-argument overload replaces by the
   * size of the first item list.
   */
  private static void getAllExpandedBrowsingItem(List<Map<String,String>> bsItems, 
          Context context, Map<String, ObjectExpansion> expandedItem, Collection<List<String>> expandPaths,
          List<Map<String,String>> expandedBrowsingItem, int level, int expandStartLevel, boolean bExpandMode,
          Map<String, Object> params) throws Exception, TerminologyServicesException {
    getAllExpandedBrowsingItem(bsItems, context, expandedItem, expandPaths, expandedBrowsingItem, level, expandStartLevel, bExpandMode, 0, params);
  }
  
  /**
   * Converts an expand result object to a string map, so every value must be a JSON string for
   * getString. resourceid is also stored under physicalid, giving expand items and search items
   * the same id key.
   */
  private static Map<String,String> generateMap(JsonObject curObj) {
    Map<String,String> element = new HashMap<>();
    
    curObj.keySet().forEach((key) -> {
      if ("resourceid".equals(key))
        element.put(PHYSICALID_READ, curObj.getString(key)); 
      element.put(key, curObj.getString(key));
    });
    
    return element;
  }
    
  /**
   * Runs the expand and groups its paths into one ObjectExpansion per parent id, holding the
   * parent's attribute map and its children in path order, then sorts each child list when
   * sortMode is set.
   */
  private Map<String, ObjectExpansion> generateExpansionMap(Context context, List<String> rootIds,
                                                            Collection<String> expandedIds,
                                                            Collection<List<String>> expandPaths,
                                                            Map<String, Object> params,
                                                            ExpandType expandType, Integer levelToRetrieve) throws FederatedSearchException, MatrixException, IOException {
    Map<String, ObjectExpansion> bsExpand = new HashMap<>();
    
    
    JsonObject expandResponse = this.expandStructureV2(context, rootIds, expandedIds, expandPaths, levelToRetrieve, expandType);
    
    Map<String, JsonObject> elements = new HashMap<>();
    // results mixes object entries, which carry resourceid and no from, with path entries, which
    // carry Path; any other entry is ignored.
    JsonArray results = expandResponse.getJsonArray("results");
    
    if (results != null && results.size() > 0) { 
      // All ids on expandPaths, including the last id of each path; in single-level mode a child
      // that lies on a path is kept even beyond levelToRetrieve.
      Set<String> pathsIds = this.extractPartiallyExpanded(true, expandPaths);
      // Each child is attached only to the first parent that reaches it, so a node reached by
      // several paths appears once.
      Set<String> childAdded = new HashSet<>();
      
      for (int ii = 0; ii < results.size(); ii++) {
        JsonObject curObj = results.getJsonObject(ii);
        if (curObj.containsKey("Path")) {
          JsonArray path = curObj.getJsonArray("Path");
          // Only even indexes are read as objects, stepping by two: a five-entry path gives the
          // pairs (0,2) at level 1 and (2,4) at level 2, then the loop stops because 6 > 5.
          if (path.size() > 2) {
            int startCheck = 0;
            
            do {
              String startId = path.getString(startCheck); 
              String endId = path.getString(startCheck+2);
              
              startCheck = startCheck + 2;
              // Depth of endId below the start of the path: 1 for the first pair, 2 for the next.
              Integer startCheckLevel = startCheck / 2;
              
              if ( ! childAdded.contains(endId)) {
                // In Expand_all and Expand_n every pair passes. In Expand_one a pair passes when
                // its parent is in expandedIds, its child is on an expand path, or its depth is at
                // most levelToRetrieve.
                if (expandedIds.contains(startId) ||
                   (pathsIds.contains(endId) || expandType != ExpandType.Expand_one) || 
                   (expandType == ExpandType.Expand_one && startCheckLevel <= levelToRetrieve)) {
                  
                  childAdded.add(endId);
                  
                  ObjectExpansion bsExpansion = bsExpand.get(startId);
                  
                  if (null == bsExpansion) {
                    // Object entries are looked up in elements, which this same loop fills, so an
                    // object entry has to come before any path that names it in results.
                    Map<String, String> bsItem = generateMap(elements.get(startId));
                    bsExpansion = new ObjectExpansion(bsItem);
                    
                    bsExpand.put(startId, bsExpansion);
                  } 
                  
                  bsExpansion.addChild(generateMap(elements.get(endId)));
                }
              }
            } while (startCheck+2 <= path.size());
          }
        } else if ( ! curObj.containsKey("from") && curObj.containsKey("resourceid")) {
          elements.put(curObj.getString("resourceid"), curObj);
        }
      }
    }
    
    String sortMode = (String) params.get("sortMode");
    // params must hold sortOrder: "asc" sorts ascending, and any other value sorts descending by
    // negating each comparison.
    int fOrder = params.get("sortOrder").equals("asc") ?  1 : -1;
    
    if (null != sortMode) {
      bsExpand.values().forEach((expansion) -> {
        // Children are ordered by their value under the sortMode key in natural String order, e.g.
        // labels b, a sorted ascending become a, b.
        Collections.sort(expansion.getChildren(), new Comparator<Map<String, String>>() {
              @Override
              public int compare(Map<String, String> o1, Map<String, String> o2) {
                String val1 = o1.get(sortMode);
                // A child missing the sort value sorts before the other (after it when
                // descending); two such children compare equal.
                int compareResult = Comparator.nullsFirst(Comparator.<String>naturalOrder())
                                     .compare(val1, o2.get(sortMode));
                return fOrder * compareResult;
              }
        });
      });
    }
    
    return bsExpand;
  }

  /**
   * generateExpansionMap passes complete=true to get every path id, while expandStructureV2 passes
   * false to leave out the last id of each path.
   */
  private Set<String> extractPartiallyExpanded(boolean complete, Collection<List<String>> expandPaths) {
    Set<String> pathsIds = new HashSet<>();
    
    if (expandPaths != null && expandPaths.size() > 0) {
      for (List<String> exPaths : expandPaths) {
        if (exPaths.size() > 1) {
          // complete keeps all ids of a path, otherwise all but the last: [root, A, B] gives
          // {root, A, B} or {root, A}. Paths of one id, or null expandPaths, add nothing.
          pathsIds.addAll(exPaths.subList(0, exPaths.size() - (complete ? 0 : 1)));
        }
      }
    }
    
    return pathsIds;
  }
  
  /**
   * Builds one batch expand request with one entry per root id and runs it. Returns the parsed
   * response, or an empty object when no entry was built: no root ids, or for Expand_one neither
   * expanded ids nor paths.
   */
  private JsonObject expandStructureV2(Context context, 
							      		 List<String> rootIds,
							             Collection<String> expandedIds,
							             Collection<List<String>> expandPaths,
							             int levelToRetrieve, ExpandType expandType) throws FederatedSearchException, MatrixException {
    // Each entry's label appends -1, -2 and so on to a base made of the user name and the server
    // time.
    String label = "BSDExpandStructure" + context.getUser() + "-" + context.getServerTime();
    String cvResult = null;
    String expandRequest = "";
    
    if (expandType == ExpandType.Expand_all || expandType == ExpandType.Expand_n) {
      // Expand_all keeps this empty array, so no truncate processor is sent.
      String agg = Json.createArrayBuilder().build().toString();
      
      if (rootIds.size() > 0) {
        int postfix = 0;
        String requestTemplate;
        for (String rootId : rootIds) {
          // Entries are comma-joined, to be placed inside the batch expands array.
          if (postfix > 0) expandRequest += ",";
          postfix ++;
          
          // For Expand_n the truncate depth is the level left to retrieve; replacing "\"<Level>\""
          // drops the quotes, so level 2 gives "max_distance_from_prefix":2.
          if(expandType == ExpandType.Expand_n)
            agg = aggregatorTemplate.replaceAll("\"<Level>\"", Integer.toString(levelToRetrieve)).replaceAll("<physId>", Matcher.quoteReplacement(jsonText(rootId)));
          
          // Matcher.quoteReplacement keeps $ and \ in the inserted values literal, because
          // replaceAll would otherwise read them as group references and escapes.
          requestTemplate = visibilityExpandAllTemplate.replaceAll("<label>", Matcher.quoteReplacement(jsonText(label+ "-" + postfix))).replaceAll("<physId>", Matcher.quoteReplacement(jsonText(rootId))).replaceAll("\"<aggregators>\"", Matcher.quoteReplacement(agg));
          expandRequest += requestTemplate;
        }
      }
    } else if (expandedIds.size() > 0 || (expandPaths != null && expandPaths.size() > 0)) {
      // Single-level mode: bsIds becomes one UQL OR list over the root ids, expandedIds and the
      // path ids except each path's last, and every root gets a request with this same list.
      String bsIds = "";
      
      if (rootIds.size() > 0) {
        bsIds = uqlIds(" OR ", rootIds);
      }
      
      if (expandedIds.size() > 0) {
        if (null != bsIds && ! bsIds.isEmpty()) bsIds += " OR ";
        bsIds += uqlIds(" OR ", expandedIds);
      }

      // Also include the ids of the partially expanded paths
      Set<String> pathsIds = this.extractPartiallyExpanded(false, expandPaths);
      
      if (pathsIds.size() > 0) {
        if (null != bsIds && ! bsIds.isEmpty()) bsIds += " OR ";          	
        bsIds += uqlIds(" OR ", pathsIds);
      }
      
      // bsIds is empty only when all three sources are empty, and then no request is built.
      if (null != bsIds && ! bsIds.isEmpty()) {
        int postfix = 0;
        String requestTemplate;
        for (String rootId : rootIds) {
          if (postfix > 0) expandRequest += ",";
          
          postfix ++;
          
          requestTemplate = visibilityExpandTemplate.replaceAll("<label>", Matcher.quoteReplacement(jsonText(label+ "-" + postfix))).replaceAll("<physId>", Matcher.quoteReplacement(jsonText(rootId)));
          // jsonText escapes the quotes that uqlTerm put around each id, because the list lands
          // inside a JSON string.
          expandRequest += requestTemplate.replaceAll("<BSIds>", Matcher.quoteReplacement(jsonText(bsIds)));
        }
      }
    }
    
    if ( ! expandRequest.isEmpty()) {

        // replaceFirst also removes the quotes around "<objects>", leaving
        // "expands":[entry1,entry2].
        String requestArray = visibilityBatchExpandTemplate.replaceFirst("\"<objects>\"", Matcher.quoteReplacement(expandRequest));
      	_log.fine("Expand request for Terminology tree load :" + requestArray);
        cvResult = this.getCVExpandData(context, requestArray);
      
    }
    
    // A missing result reads as {}; its absent results array leaves generateExpansionMap with an
    // empty map.
    String results = cvResult == null ? "{}" : cvResult;
    
    return Json.createReader(new StringReader(results)).readObject();
  }
    
  /**
   * Appends bsItems and their descendants depth first to expandedBrowsingItem, each parent before
   * its children: T1 with child A and grandchild B gives T1 at level 1, A at 2 and B at 3. Items
   * at level 0 are walked but not appended. totalSize raises expand.overflow once it reaches
   * maxExpandSize.
   */
  private static void getAllExpandedBrowsingItem(List<Map<String,String>> bsItems, 
                                                 Context context, Map<String, ObjectExpansion> expandedItem, Collection<List<String>> expandPaths,
                                                 List<Map<String,String>> expandedBrowsingItem, int level, int expandStartLevel, boolean bExpandMode,
                                                 Integer totalSize, Map<String, Object> params) throws Exception, TerminologyServicesException {
    
    // A count of 0 marks the first call, which starts from the number of top items.
    totalSize = totalSize == 0 ? bsItems.size() : totalSize;
    
    Set<String> pathsIds = new HashSet<>();
    
    // All ids on any expand path, rebuilt on each call, so an id removed below affects only the
    // rest of this call.
    if (null != expandPaths) {
      pathsIds = expandPaths.stream()
              .flatMap(list -> list.stream())
              .collect(Collectors.toSet());
    }        
    
    try {
      for (Map<String, String> bsItem : bsItems) {
        String physId = bsItem.get(PHYSICALID_READ);

        if(level>0)
        {
        	  // The level is written into the item map itself, which is the same map the expansion
        	  // map holds.
        	  bsItem.put(LEVEL_READ,Integer.toString(level));
        	  expandedBrowsingItem.add(bsItem);
        }
       
        ObjectExpansion curExpand = expandedItem.get(physId);
        
        List<Map<String,String>> elements = null;
        
        if (null != curExpand) {
          elements = curExpand.getChildren();
        }
        
        // hasPath means the expand returned children for this item.
        boolean hasPath = (null != elements && ! elements.isEmpty());
        
        boolean bIncomplete = ! hasPath && pathsIds.contains(physId) ;
        
        List<Map<String, String>> scanElements = new ArrayList<>();
        
        // In expand mode the children are used even when null, and the null check below then skips
        // the recursion.
        if (hasPath || bExpandMode) {
          
          scanElements = elements;
        } else if (bIncomplete /* If object has been expanded - expand children paths*/) {  

          // Follows each path that contains this item to its next id, taking each id once since it
          // is removed from pathsIds, and descends into that id if the expand listed it as a
          // parent. The first path that ends at this item stops the scan of the remaining paths.
          for (List<String> path:expandPaths) {
            int pathStart = path.indexOf(physId);
            
            if (pathStart != -1)
              if (pathStart != path.size()-1 ) {
                String nextStart = path.get(pathStart+1);
                
                // skip if not defined
                if (null != nextStart && ! nextStart.isEmpty() && pathsIds.contains(nextStart)) {
                  pathsIds.remove(nextStart);
                  ObjectExpansion nextExpansion = expandedItem.get(nextStart);
                  
                  if (null != nextExpansion) {
                    scanElements.add(nextExpansion.getElement());
                  }
                }
              } else
                break;
          }
        } 
        
        if (null != scanElements) {
          
            // Adds the children about to be visited, e.g. 3 top items and 4 children give 7;
            // whatever a recursive call adds stays in that call.
            totalSize += scanElements.size();
            
            if (maxExpandSize <= totalSize) {
              // Reported with HTTP status 500 and a localized message.
              throw new TerminologyServicesException(EnoviaResourceBundle.getProperty(context, "ENOTerminologyServices", context.getLocale(), "expand.overflow"),HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            
            getAllExpandedBrowsingItem(scanElements, context, expandedItem, expandPaths, expandedBrowsingItem, level + 1, expandStartLevel, bExpandMode, totalSize, params);
          
        }
      }
      
    } catch (TerminologyServicesException tse) {
        // Each level of recursion logs and rethrows, so a deep overflow is logged once per level.
        _log.log(Level.SEVERE, "Max expand size may have been reached", tse);
        throw tse;
        
    } catch (Exception e) {
      _log.log(Level.SEVERE, "Error during ListSubBrowsingItems", e);
      throw e;
    }
    
  }
  
  /**
   * Builds a map keyed by the last /-segment of each attribute name, so a/b/physicalid becomes
   * physicalid; a later attribute with the same short name overwrites an earlier one.
   */
  private static Map<String, String> getMapforSearchResult(JSONHit aHit) {  
    
    Map<String, String> results = new HashMap<>();
    int idx = 0;
    
    while (idx < aHit.attributes.size()) {
      JSONHit.HitAttribute attr = aHit.attributes.get(idx);
     
      String attrName = attr.getName();
      
      if (attrName.contains("/")) {
        String[] splitAttr = attrName.split("/");
        attrName = splitAttr[splitAttr.length - 1];
      }
      
      results.put(attrName, attr.getValue());
      idx++;
    }
    return results;
  }
  
  /**
   * Keeps only hits that have a physicalid. When bIsInODT is set, a hit whose label does not
   * contain the ADL_ODT_UUID environment value is dropped, while hits without a label are kept.
   */
  private static void fillMapForSearch(Context context,
                                       List<JSONHit> hits,
                                       List<Map<String, String>> resultsMapValues) {
    
    for (int ii = 0; ii < hits.size(); ii++) {
      
      Map<String, String> temp = getMapforSearchResult(hits.get(ii));
      
      if (temp.containsKey(PHYSICALID_READ)) {
        boolean bKeepResult = true;
        // Filter the result based on ODT value
        if (bIsInODT){
        	String odtUuid = System.getenv("ADL_ODT_UUID");
        	_log.info("node to string : "+temp.toString());
        	if( temp.containsKey(LABEL_READ) && !temp.get(LABEL_READ).contains(odtUuid))
        		bKeepResult = false;
        }
        if (bKeepResult)
        	resultsMapValues.add(temp);
      }
      
    }
    
  }
 
  
  /**
   * Creates one CVSearch per call; being protected, it can be overridden to supply search answers
   * without a live search.
   */
  protected JSONAnswer getCVSearchData(Context context, 
                                       SearchQueryParam searchQueryParam) throws FederatedSearchException, IOException {
    return new CVSearch(context).run(searchQueryParam);
  }
  
  /**
   * @param context, string expandrequest object
   * @return String - expand result
   *  expand results in JSON Format
   *  
   */
  protected String getCVExpandData(Context context, String expandrequest) throws FederatedSearchException {
	String result;
	// The request is sent as UTF-8 bytes, and the full request and result are logged at FINE
	// level.
	ByteArrayInputStream stream = new ByteArrayInputStream(expandrequest.getBytes(StandardCharsets.UTF_8));
    CVExpandV2 cvExpandCall = new CVExpandV2(context);
    _log.log(Level.FINE, "==> CV Expand Start For:");
    _log.log(Level.FINE, expandrequest);
    result = cvExpandCall.runString(stream);
     _log.fine("==> End CV Expand");
    _log.fine("Expand v2 results : " + result);	
    return result;
  }
  
  /**
   * Renames ds6w attributes and physicalid for the response, e.g. ds6w:identifier becomes name and
   * physicalid becomes id; any other name, such as level or ds6w:originator, is returned
   * unchanged.
   */
  protected static String getMappedAttributeName(String aAttrName) {
    
    String mappedAttrName = aAttrName;
    if (aAttrName.equals(PHYSICALID_READ)) 
    	mappedAttrName = ID;
	
    else if(aAttrName.equals(CREATED_READ)) 
    	mappedAttrName = CREATED;
	
    else if(aAttrName.equals(STATUS_READ)) 
    	mappedAttrName = STATUS;
	
    else if(aAttrName.equals(MODIFIED_READ)) 
    	mappedAttrName = "modified";
	
    else if(aAttrName.equals(IDENTIFIER_READ)) 
    	mappedAttrName = "name";
	
    else if(aAttrName.equals(LABEL_READ)) 
    	mappedAttrName = LABEL;
	
    else if(aAttrName.equals(TYPE_READ)) 
    	mappedAttrName = "type";
	
    else if(aAttrName.equals(POLICY_READ)) 
    	mappedAttrName = "policy";
	
    else if(aAttrName.equals(ORGANIZATIONRESPONSIBLE_READ)) 
    	mappedAttrName = "organization";
	
    else if(aAttrName.equals(RESPONSIBLE_READ)) 
    	mappedAttrName = RESPONSIBLE;
	
    else if(aAttrName.equals(PROJECT_READ)) 
    	mappedAttrName = "project";

    return mappedAttrName;
  }

	/**
	 * 
	 * Return all the first Browsing Structures of the object to display in the tables as "root"
	 * 
	 * @param context - the eMatrix Context object
	 * @param bsPhysicalIds 
	 * @param params 
	 * @param infoBuilder 
	 * @return List of the select attributes for each object found
	 * @throws Exception 
	 */
	private List<Map<String, String>> getBrowsingStructures(Context context,
    								Collection<String> bsPhysicalIds,
    								Map<String, Object> params, JsonObjectBuilder infoBuilder) throws Exception {
		
    	// Runs one paged search for terminologies, limited to bsPhysicalIds when given, and
    	// returns one attribute map per kept hit with level "1"; paging counts go into infoBuilder
    	// as "infos".
    	List<Map<String, String>> resultsMapValues = new ArrayList<>();
    	JSONAnswer searchResult;
    	
    	try {

	    	Locale userLocale = context.getLocale();
	      	// Falls back to en_US when the context has no locale.
	      	if (userLocale == null)
	      		userLocale = new Locale("en", "US");
	      	
	      	SearchQueryParam searchQueryParam = new SearchQueryParam();
	      	
	      	// Each refine key maps to an array of tagger objects, which is cast, so every value
	      	// must be a JSON array. Each tagger's object and field arrays, sixw and type (default
	      	// empty) and excluded (default false) become one RefineTagger.
	      	JsonObject jRefine = (JsonObject) params.get("refine");
	      	
	      	HashMap<String,Object> refine = new HashMap<>();
	      	if (jRefine != null) {
		      	jRefine.forEach((key, value) -> {
		      		JsonArray jTaggers = (JsonArray) value;
		      		List<Object> taggers = new ArrayList<>();
		      		
		      		for (int idx = 0; idx < jTaggers.size(); idx++) {
		      			JsonObject jTagger = jTaggers.getJsonObject(idx);
		      			List<String> objects = JsonServices.getArrayToList(jTagger, "object");
		      			String sixw = jTagger.getString("sixw", "");
		      			String type = jTagger.getString("type", "");
		      			List<String> fields = JsonServices.getArrayToList(jTagger, "field");
		      			boolean bExcluded = jTagger.getBoolean("excluded", false);
		      			
		      			taggers.add(new RefineTagger(sixw, objects, type, fields, bExcluded));
		      		}
		      		
		      		refine.put(key, taggers);
		      	});
	      	}
	        searchQueryParam.addRefines(refine);
	        
	      	
	      	// A random suffix keeps the labels of separate searches apart.
	      	searchQueryParam.setLabel("BSD_RootobjectInfo" + Math.random());
	      	StringBuffer querycontent = new StringBuffer();
			// The query matches all terminology types, ANDed with the ODT id when bIsInODT is set
			// and with physicalid:("x" OR "y") when ids are given.
			querycontent.append("flattenedtaxonomies:\"types/Terminology\"" );
			if (bIsInODT){
				querycontent.append(" AND \"" + System.getenv("ADL_ODT_UUID") +"\"");
			}

			if(null!= bsPhysicalIds) {
				querycontent.append(" AND " +PHYSICALID_READ+":(" +bsPhysicalIds.stream().map(TerminologyServices_exploreRead::uqlTerm).collect(Collectors.joining(" OR "))+")");
			}
	        searchQueryParam.setQuery(querycontent.toString());
			searchQueryParam.setSelectPredicate(Arrays.asList(default_SelectBoAttrs));
			searchQueryParam.setLocale(userLocale.toString());
			searchQueryParam.setTenant(context.getTenant());
  		  	List<String> _source = new ArrayList<>();
  		  	_source.add("3DSpace");
			searchQueryParam.setSource(_source);
		    // sortOrder and sortMode set the search order here and the child order in
		    // generateExpansionMap; nresults and nextStart must be Integer values, as they are
		    // cast.
		    searchQueryParam.setOrderBy(params.get("sortOrder").equals("asc") ? Order.asc : Order.desc );
		    searchQueryParam.setOrderField((String)params.get("sortMode"));
		    searchQueryParam.setNresults((Integer) params.get("nresults"));
		    searchQueryParam.setStart((Integer) params.get("nextStart"));
			searchResult = getCVSearchData(context, searchQueryParam);
	
			if(!searchResult.results.isEmpty()){
				fillMapForSearch(context, searchResult.results, resultsMapValues);
				
				for (int ii=0; ii < resultsMapValues.size(); ii++ ) {        
			        Map<String,String> curRes = resultsMapValues.get(ii);
			        
			        if (null != curRes) {
			        	// Search results always form the first level of the tree.
			        	curRes.put(LEVEL_READ, "1");
			        }
			    }
			}
			if (searchResult.infos != null) {
		    	
		    	// On a search error the message goes to standard output and no infos are added,
		    	// but the results found are still returned.
		    	if (null != searchResult.infos.error) {
					System.out.println("Search error: " + searchResult.infos.error.toString());
		    	} else {
			        String nextStart = searchResult.infos.next_start;
			        long nmatches = searchResult.infos.nmatches;
			        long nhits = searchResult.infos.nhits;
			        long nresults = searchResult.infos.nresults;
			        
			        JsonObjectBuilder infos = Json.createObjectBuilder();
					// Paging data: next_start for requesting the following page, with match, hit
					// and result counts.
					infos.add("next_start", nextStart); 
					infos.add("nmatches", nmatches); 
					infos.add("nhits", nhits);
					infos.add("nresults", nresults);
					infoBuilder.add("infos", infos);
		    	}
		    }
				
	    } catch (Exception e) {
	    	_log.log(Level.SEVERE, "Error during getBrowsingStructures", e);
	    	throw e;
	    }
    	
    	// Empty when the search found nothing or every hit was filtered out.
    	return resultsMapValues;
	}
	
}
