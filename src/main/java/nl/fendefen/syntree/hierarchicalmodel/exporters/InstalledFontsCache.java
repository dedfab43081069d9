package nl.fendefen.syntree.hierarchicalmodel.exporters;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.batik.anim.dom.SVGStylableElement;
import org.apache.batik.bridge.DefaultFontFamilyResolver;
import org.apache.batik.gvt.font.GVTFontFace;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.fop.fonts.CustomFontCollection;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontAdder;
import org.apache.fop.fonts.FontCache;
import org.apache.fop.fonts.FontCacheManager;
import org.apache.fop.fonts.FontCacheManagerFactory;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.fonts.FontDetectorFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.render.java2d.Base14FontCollection;
import org.apache.fop.render.java2d.Java2DFontMetrics;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * Provides access to a system font finder and a font family resolver.
 */
public class InstalledFontsCache {

    /**
     * Null until init runs. getUsedAndAvailableFonts calls init on first use.
     */
    protected static FontInfo installedFontsCache = null;

    /**
     *
     * @return True if the default font cache file exists and is not empty.
     */
    public static boolean isInitialised() {
        // Checks only the cache file on disk, not whether installedFontsCache has been filled in
        // this run.
        File cache = FontCache.getDefaultCacheFile(true);
        return cache.exists() && cache.length() > 0;
    }

    /**
     * Detects fonts installed on the system and fills this class' structure
     * fontcache with information found.
     */
    public static void init() throws FOPException, URISyntaxException {
        // Relative resources resolve against the current working directory.
        InternalResourceResolver resolver = ResourceResolverFactory.createDefaultInternalResourceResolver((new File(".")).toURI());

        FontCacheManager fontCacheManager = FontCacheManagerFactory.createDefault();
        FontManager fontManager = new FontManager(resolver, FontDetectorFactory.createDefault(), fontCacheManager);

        List<EmbedFontInfo> fontEmbedInfo = new ArrayList<EmbedFontInfo>();
        @SuppressWarnings("deprecation")
        FontAdder fontAdder = new FontAdder(fontManager, resolver, null);
        // The detected fonts are collected in fontEmbedInfo, which feeds the CustomFontCollection
        // below.
        fontManager.autoDetectFonts(true, fontAdder, false, null, fontEmbedInfo);

        installedFontsCache = new FontInfo();

        FontCollection[] fontCollections
                = new FontCollection[]{
            new Base14FontCollection(new Java2DFontMetrics()),
            new CustomFontCollection(resolver, fontEmbedInfo, true)
        };
        fontManager.setup(installedFontsCache, fontCollections);

        // Italic and oblique are registered under the same key for each weight, so both styles
        // resolve to the same font.
        installedFontsCache.addFontProperties("F1", "SansSerif", "normal", 400);
        installedFontsCache.addFontProperties("F2", "SansSerif", "oblique", 400);
        installedFontsCache.addFontProperties("F2", "SansSerif", "italic", 400);
        installedFontsCache.addFontProperties("F3", "SansSerif", "normal", 700);
        installedFontsCache.addFontProperties("F4", "SansSerif", "oblique", 700);
        installedFontsCache.addFontProperties("F4", "SansSerif", "italic", 700);

        fontCacheManager.save();
    }

