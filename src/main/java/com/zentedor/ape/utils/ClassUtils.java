/*
 * Resolves a class from a fully qualified name, or from a ComponentName's class name, and returns
 * null instead of throwing when there is no name or no such class.
 */
package com.zentedor.ape.utils;

import android.content.ComponentName;

public class ClassUtils {
    public static Class<?> classFromName(String clazzName) {
        try {
            if(clazzName == null || clazzName.isEmpty()) {
                return null;
            }
            // Class.forName also initializes the class when it is first loaded.
            return Class.forName(clazzName);
        } catch(ClassNotFoundException exception) {
            return null;
        }
    }

    public static Class<?> classFromComponent(ComponentName component) {
        return component != null ? classFromName(component.getClassName()) : null;
    }
}
