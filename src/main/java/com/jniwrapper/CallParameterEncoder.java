/*
 * Builds flat Parameter lists that describe a native call. Each list starts with a UInt32 count,
 * and each value then gets a UInt32 type id, plus a UInt32 length when the id is 5 or 6.
 * buildArrayInfo puts each parameter itself after its descriptor. buildCallInfo records only
 * descriptors, and puts a result descriptor ahead of the parameters.
 */
package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

public class CallParameterEncoder extends ParameterTypes
{
    static
    {
        typeIds.remove(Union.class);
        // typeIds is a static map inherited from ParameterTypes. Union is therefore remapped to id
        // 6 for every user of that shared map, but only once this class has been initialized.
        typeIds.put(Union.class, Integer.valueOf(6));
    }

    public static Parameter[] buildArrayInfo(Parameter[] parameters)
    {
        List parameterList = new LinkedList();

        // A null array counts as zero parameters, so buildArrayInfo(null) returns just
        // [UInt32(0)].
        int numberOfParameters = parameters == null ? 0 : parameters.length;

        parameterList.add(new UInt32(numberOfParameters));

        for (int i = 0; i < numberOfParameters; i++)
        {
            Parameter p = parameters[i];

            int typeId = getTypeId(p);
            parameterList.add(new UInt32(typeId));

            // these type ids are followed by the parameter length
            if (typeId == 5 || typeId == 6)
            {
                int len = p.getLength();
                parameterList.add(new UInt32(len));
            }

            parameterList.add(p);
        }

        Parameter[] params = new Parameter[parameterList.size()];
        parameterList.toArray(params);

        return params;
    }

    public static Parameter[] buildCallInfo(Parameter result, Parameter[] parameters)
    {
        List parameterList = new LinkedList();

        int numberOfParameters = parameters == null ? 0 : parameters.length;

        parameterList.add(new UInt32(numberOfParameters));

        if (result != null)
        {
            int typeId = getTypeId(result);
            parameterList.add(new UInt32(typeId));

            if (typeId == 5 || typeId == 6)
            {
                int len = result.getLength();
                parameterList.add(new UInt32(len));
            }
        }
        else
        {
            // A null result is recorded as -1 in the result slot. The parameter descriptors still
            // follow.
            parameterList.add(new UInt32(-1L));
        }

        // Example: a result with id 2 and one Union parameter of length 12 give [UInt32(1),
        // UInt32(2), UInt32(6), UInt32(12)].
        for (int i = 0; i < numberOfParameters; i++)
        {
            Parameter p = parameters[i];

            int typeId = getTypeId(p);
            parameterList.add(new UInt32(typeId));

            if (typeId == 5 || typeId == 6)
            {
                int len = p.getLength();
                parameterList.add(new UInt32(len));
            }
        }

        Parameter[] params = new Parameter[parameterList.size()];
        parameterList.toArray(params);

        return params;
    }
}
