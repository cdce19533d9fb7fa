/*
 * A person name (PN): up to five components, family, given, middle, prefix and suffix, that the
 * DICOM form separates with '^'.
 */
package com.garberex.dicom;

public class Person
{
    private String[] components = new String[5];

    public Person(String name)
    {
        String[] parts = name.trim().split("\\^", -1);
        for (int i = 0; i < components.length; i++)
            components[i] = i < parts.length ? parts[i].trim() : "";
    }

    /** The DICOM form, without trailing empty components. */
    public String toString()
    {
        int last = components.length - 1;
        while (last > 0 && components[last].length() == 0)
            last--;
        return String.join("^", java.util.Arrays.copyOf(components, last + 1));
    }
}
