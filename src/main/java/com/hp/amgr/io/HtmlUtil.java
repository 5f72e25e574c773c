package com.hp.amgr.io;

/**
 * Escaping of text written into XML files.
 */
public class HtmlUtil
{
    /** @return the text escaped for XML element content */
    public static String escapeXML(String s) {
        // A null argument throws NullPointerException; TemplateFile.attribute maps null to ""
        // first.
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': buf.append("&amp;"); break;
            case '<': buf.append("&lt;"); break;
            case '>': buf.append("&gt;"); break;
            // Quotes are escaped too, so the result also fits attribute values. Example: a<"b"
            // gives a&lt;&quot;b&quot;.
            case '"': buf.append("&quot;"); break;
            case '\'': buf.append("&apos;"); break;
            default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
