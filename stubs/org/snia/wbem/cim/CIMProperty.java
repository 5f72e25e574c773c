/*
 * Stand-in for the CIM client library's CIMProperty (no registry serves that library):
 * a named value, used here as a method parameter.
 */
package org.snia.wbem.cim;

/**
 * A named CIM value.
 */
public class CIMProperty {

	String name;
	CIMValue value;

	/**
	 * @param name the property name
	 * @param value the property value
	 */
	public CIMProperty(String name, CIMValue value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * @return the property name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the property value
	 */
	public CIMValue getValue() {
		return value;
	}
}
