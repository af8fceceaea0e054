/*
 * Copies the selected values of one business object into fields and renders them as JSON. The
 * relationship constructor delegates to the business object constructor for its target, then takes
 * the level from the relationship; a business object alone gets level 1. The detailed flag decides
 * both which selects are read and which keys getJsonObject writes, so both calls should use the
 * same flag.
 */
package com.lanvebex.TerminologyRestServices.beans;

import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.DomainConstants;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;

public class TerminologyItem {
	
	private String id;
	private String name;
	private String description;
	private String title;
	private String type;
	private String modified;
	private String created;
	private String revision; 
	private String state;
	private String owner;
	private String ownerAsPerson;
	private String organization; 
	private String collabspace;
	private String policy;	
	
	
	/**
	 * Stored as a short: setLevel narrows with shortValue, so 70000 would wrap to 4464, and
	 * getLevel widens the value back to an int.
	 */
	private short level;
	
	/**
	 * If getLevel throws, the level falls back to 1, the same value the delegated constructor
	 * already set.
	 */
	public TerminologyItem(Context ctx, RelationshipWithSelect obj ,boolean detailed) {
		this(ctx,obj.getTarget(),detailed);
		try {
			level = obj.getLevel();
		} catch (Exception e) {
			level = 1;
		}
	
		
	}
	
	/**
	 * Each field is read by its select key, so the caller's select list decides which fields are
	 * filled; originated fills created and project fills collabspace.
	 */
	public  TerminologyItem(Context ctx,BusinessObjectWithSelect obj,boolean detailed)  {
		id = obj.getSelectData("physicalid");
		name = obj.getSelectData("name");
		title = obj.getSelectData(DomainConstants.SELECT_ATTRIBUTE_TITLE);
		type =  obj.getSelectData("type");
		modified =  obj.getSelectData("modified");
		level = 1;
		
		if(detailed){
			 description = obj.getSelectData("description");
			 
			 created = obj.getSelectData("originated");
			 revision =  obj.getSelectData("revision");
			 state = obj.getSelectData("current");
			 owner = obj.getSelectData("owner");
			 policy = obj.getSelectData("policy");
			 // A failed display-name lookup leaves ownerAsPerson empty, and getJsonObject then
			 // sends the raw owner instead.
			 try {
				ownerAsPerson = Person.getDisplayName(ctx, owner);
			} catch (Exception e) {
				ownerAsPerson = "";
			}
			 organization = obj.getSelectData("organization");
			 collabspace = obj.getSelectData("project");
		}
		
	}
	
	/**
	 * With detailed true, every detailed field is written and ownerAsPerson.length() is called, so
	 * the item must have been built with detailed true. The owner key carries the display name
	 * when it is non-empty and the owner login otherwise.
	 */
	public JsonObject getJsonObject(boolean detailed){
		JsonObjectBuilder job = Json.createObjectBuilder();
		
		job.add("id", id);
		job.add("name", name);
		job.add("title", title);
		job.add("level", level);
		job.add("type", type);
		job.add("modified", modified);
		
		if(detailed){
			job.add("description", description);
			job.add("created", created);
			job.add("revision", revision);
			job.add("state", state);
			job.add("owner", ownerAsPerson.length() > 0 ? ownerAsPerson : owner);
			job.add("organization", organization);
			job.add("collabspace", collabspace);
			job.add("policy", policy);
		}
	    
		return job.build();
	}
	
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getType(){
		return type;
	}
	
	public String getTitle() {
		return title;
	}

	public String getModified() {
		return modified;
	}

	public Integer getLevel() {
		return (int)level;
	}

	public void setLevel(Integer level) {
		this.level = level.shortValue();
	}
	
	
}
