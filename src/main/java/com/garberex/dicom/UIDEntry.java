/*
 * One entry of the UID registry: the library's constant for the UID, the UID string, its name, a
 * short name for tables and its type (1 SOP class, 3 transfer syntax, 4 meta SOP class).
 */
package com.garberex.dicom;

public class UIDEntry
{
    private int constant;
    private String value;
    private String name;
    private String shortName;
    private int type;

    public UIDEntry(int constant, String value, String name, String shortName, int type)
    {
        this.constant = constant;
        this.value = value;
        this.name = name;
        this.shortName = shortName;
        this.type = type;
    }

    public int getConstant()
    {
        return constant;
    }

    public String getValue()
    {
        return value;
    }

    public String getName()
    {
        return name;
    }

    public String getShortName()
    {
        return shortName;
    }

    public int getType()
    {
        return type;
    }

    public String toString()
    {
        return value;
    }
}
