package com.welnovo.cammeo.AppClasses;

/**
 * An id with its display name, e.g. a city group or a favourite type shown in a spinner.
 */
public class SimpleObject
{
    public int id;
    public String name;

    /**
     * id stays 0 and name null until Create is called.
     */
    public SimpleObject()
    {
    }

    /**
     * Sets both fields and returns this for chaining.
     */
    public SimpleObject Create(int id, String name)
    {
        this.id = id;
        this.name = name;
        return this;
    }
}
