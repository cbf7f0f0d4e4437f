/*
 * The table through which recursive TypeCodes find the TypeCode that encloses them. An enclosing
 * struct, union, exception or value TypeCode registers itself under its repository id when it is
 * built; a placeholder made by create_recursive_tc (or by a stream reading an indirection) looks the
 * id up when it is first used. The ORBs that build TypeCodes implement it.
 */
package com.ibm.rmi.corba;

public interface TypeCodeFactory
{
    /**
     * Registers tc as the TypeCode for repository id repID, replacing any earlier one.
     */
    void setTypeCode(String repID, TypeCodeImpl tc);

    /**
     * Returns the TypeCode registered for repID, or null if none is.
     */
    TypeCodeImpl getTypeCode(String repID);
}
