/*
 * Stand-in for the CIM client library's CIMDataType (no registry serves that library):
 * a data type known by its predefined type code. Values travel as text, so the code is
 * only kept.
 */
package org.snia.wbem.cim;

/**
 * A CIM data type, identified by its predefined type code.
 */
public class CIMDataType {

	int type;

	CIMDataType(int type) {
		this.type = type;
	}

	/**
	 * The data type for a predefined type code.
	 * @param type the type code
	 * @return the data type
	 */
	public static CIMDataType getPredefinedType(int type) {
		return new CIMDataType(type);
	}
}
