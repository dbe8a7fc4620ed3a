/*
 * Holds named properties and expands ${name} placeholders in text with their current values.
 */
package com.zentedor.ape;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class APProperties
{
    private Map<String, APProperty> properties;
    private Pattern PLACEHOLDER_PATTERN;

    APProperties()
    {
        properties = new HashMap<String, APProperty>();

        PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");
    }

    /**
     * Each ${name} is replaced by that property's value, or by an empty string when the name is
     * unknown or its value is null; text must not be null. Example: with a set to "Bob", "Hi
     * ${a}${b}" becomes "Hi Bob". Non-greedy matching keeps adjacent placeholders apart.
     */
    String resolve(String text)
    {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (matcher.find())
        {
            // The empty replacement copies only the text before the match. The value is then
            // appended directly, so a dollar sign or backslash in it is not read as a group
            // reference.
            matcher.appendReplacement(sb, "");
            sb.append(getPropertyValue(matcher.group(1)));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    void setProperty(String name, APProperty property)
    {
        properties.put(name, property);
    }

    String getPropertyValue(String tag)
    {
        String ret = null;
        APProperty prop = properties.get(tag);

        if (prop != null)
        {
            ret = prop.getValue();
        }

        return ret == null ? "" : ret;
    }
}
