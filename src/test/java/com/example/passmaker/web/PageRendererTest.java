/*
 * Checks PageRenderer.render, which fills {{NAME}} placeholders in a template with texts and style
 * values and returns UTF-8 bytes. The render helper splits the output on "|" with limit -1, so
 * empty values still take a cell, one per placeholder. The tests show texts are HTML-escaped,
 * unsafe style values fall back to defaults and missing ones get defaults. They also check that
 * the shipped page.html holds 30 distinct placeholders, each once, all of which are replaced.
 */
package com.example.passmaker.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PageRendererTest {

    private static String[] render(String template, Map<String, String> texts, Map<String, String> style) {
        return new String(PageRenderer.render(template, texts, style), StandardCharsets.UTF_8).split("\\|", -1);
    }

    /**
     * Cell order: 0 title, 1 background, 2 card, 3 font, 4 image, 5 custom CSS, 6 favicon.
     */
    private static final String TEMPLATE = "{{TITLE}}|{{COLOR_BG}}|{{COLOR_CARD}}|{{FONT}}|{{BG_IMAGE}}|{{CUSTOM_CSS}}|{{FAVICON}}";

    @Test
    void textsAreEscapedAndUnsafeStylesFallBack() {
        String[] out = render(TEMPLATE, Map.of("title", "<b>\"Tom's\" & co</b>"), Map.of(
                "background-color", "red;}body{x:y", "card-color", "rgb(1, 2, 3)", "font-family", "a;b",
                "background-image", "x\".png", "custom-css", "p{}</STYLE><script>", "favicon-emoji", "a'b c<"));
        // "red;}body{x:y" falls back to #12151c, "a;b" to the default font and the quoted image
        // name to none. The custom CSS loses "</STYLE" whatever its case.
        assertArrayEquals(new String[]{"&lt;b&gt;&quot;Tom&#39;s&quot; &amp; co&lt;/b&gt;", "#12151c", "rgb(1, 2, 3)",
            "system-ui, sans-serif", "none", "p{}><script>"}, java.util.Arrays.copyOf(out, 6));
        // The emoji becomes a data URI with no spaces, quotes or angle brackets left in it.
        assertTrue(out[6].startsWith("data:image/svg+xml,") && !out[6].matches(".*[ '\"<>].*"), out[6]);
        // Removal repeats: taking out the inner "</style" turns "</st</styleyle>" into "</style>",
        // which is removed again to leave "p{}>".
        assertEquals("p{}>", render("{{CUSTOM_CSS}}", Map.of(), Map.of("custom-css", "p{}</st</styleyle>"))[0]);
    }

    @Test
    void safeStylesPassAndMissingOnesGetDefaults() {
        String[] out = render(TEMPLATE, Map.of(), Map.of("font-family", "'Fira Sans', serif",
                "background-image", " https://img.test/a.png "));
        assertEquals("", out[0]);
        assertEquals("'Fira Sans', serif", out[3]);
        assertEquals("url(\"https://img.test/a.png\")", out[4]);
        assertEquals("", out[5]);
    }

    @Test
    void theShippedPageHasEveryPlaceholderOnce() throws Exception {
        String page;
        try (InputStream in = PageRendererTest.class.getResourceAsStream("/page.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher tokens = Pattern.compile("\\{\\{[A-Z_]+}}").matcher(page);
        java.util.Set<String> seen = new java.util.HashSet<>();
        while (tokens.find()) {
            assertTrue(seen.add(tokens.group()), "twice: " + tokens.group());
        }
        // Exactly 30 distinct placeholder names appear in the shipped page.
        assertEquals(30, seen.size());
        String rendered = new String(PageRenderer.render(page, Map.of(), Map.of()), StandardCharsets.UTF_8);
        // With empty maps every placeholder is still replaced, by a default or an empty string.
        assertFalse(rendered.contains("{{"));
        // The custom CSS sits just before the closing style tag, which is why any "</style" in it
        // is stripped.
        assertTrue(page.contains("{{CUSTOM_CSS}}\n</style>"));
    }
}
