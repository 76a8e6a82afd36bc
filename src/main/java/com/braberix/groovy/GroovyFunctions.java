package com.braberix.groovy;

import com.braberix.common.base64.Base64Dialect;
import com.braberix.common.base64.Base64Encoder;
import com.braberix.common.base64.Base64Utils;
import com.braberix.util.HtmlUtils;
import com.braberix.util.JsonUtils;
import com.braberix.util.UrlUtils;
import com.braberix.util.XmlUtils;

/**
 * Groovy helper functions made available to scripts and templates via a static import.
 */
public class GroovyFunctions {

    //
    // --- STATIC Data Members ---
    //

    // Constants
    private static final String FUNCTIONS_PACKAGE = "com.braberix.groovy";
    /**
     * Must match the class declared in GROOVY_HELPER_FUNCTIONS. The static import below is built
     * from it, so both change together.
     */
    private static final String FUNCTIONS_CLASS = "HelperFunctions";
    /**
     * Yields "import static com.braberix.groovy.HelperFunctions.*" with a trailing newline.
     * GroovyClosureScript and GroovyTemplate prepend it so scripts can call trim, format,
     * formatDateTime, httpDateTime and the encode helpers unqualified. Most helpers return '' for
     * a null input. formatDateTime returns a non-Long value unchanged. The base64 helpers default
     * to the UTF-8 charset. A null country in format(v,p,l,c) is treated as ''. Example:
     * format(3.14159, '%.2f') gives "3.14" in an English default locale.
     */
    private static final String FUNCTIONS_STATIC_IMPORT =
            "import static " + FUNCTIONS_PACKAGE + "." + FUNCTIONS_CLASS + ".*\n";

    // The Groovy source code for helper functions usable in template expressions.
    private static final String GROOVY_HELPER_FUNCTIONS =
            new StringBuilder()
                    .append("package ").append(FUNCTIONS_PACKAGE).append("\n")
                    // All Groovy helper functions go into their own class so they can be static imported with a glob
                    .append("class ").append(FUNCTIONS_CLASS).append("{\n")
                    // Null-safe trim
                    .append("static def trim(s) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return s.trim()\n")
                    .append("}\n")
                    // Formatting via java.util.Formatter
                    .append("static def format(v,p) {\n")
                    .append("if(v == null) return ''\n")
                    .append("Formatter f = new Formatter()\n")
                    .append("f.format(p,v)\n")
                    .append("return f.out().toString()\n")
                    .append("}\n")
                    // Localized formatting via java.util.Formatter
                    .append("static def format(v,p,l) {\n")
                    .append("return format(v,p,l,'')\n")
                    .append("}\n")
                    .append("static def format(v,p,l,c) {\n")
                    .append("if(v == null) return ''\n")
                    .append("if(c == null) c=''\n")
                    .append("Locale locale = new Locale(l,c)\n")
                    .append("Formatter f = new Formatter(locale)\n")
                    .append("return f.format(p,v).out().toString()\n")
                    .append("}\n")

                    // Datetime plus timezone formatting
                    // - this function depends on v==Long
                    // - v==null, should not result in exception
                    // - pattern 'p' MUST be supplied
                    // - timezone 'tz' can be optionally supplied
                    //   * null: causes date to be formatted w.r.t. the default timezone
                    //   * otherwise: see java.util.TimeZone.getTimeZone(String)
                    .append("static def formatDateTime(v,p) {\n")
                    .append("return formatDateTime(v,p,null)\n")
                    .append("}\n")
                    .append("static def formatDateTime(v,p,tz) {\n")
                    // If the value didn't resolve to anything formatable, output empty string
                    .append("if(v == null) return ''\n")
                    // If not a datetime value, return it as is
                    .append("if(!(v instanceof Long)) return v\n")
                    // Else, format date given the Long value (SimpleDateFormat)
                    .append("java.text.DateFormat df=new java.text.SimpleDateFormat(p)\n")
                    // Set the target timezone
                    .append("if (tz!=null) df.setTimeZone(java.util.TimeZone.getTimeZone(tz))\n")
                    .append("return df.format(new java.util.Date(((Long)v).longValue()))\n")
                    .append("}\n")
                    // Datetime in HTTP date format
                    // - day and month names are always English, whatever the default locale
                    .append("static def httpDateTime(v) {\n")
                    .append("if(v == null) return ''\n")
                    .append("if(!(v instanceof Long)) return v\n")
                    .append("java.text.DateFormat df=new java.text.SimpleDateFormat('E, dd MMM yyyy HH:mm:ss z', java.util.Locale.US)\n")
                    .append("df.setTimeZone(java.util.TimeZone.getTimeZone('GMT'))\n")
                    .append("return df.format(new java.util.Date(((Long)v).longValue()))\n")
                    .append("}\n")

                    // Content encoding methods
                    // - JSON
                    .append("static def jsonEncode(s) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return ")
                    .append(JsonUtils.class.getName())
                    .append(".encode(s)\n")
                    .append("}\n")
                    // - XML
                    .append("static def xmlEncode(s) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return ")
                    .append(XmlUtils.class.getName())
                    .append(".encode(s)\n")
                    .append("}\n")
                    // - HTML
                    .append("static def htmlEncode(s) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return ")
                    .append(HtmlUtils.class.getName())
                    .append(".encode(s)\n")
                    .append("}\n")
                    // - URL
                    .append("static def urlEncode(s) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return ")
                    .append(UrlUtils.class.getName())
                    .append(".encode(s)\n")
                    .append("}\n")
                    // - Base64
                    .append("static def base64Encode(s) {\n")
                    .append("return base64Encode(s, 'UTF-8')\n")
                    .append("}\n")
                    .append("static def base64Encode(s,c) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return ")
                    .append(Base64Utils.class.getName())
                    .append(".encode(s, c)\n")
                    .append("}\n")
                    // - URL-safe Base64
                    .append("static def base64UrlEncode(s) {\n")
                    .append("return base64UrlEncode(s, 'UTF-8')\n")
                    .append("}\n")
                    .append("static def base64UrlEncode(s,c) {\n")
                    .append("if(s == null) return ''\n")
                    .append("return new String(")
                    .append("new ")
                    .append(Base64Encoder.class.getName())
                    .append("(")
                    .append(Base64Dialect.class.getName())
                    .append(".URL_SAFE")
                    .append(")")
                    .append(".encode")
                    .append("(s.getBytes(c)))")
                    .append("\n")
                    .append("}\n")
                    .append("}\n")
                    .toString();

    //
    // --- STATIC Initialization ---
    //

    // Compile the Helper Functions class into its own Groovy Class
    static {
        // Runs once, when GroovyFunctions is initialized, which happens no later than the first
        // getAllHelperFunctionsStaticImport call. So the class exists before any script using the
        // import is compiled. It goes into the shared loader, and scripts importing it must be
        // compiled with that same loader to resolve the name. A compile failure here throws from
        // the static initializer, and GroovyFunctions then fails to initialize.
        GroovySupport.compileToClass(GroovySupport.getSharedClassLoader(),
                GROOVY_HELPER_FUNCTIONS, "ApiSimGroovyFunc.groovy", "x");
    }

    //
    // --- STATIC Utility Methods ---
    //

    public static final String getAllHelperFunctionsStaticImport() {
        return FUNCTIONS_STATIC_IMPORT;
    }

}
