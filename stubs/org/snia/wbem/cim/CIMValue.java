/*
 * Stand-in for the CIM client library's CIMValue (no registry serves that library):
 * a value with its data type.
 */
package org.snia.wbem.cim;

/**
 * A CIM value: an object and its data type.
 */
public class CIMValue {

	Object value;
	CIMDataType type;

	/**
	 * @param value the value
	 * @param type its data type
	 */
	public CIMValue(Object value, CIMDataType type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}
}