    /**
     * Creates a map of all fonts used by the current export, containing any
     * fonts that will replace non-installed fonts.
     *
     * @param stylableSVGElements the full list of available SVG elements in
     * the DOM tree.
     * @param replacements Receives the replacement fonts, keyed by the
     * requested font name.
     * @return A map of fonts that are used in the elements.
     */
    public static Map<String, Font> getUsedAndAvailableFonts(List<Node> stylableSVGElements, Map<String, Font> replacements) throws Exception {
        if (installedFontsCache == null) {
            init();
        }

        Font defaultFont = null;
        Map<String, Font> usedAndAvailableFonts = new HashMap<String, Font>();

        // Get all font family attributes used in the given elements.
        for (int i = 0; i < stylableSVGElements.size(); i++) {
            // Every node in the list must be an SVGStylableElement. Any other node type throws
            // ClassCastException here.
            SVGStylableElement currentElmnt = (SVGStylableElement) stylableSVGElements.get(i);

            CSSStyleDeclaration elmntStyle = currentElmnt.getStyle();
            if (elmntStyle != null) {
                CSSValue fontPropValue = elmntStyle.getPropertyCSSValue("font-family");
                if (fontPropValue != null) {
                    // Quotes are stripped, and the whole font-family text is kept as one name. For
                    // example, "Times New Roman" (with quotes) becomes Times New Roman, and a list
                    // such as Arial, serif stays a single string.
                    String normalizedFontName = fontPropValue.getCssText().replaceAll("\"", "");

                    // Get the other font attributes.
                    fontPropValue = elmntStyle.getPropertyCSSValue("font-style");
                    String fontStyle = null;
                    if (fontPropValue != null) {
                        // Any style other than italic or oblique, including unknown keywords,
                        // counts as normal.
                        if (fontPropValue.getCssText().equals("italic")) {
                            fontStyle = "italic";
                        } else if (fontPropValue.getCssText().equals("oblique")) {
                            fontStyle = "oblique";
                        } else {
                            fontStyle = "normal";
                        }
                    } else {
                        fontStyle = "normal";
                    }

                    fontPropValue = elmntStyle.getPropertyCSSValue("font-weight");
                    int fontWeight = -1;
                    if (fontPropValue != null) {
                        // Only the keywords bold and bolder are recognised. Numeric weights and
                        // lighter map to 400; for example, font-weight 700 becomes 400.
                        if (fontPropValue.getCssText().equals("bold")) {
                            fontWeight = 700;
                        } else if (fontPropValue.getCssText().equals("bolder")) {
                            fontWeight = 800;
                        } else {
                            fontWeight = 400;
                        }
                    } else {
                        fontWeight = 400;
                    }

                    FontTriplet triplet = new FontTriplet(normalizedFontName, fontStyle, fontWeight);
                    // The lookup string uses AWT's decode form with hyphens, for example
                    // "Arial-Bold-Italic" for Arial, italic, 700.
                    Font foundFont = installedFontsCache.getFontInstanceForAWTFont(java.awt.Font.decode(getFontNameIncludingStyle(triplet, "-")));
                    FontTriplet foundTriplet = foundFont.getFontTriplet();

                    // A result carrying the default font's name means no installed match was
                    // found. Such elements get the default font instead.
                    if (!foundTriplet.getName().equals(Font.DEFAULT_FONT.getName())) {
                        // A font is installed that can replace the used font.
                        // Add the font only once to the map.
                        if (!usedAndAvailableFonts.containsKey(foundFont.getFontName())) {
                            usedAndAvailableFonts.put(foundFont.getFontName(), foundFont);
                        }

                        // Only a differing style or weight adds a replacement entry and rewrites
                        // the element. A differing family name alone does not.
                        if (!foundTriplet.getStyle().equals(triplet.getStyle()) || foundTriplet.getWeight() != triplet.getWeight()) {
                            // Add it to the replacement map only if the found
                            // font requires it. The installed cache might have
                            // only a few font families, but all installed
                            // styles and weights, so we need only attributes
                            // not installed otherwise.
                            if (replacements != null) {
                                // This key uses spaces, for example "Arial Bold Italic", unlike
                                // the hyphenated lookup string.
                                replacements.put(getFontNameIncludingStyle(triplet, " "), foundFont);
                            }
                            replaceFontAttributeValues(elmntStyle, foundTriplet);
                        }
                    } else {
                        // The default font is created once per call and shared by all elements
                        // without an installed match.
                        if (defaultFont == null) {
                            GVTFontFace defaultFontFace = DefaultFontFamilyResolver.SINGLETON.getDefault().getFontFace();
                            // Create a font cache entity for the default font.

                            FontTriplet searchedFontTriplet = new FontTriplet(defaultFontFace.getFamilyName(), defaultFontFace.getFontStyle().equals("all") ? "normal" : defaultFontFace.getFontStyle(), FontUtil.parseCSS2FontWeight(defaultFontFace.getFontWeight().equals("all") ? "normal" : defaultFontFace.getFontWeight()));
                            // The size is the default size of a decoded Serif font times 1000; for
                            // example, 12 gives 12000.
                            defaultFont = installedFontsCache.getFontInstanceForAWTFont(new java.awt.Font(defaultFontFace.getFamilyName(), getAWTFontStyle(searchedFontTriplet), java.awt.Font.decode("Serif").getSize() * 1000));
                            usedAndAvailableFonts.put(defaultFont.getFontName(), defaultFont);
                        }
                        if (replacements != null) {
                            replacements.put(normalizedFontName, defaultFont);
                        }

                        // Declare the default font for the current element.
                        replaceFontAttributeValues(elmntStyle, defaultFont.getFontTriplet());
                    }
                }
            }
        }
        return usedAndAvailableFonts;
    }

