package com.example.passmaker.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Renders the HTML page ({@code {{PLACEHOLDER}}} tokens).
 *
 * <p>Placeholders are substituted with plain string replacement - NOT regex - and every
 * text value is HTML-escaped. CSS values are reduced to a strict character whitelist so
 * nothing can break out of its {@code <style>} declaration; {@code custom-css} is the
 * deliberate exception, but a crafted {@code </style>} inside it would still end the
 * style block early, so that one token is stripped.
 */
public final class PageRenderer {

    /**
     * Each color must match in full: 1 to 60 characters of letters, digits, '#', parentheses,
     * commas, dots, '%', whitespace or '-'. That admits names, hex and rgb()/hsl() forms, but no
     * ';', braces, quotes or '/' that could end the declaration.
     */
    private static final Pattern SAFE_COLOR = Pattern.compile("[#a-zA-Z0-9(),.%\\s-]{1,60}");
    /**
     * Quotes are allowed so multi-word family names can be quoted. The empty string fails the
     * {1,200} length, so a missing font falls back to the default stack.
     */
    private static final Pattern SAFE_FONT = Pattern.compile("[A-Za-z0-9 ,'\"_-]{1,200}");
    /** A closing style tag's start, which would end the style block that custom-css sits in. */
    private static final Pattern STYLE_END = Pattern.compile("(?i)</style");

    private PageRenderer() {
    }

