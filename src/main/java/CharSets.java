import java.util.HashMap;
import java.util.Map;

/*
=============================================================================
                           CharSets.java

 Maps the character set names that the loading client sets in charSetName
 (ASCII, UTF8, UTF16...) to Java charset names.

=============================================================================*/

/**
 * character set name map of the JMS client side wrapper
 */
public class CharSets {

    /** character set name to Java charset name */
    private final Map<String, String> charSetMap = new HashMap<String, String>();

    /** Yes - debug is enable on the client wrapper. */
    private boolean debug = false;

    /**
     * character set name map -- constructor
     * @param debug log the look ups
     */
    CharSets(boolean debug) {
        // Keys are kept upper case because Get upper-cases its argument before the lookup.
        this.debug = debug;
        charSetMap.put("ASCII", "ASCII");
        charSetMap.put("UTF8", "UTF-8");
        charSetMap.put("UTF16", "UTF-16");
        charSetMap.put("UTF16BE", "UTF-16BE");
        charSetMap.put("UTF16LE", "UTF-16LE");
        charSetMap.put("UTF32", "UTF-32");
        charSetMap.put("LATIN1", "ISO-8859-1");
        // Both names map to ISO-8859-1.
        charSetMap.put("ISO88591", "ISO-8859-1");
        charSetMap.put("WINDOWS1252", "windows-1252");
    }

    /**
     * Java charset name of a character set name
     * @param name character set name, as set in charSetName
     * @return the Java charset name, or name itself if it is not in the map
     */
    public String Get(String name) {
        // The lookup ignores case, so "utf8" gives UTF-8. A null name throws NullPointerException
        // here.
        String javaName = charSetMap.get(name.toUpperCase());
        if (javaName == null) {
            // Unknown names pass through unchanged, so a Java charset name such as "UTF-8" still
            // works.
            javaName = name;
        }
        if (debug) {
            System.out.println("  --- CharSets.Get() " + name + " => " + javaName);
        }
        return javaName;
    }

} //CharSets
