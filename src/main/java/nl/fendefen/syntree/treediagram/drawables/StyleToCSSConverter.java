/*
 * Converts a Swing AttributeSet of character styles into CSS property and value pairs, then into
 * one style string. attrToMap walks every attribute name, keeps only keys present in a static
 * table from StyleConstants keys to CSS property names, turns each value into CSS text by
 * property, and stores it in a map; mapToString joins that map as name:value; pairs. The table is
 * built on the first canConvert call and shared by all later calls. Paragraph alignment goes
 * through convertAlignment separately and yields text-anchor style words.
 */
package nl.fendefen.syntree.treediagram.drawables;

import java.awt.Color;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class StyleToCSSConverter {

    /**
     * Stays null until canConvert first runs; convertAndPut calls canConvert before reading it, so
     * it is built before any lookup.
     */
    private static HashMap<Object, String> mapping = null;

    /**
     * The key matters only for properties shared by two keys, to tell which style produced the
     * value. A null result means nothing is written for that key.
     */
    private static String convert(Object key, String cssKey, Object val) {
        switch (cssKey) {
            case "color":
            case "fill":
            case "background-color":
                Color clr = (Color) val;
                // For example Color(255, 0, 0) becomes rgb(255,0,0); alpha is dropped.
                return "rgb(" + clr.getRed() + "," + clr.getGreen() + "," + clr.getBlue() + ")";
            case "font-weight":
                return ((Boolean) val) ? "bold" : "normal";
            case "font-size":
                // An Integer size of 12 becomes 12pt.
                return val.toString() + "pt";
            case "font-style":
                return ((Boolean) val) ? "italic" : "normal";
            case "text-decoration":
                // A style that is switched off is dropped rather than written as none, so it
                // cannot overwrite or be joined to an active decoration of the other key.
                if (!((Boolean) val)) {
                    return null;
                }
                if (key.equals(StyleConstants.StrikeThrough)) {
                    return "line-through";
                } else if (key.equals(StyleConstants.Underline)) {
                    return "underline";
                } else {
                    return "none";
                }
            case "baseline-shift":
                if (!((Boolean) val)) {
                    return null;
                }
                if (key.equals(StyleConstants.Subscript)) {
                    return "sub";
                } else if (key.equals(StyleConstants.Superscript)) {
                    return "super";
                }
        }
        // font-family and line-height fall through to toString unchanged, for example a family of
        // Serif stays Serif.
        return val.toString();
    }

    /**
     * Left, centre and right become start, middle and end. Null or any other value gives middle.
     */
    public static String convertAlignment(Object a) {
        if(a==null){
            return "middle";
        }
        // The value must be an Integer; any other type throws ClassCastException here.
        int alignment = (int)a;
        switch (alignment){
            case StyleConstants.ALIGN_LEFT:
                return "start";
            case StyleConstants.ALIGN_CENTER:
                return "middle";
            case StyleConstants.ALIGN_RIGHT:
                return "end";
        }
        return "middle";
    }

    /**
     * Keys absent from the table are skipped, and a null converted value leaves the map unchanged.
     */
    private static void convertAndPut(Object key, Object val, HashMap<String, String> m) {
        if (!canConvert(key)) {
            return;
        }
        String cssAttr = mapping.get(key);
        String cssVal = convert(key, cssAttr, val);
        if (cssVal != null) {
            // StrikeThrough and Underline share text-decoration, so their values are combined.
            // Subscript and Superscript share baseline-shift, so whichever key comes later
            // overwrites the earlier one.
            if (cssAttr.equals("text-decoration") && m.containsKey(cssAttr)) {
                // With Underline and StrikeThrough both true this gives underline line-through or
                // the reverse, following the set's enumeration order.
                cssVal = m.get(cssAttr) + " " + cssVal;
            }
            // For the other shared properties, such as Family and FontFamily or FontSize and Size,
            // the key enumerated later overwrites the earlier value.
            m.put(cssAttr, cssVal);
        }
    }

    private static void initMapping() {
        mapping = new HashMap<>();
        mapping.put(StyleConstants.Background, "background-color");
        mapping.put(StyleConstants.Bold, "font-weight");
        // Two keys for font-family...
        mapping.put(StyleConstants.Family, "font-family");
        mapping.put(StyleConstants.FontFamily, "font-family");
        // Two keys for font-size as well.
        mapping.put(StyleConstants.FontSize, "font-size");
        // Foreground maps to fill, the property that paints SVG text, so nothing here produces the
        // color property.
        mapping.put(StyleConstants.Foreground, "fill");
        mapping.put(StyleConstants.Italic, "font-style");
        mapping.put(StyleConstants.LineSpacing, "line-height");
        mapping.put(StyleConstants.Size, "font-size");
        mapping.put(StyleConstants.StrikeThrough, "text-decoration");
        mapping.put(StyleConstants.Underline, "text-decoration");
        mapping.put(StyleConstants.Subscript, "baseline-shift");
        mapping.put(StyleConstants.Superscript, "baseline-shift");
    }

    /**
     * An empty set gives an empty map; unmapped attributes are ignored rather than rejected.
     */
    public static HashMap<String, String> attrToMap(AttributeSet attr) {
        HashMap<String, String> ret = new HashMap<>();
        Enumeration keys = attr.getAttributeNames();
        Object key, val;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            val = attr.getAttribute(key);
            convertAndPut(key, val, ret);
        }
        return ret;
    }

    public static boolean canConvert(Object key) {
        if (mapping == null) {
            initMapping();
        }
        return (mapping.containsKey(key));
    }

    /**
     * Order follows HashMap iteration, not insertion; for example font-weight=bold and
     * fill=rgb(0,0,0) give font-weight:bold;fill:rgb(0,0,0); in either order, and an empty map
     * gives an empty string.
     */
    public static String mapToString(HashMap<String, String> m) {
        String ret = "";
        for (String key : m.keySet()) {
            ret += key + ":" + m.get(key) + ";";
        }
        return ret;
    }
}
