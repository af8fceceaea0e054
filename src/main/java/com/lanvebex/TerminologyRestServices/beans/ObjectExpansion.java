/*
 * Holds one element's string map, fixed at construction, with a list of child maps that addChild
 * appends to in call order; getChildren returns that same list, not a copy.
 */
package com.lanvebex.TerminologyRestServices.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectExpansion{
	
	
	private List<Map<String,String>> children = new ArrayList<Map<String,String>>();
    private Map<String,String> element;
	
	public ObjectExpansion(Map<String,String> element){
		this.element = element;
	}

	public List<Map<String,String>> getChildren() {
		return children;
	}
	public void addChild(Map<String,String> children) {
		this.children.add(children);
	}
	public Map<String,String> getElement(){
		return element;
	}

}