    /** Escapes a value for safe interpolation into HTML text or attributes. */
    public static String escapeHtml(String s) {
        // The extra 8 chars is only initial headroom for a few entities; the builder grows as
        // needed.
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                // Both quote kinds are escaped, so the result fits single- or double-quoted
                // attributes alike.
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Renders the template into its UTF-8 bytes.
     *
     * @param texts user-provided UI texts (escaped here)
     * @param style user-provided style values (colors/fonts whitelisted, CSS trusted)
     */
    public static byte[] render(String template, Map<String, String> texts, Map<String, String> style) {
        // Each replace runs on the output of the one before. Text keys that are absent render as
        // empty, and absent or non-matching colors get the hard-coded fallback.
        String html = template
                // text placeholders: HTML-escaped values
                .replace("{{TITLE}}", escapeHtml(texts.getOrDefault("title", "")))
                .replace("{{HEADING}}", escapeHtml(texts.getOrDefault("heading", "")))
                .replace("{{SUBHEADING}}", escapeHtml(texts.getOrDefault("subheading", "")))
                .replace("{{CODE_PLACEHOLDER}}", escapeHtml(texts.getOrDefault("code-placeholder", "")))
                .replace("{{CODE_BUTTON}}", escapeHtml(texts.getOrDefault("code-button", "")))
                .replace("{{POPUP_TITLE}}", escapeHtml(texts.getOrDefault("popup-title", "")))
                .replace("{{POPUP_SUBTITLE}}", escapeHtml(texts.getOrDefault("popup-subtitle", "")))
                .replace("{{USERNAME_LABEL}}", escapeHtml(texts.getOrDefault("username-label", "")))
                .replace("{{USERNAME_PLACEHOLDER}}", escapeHtml(texts.getOrDefault("username-placeholder", "")))
                .replace("{{PASSWORD_LABEL}}", escapeHtml(texts.getOrDefault("password-label", "")))
                .replace("{{CONFIRM_LABEL}}", escapeHtml(texts.getOrDefault("confirm-label", "")))
                .replace("{{CREATE_BUTTON}}", escapeHtml(texts.getOrDefault("create-button", "")))
                .replace("{{CANCEL_BUTTON}}", escapeHtml(texts.getOrDefault("cancel-button", "")))
                .replace("{{SUCCESS_TITLE}}", escapeHtml(texts.getOrDefault("success-title", "")))
                .replace("{{SUCCESS_TEXT}}", escapeHtml(texts.getOrDefault("success-text", "")))
                .replace("{{MISMATCH_TEXT}}", escapeHtml(texts.getOrDefault("mismatch-text", "")))
                .replace("{{WORKING_TEXT}}", escapeHtml(texts.getOrDefault("working-text", "")))
                .replace("{{NETWORK_ERROR_TEXT}}", escapeHtml(texts.getOrDefault("network-error-text", "")))
                .replace("{{SHOW_TEXT}}", escapeHtml(texts.getOrDefault("show-password", "")))
                .replace("{{HIDE_TEXT}}", escapeHtml(texts.getOrDefault("hide-password", "")))
                .replace("{{FOOTER}}", escapeHtml(texts.getOrDefault("footer", "")))
                // style placeholders: strict color whitelist
                .replace("{{COLOR_BG}}", color(style.get("background-color"), "#12151c"))
                .replace("{{COLOR_CARD}}", color(style.get("card-color"), "#1c212b"))
                .replace("{{COLOR_ACCENT}}", color(style.get("accent-color"), "#4f9cf9"))
                .replace("{{COLOR_TEXT}}", color(style.get("text-color"), "#e8ecf3"))
                .replace("{{COLOR_MUTED}}", color(style.get("muted-color"), "#8b95a7"));

        // font-family: safe subset; CSS tokens: trusted
        String font = style.getOrDefault("font-family", "");
        // Anything failing the whitelist, including an empty value, is replaced wholesale by the
        // default stack; it is never partially cleaned.
        html = html.replace("{{FONT}}", SAFE_FONT.matcher(font).matches()
                ? font : "system-ui, sans-serif");
        // The "</style" removal is case-insensitive, so "</STYLE" and "</Style" are removed as
        // well. It repeats until none is left, as removing one can join the text around it into
        // another.
        String css = style.getOrDefault("custom-css", "");
        while (STYLE_END.matcher(css).find()) css = STYLE_END.matcher(css).replaceAll("");
        html = html
                .replace("{{BG_IMAGE}}", backgroundImage(style.getOrDefault("background-image", "")))
                .replace("{{FAVICON}}", favicon(style.getOrDefault("favicon-emoji", "")))
                .replace("{{CUSTOM_CSS}}", css);

        // The output is encoded as UTF-8, so the array length is a byte count, not a character
        // count.
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The optional background photo as a CSS {@code background-image} value. Only a
     * direct URL reference is allowed - quotes, backslashes and angle brackets can't
     * break out of the {@code <style>} block - anything else renders as {@code none}.
     */
    private static String backgroundImage(String url) {
        String u = url == null ? "" : url.trim();
        if (u.isEmpty() || u.matches(".*[\"\\\\<>\\r\\n].*")) {
            return "none";
        }
        // The URL sits inside a double-quoted CSS string, which is why a double quote in the input
        // is refused above.
        return "url(\"" + u + "\")";
    }

    /**
     * An emoji-as-favicon data URI. Always percent-encoded, so the URI can never carry
     * quote/bracket/whitespace bytes that would break out of the tag or attribute it is
     * substituted into - and an empty or overlong value falls back to the key emoji.
     */
    private static String favicon(String emoji) {
        String e = (emoji == null) ? "" : emoji.trim();
        // The length is counted in UTF-16 units, so one emoji outside the BMP already counts 2 and
        // a joined emoji sequence can exceed 8 and fall back.
        if (e.isEmpty() || e.length() > 8) {
            e = "\uD83D\uDD11";
        }
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>"
                + "<text y='.9em' font-size='90'>" + escapeHtml(e) + "</text></svg>";
        // URLEncoder does form encoding and turns spaces into '+', which a data URI would keep as
        // a literal plus. For example "font-size='90'"'s preceding space becomes "%20".
        return "data:image/svg+xml," + URLEncoder.encode(svg, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String color(String value, String fallback) {
        // A null value or one that does not match gets the fallback as-is, with no partial
        // trimming.
        return (value != null && SAFE_COLOR.matcher(value).matches()) ? value : fallback;
    }
}
