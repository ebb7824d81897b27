/*
 * Builds, edits and reads a flat list of entries written as name-value*name-value*, which
 * parseResponseMsg uses to pull RESULT and RESULTMSG out of a server reply. encode escapes '%',
 * '*' and '-' inside names and values so they cannot be mistaken for separators. Every lookup
 * encodes the tag first and compares it with the stored, still-encoded names. setQuery keeps text
 * only if it passes a separator-order check and otherwise empties the list. The static
 * getHashtable and putHashtable convert between this format and a Hashtable.
 */
package com.sf.msso;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SsoParser
{

    public static final String version = "2.4.3";

    /**
     * After construction this holds either "" or text that passed setQuery's check.
     */
    private String query;

    public SsoParser()
    {
        resetQuery();
    }

    public SsoParser(String query)
    {
        setQuery(query);
    }

    public void add(String tag, String value)
    {
        // Appends without checking for an existing tag, so a tag can repeat, and search's index
        // then picks among the copies. add("A","x-y") appends "A-x%2Dy*".
        String addField = encode(tag) + "-" + encode(value) + "*";
        this.query += addField;
    }

    public int update(String tag, String updateValue)
    {
        int updateCount = 0;
        String resultQuery = "";
        // Entries whose name does not match are copied back verbatim with '*' re-added. Every
        // matching entry gets the new value, and the return counts them.
        StringTokenizer st = new StringTokenizer(this.query, "*");
        tag = encode(tag);
        updateValue = encode(updateValue);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            StringTokenizer internal = new StringTokenizer(token, "-");
            String name;
            if (internal.hasMoreTokens())
            {
                name = internal.nextToken();
            }
            else
            {
                name = null;
            }
            if (name != null && name.equals(tag))
            {
                resultQuery += name + "-";
                resultQuery += updateValue + "*";
                updateCount++;
            }
            else
            {
                resultQuery += token;
                resultQuery += "*";
            }
        }
        this.query = resultQuery;

        return updateCount;
    }

    public int delete(String tag)
    {
        String resultQuery = "";
        StringTokenizer st = new StringTokenizer(this.query, "*");
        // Every matching entry is removed. The result is 0 if at least one was removed and -1 if
        // none was.
        int retValue = -1;
        tag = encode(tag);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            StringTokenizer internal = new StringTokenizer(token, "-");
            String name;
            if (internal.hasMoreTokens())
            {
                name = internal.nextToken();
            }
            else
            {
                name = null;
            }
            if (name != null && name.equals(tag))
            {
                retValue = 0;
            }
            else
            {
                resultQuery += token;
                resultQuery += "*";
            }
        }
        this.query = resultQuery;
        return retValue;
    }

    public String find(String tag)
    {
        return search(tag, 0);
    }

    public String find(String tag, int index)
    {
        return search(tag, index);
    }

    public String search(String tag)
    {
        return search(tag, 0);
    }

    public String search(String tag, int index)
    {
        if (this.query == null)
            return null;

        StringTokenizer st = new StringTokenizer(this.query, "*");
        int count = 0;
        tag = encode(tag);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            StringTokenizer internal = new StringTokenizer(token, "-");
            String name;
            if (internal.hasMoreTokens())
                name = internal.nextToken();
            else
                name = null;
            String value;
            if (internal.hasMoreTokens())
                value = internal.nextToken();
            else
                value = null;
            // Only entries with this tag count toward index, so for "A-1*B-2*A-3*" search("A",1)
            // returns "3". A matching entry with no value gives "", and a missing tag gives null.
            if (name != null && name.equals(tag))
                if (count == index)
                {
                    if (value == null)
                        return "";
                    else
                        return decode(value);
                }
                else
                {
                    count++;
                }
        }
        return null;
    }

    public int getIndex(String sTag, String sValue)
    {
        StringTokenizer st = new StringTokenizer(this.query, "*");
        int count = 0;
        sTag = encode(sTag);
        sValue = encode(sValue);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            StringTokenizer internal = new StringTokenizer(token, "-");
            String name;
            if (internal.hasMoreTokens())
                name = internal.nextToken();
            else
                name = null;
            String value;
            if (internal.hasMoreTokens())
                value = internal.nextToken();
            else
                value = null;
            // count advances only over entries with this tag, and the compared value is in encoded
            // form. For "A-x*A-y*", getIndex("A","y") returns 1.
            if (name != null && name.equals(sTag))
                if (value != null && value.equals(sValue))
                    return count;
                else
                    count++;
        }

        return -1;
    }

    public String getQuery()
    {
        return this.query;
    }

    public void setQuery(String query)
    {
        if (query == null)
        {
            resetQuery();
            return;
        }
        int next_index;
        // Each step needs a '-' followed later by a '*', then resumes just after that '*'. For
        // "A-1*B" the second step finds no '-' and the list is cleared. An empty string skips the
        // loop and is stored as is.
        for (int i = 0; i < query.length(); i = next_index + 1)
        {
            next_index = query.indexOf("-", i);
            if (next_index < 0)
            {
                resetQuery();
                return;
            }
            i = next_index + 1;
            next_index = query.indexOf("*", i);
            if (next_index < 0)
            {
                resetQuery();
                return;
            }
        }

        this.query = query;
    }

    public int resetQuery()
    {
        this.query = "";
        return 0;
    }

    protected static String encode(String sFrom)
    {
        if (sFrom == null)
            return null;
        // '%' is escaped first so the '%' introduced by the next two replacements is not escaped
        // again.
        sFrom = replaceString(sFrom, "%", "%25");
        sFrom = replaceString(sFrom, "*", "%2A");
        sFrom = replaceString(sFrom, "-", "%2D");
        return sFrom;
    }

    protected static String decode(String sFrom)
    {
        if (sFrom == null)
            return null;
        // %25 is undone last, so a literal "%2A", stored as "%252A", decodes back to "%2A" rather
        // than "*".
        sFrom = replaceString(sFrom, "%2A", "*");
        sFrom = replaceString(sFrom, "%2D", "-");
        sFrom = replaceString(sFrom, "%25", "%");
        return sFrom;
    }

    protected static String replaceString(String sSource, String sFrom, String sTo)
    {
        // Returns null for a null source or an empty pattern, and a null sTo deletes each match.
        // Matches are found left to right without overlap, and inserted text is not scanned again.
        if (sSource == null || sFrom == null || sFrom.equals(""))
            return null;
        int from = 0;
        StringBuffer sbResult = new StringBuffer();
        int to;
        while ((to = sSource.indexOf(sFrom, from)) >= 0)
        {
            sbResult.append(sSource.substring(from, to));
            if (sTo != null)
                sbResult.append(sTo);
            from = to + sFrom.length();
        }
        sbResult.append(sSource.substring(from));
        return sbResult.toString();
    }

    public static Hashtable getHashtable(String nvds)
    {
        Hashtable table = new Hashtable();
        if (nvds == null)
            return table;
        StringTokenizer st = new StringTokenizer(nvds, "*");
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            StringTokenizer internal = new StringTokenizer(token, "-");
            String name;
            if (internal.hasMoreTokens())
                name = internal.nextToken();
            else
                name = null;
            String value;
            if (internal.hasMoreTokens())
                value = internal.nextToken();
            else
                value = null;
            // Entries named UID or lacking a value are skipped. A repeated name keeps its last
            // value, since put overwrites.
            if (name != null && value != null && !name.equals("UID"))
                table.put(decode(name), decode(value));
        }
        return table;
    }

    public static String putHashtable(Hashtable table)
    {
        SsoParser parser = new SsoParser();
        Enumeration keys = table.keys();
        Enumeration values = table.elements();
        // Keys are trimmed but values are not. Each pair goes through add, so both are encoded.
        while (keys.hasMoreElements() && values.hasMoreElements())
        {
            Object key = keys.nextElement();
            Object value = values.nextElement();
            String name = key.toString().trim();
            parser.add(name, value.toString());
        }
        return parser.getQuery();
    }

    public String getVersion()
    {
        return version;
    }
}
