/* Stand-in for the platform's select strings and attribute names that the code reads back. */
package com.matrixone.apps.domain;

public interface DomainConstants {
	String SELECT_NAME = "name";
	String SELECT_TYPE = "type";
	String SELECT_REVISION = "revision";
	String SELECT_POLICY = "policy";
	String SELECT_CURRENT = "current";
	String SELECT_OWNER = "owner";
	String SELECT_DESCRIPTION = "description";
	String SELECT_ORIGINATED = "originated";
	String SELECT_MODIFIED = "modified";
	String SELECT_ATTRIBUTE_TITLE = "attribute[Title]";
	String ATTRIBUTE_TITLE = "Title";
}