    /**
     * Weights other than 700 and 800 are written back as normal.
     */
    public static void replaceFontAttributeValues(CSSStyleDeclaration declaration, FontTriplet replacement) {
        declaration.setProperty("font-style", replacement.getStyle(), "");
        String weight = "normal";
        if (replacement.getWeight() == 700) {
            weight = "bold";
        } else if (replacement.getWeight() == 800) {
            weight = "bolder";
        }
        declaration.setProperty("font-weight", weight, "");

        String cssText = declaration.getCssText();
        int fontFamilyIndex = cssText.indexOf("font-family:");
        if (fontFamilyIndex > -1) {
            // ffStart points just past the colon. For example, "font-family:Arial;fill:red" gives
            // ffStart 12 and becomes "font-family:'Times';fill:red". A ';' must follow the family
            // value; otherwise ffEnd is -1 and substring throws.
            int ffStart = fontFamilyIndex + "font-family".length() + 1;
            int ffEnd = cssText.indexOf(";", ffStart);
            cssText = cssText.substring(0, ffStart) + "'" + replacement.getName() + "'" + cssText.substring(ffEnd, cssText.length());
            // Strip line feeds and spaces from the css text.
            cssText = cssText.replaceAll("[\\n]", "").replaceAll(" ", "");
            declaration.setCssText(cssText);
        }
    }

    /**
     * A helper method that appends weight and style to the font name.
     *
     * @param triplet The font to get the name from.
     * @param delimiter The delimiter string to use between words.
     * @return A concatenated string of font family and weight and style.
     */
    public static String getFontNameIncludingStyle(FontTriplet triplet, String delimiter) {
        String name = triplet.getName();
        // Only weight 700 adds Bold; 800 adds nothing. For example, Arial, italic, 700 with "-"
        // gives "Arial-Bold-Italic".
        if (triplet.getWeight() == 700) {
            name = name + delimiter + "Bold";
        }
        if (triplet.getStyle().equals("italic")) {
            name = name + delimiter + "Italic";
        }
        if (triplet.getStyle().equals("oblique")) {
            name = name + delimiter + "Oblique";
        }
        return name;
    }

    /**
     * Transforms SVG-style style and weight font data to AWT equivalents.
     */
    public static int getAWTFontStyle(FontTriplet triplet) {
        int style = java.awt.Font.PLAIN;
        // Only weight 700 counts as bold. Oblique maps to ITALIC because AWT has no separate
        // oblique style.
        if (triplet.getWeight() == 700) {
            style = style | java.awt.Font.BOLD;
        }
        if (triplet.getStyle().equals("italic") || triplet.getStyle().equals("oblique")) {
            style = style | java.awt.Font.ITALIC;
        }
        return style;

    }
}
