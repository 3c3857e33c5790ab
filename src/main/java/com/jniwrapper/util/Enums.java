/*
 * Finds the EnumItem constants of a class by reflection and looks one up by its int value.
 */
package com.jniwrapper.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Enums
{
    public static EnumItem getItem(Class enumeration, int value)
    {
        for (Iterator iterator = getItems(enumeration).iterator(); iterator.hasNext();)
        {
            EnumItem enumItem = (EnumItem)iterator.next();
            // The first match wins; getDeclaredFields has no guaranteed order, so with duplicate
            // values the item returned is not fixed.
            if (enumItem.getValue() == value)
                return enumItem;
        }

        // Reached when no item carries the value, including for a class with no EnumItem fields.
        throw new IllegalArgumentException("Value " + value + " does not belong to specified " +
                enumeration.getName() + " enumeration");
    }

    public static List getItems(Class enumeration)
    {
        Field[] fields = enumeration.getDeclaredFields();
        List result = new ArrayList(fields.length);

        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            // Instance fields make get(null) throw; the exception is swallowed, value stays null
            // and the field is skipped.
            field.setAccessible(true);
            Object value = null;
            try
            {
                value = field.get(null);
            }
            catch (Exception e)
            {
                // do nothing
            }

            if ((value instanceof EnumItem) && (field.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL)) != 0)
                result.add(value);
        }

        return result;
    }
}
