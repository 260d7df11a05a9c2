package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Pair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tools for dealing with html text.
 */
public final class HtmlTools
{

    private static final String HTTP = "((http|https)://)\\w+([\\-\\.]{1}\\w+)*\\.[a-zA-Z]{2,5}(([0-9]{1,5})?\\/\\S*)?";
    private static final String MAYBE_HTTP = "((http|https)://)?\\w+([\\-\\.]{1}\\w+)+\\.[a-zA-Z]{2,5}(([0-9]{1,5})?\\/\\S*)?";
    private static final String FINAL_EXP = "((" + HTTP + ")|(" + MAYBE_HTTP + "))";
    private static final String VALID_URL_CHARS = "[^\\s\"]";
    private static final Pattern LINK_PATTERN = Pattern.compile("(?:<a href=\"|<a href=)(" + VALID_URL_CHARS + "*).*?>(.*?)</a>");
    private static final Pattern URL_PATTERN = Pattern.compile(FINAL_EXP);
    private static final Pattern REMOVE_HTTP = Pattern.compile("(http|https)://");
    private static final Pattern LINE_BREAK_TAG_PATTERN = Pattern.compile("<br>|<br/>|<p>|<p/>");
    private static final Pattern ANY_HTML_TAG_PATTERN = Pattern.compile("<[^>]+>");

    private HtmlTools()
    {
    }

    public static String getUrlRegExp()
    {
        return FINAL_EXP;
    }

    /**
     * returns html text for a hyperlink.
     *
     * @param url  the url
     * @param text the hyperlinks text
     * @return html text for a hyperlink with hypertext
     */
    public static String getHyperlink(String url, String text)
    {
        final String http = url.startsWith("http") ? "" : "http://";
        return "<a href=\"" + http + url + "\">" + text + "</a>";
    }

    public static boolean isHtml(String text)
    {
        return text.startsWith("<html>");
    }

    public static boolean isURL(String text)
    {
        if (!text.contains("http"))
        {
            return false;
        }
        final Matcher m1 = LINK_PATTERN.matcher(text);
        final Matcher m2 = URL_PATTERN.matcher(text);
        if (m1.find())
        {
            if (!m1.find())
            {
                return true;
            }
        }

        if (m2.find())
        {
            if (!m2.find())
            {
                return true;
            }
        }

        return false;
    }

    public static int countURL(String text)
    {
        final Matcher m1 = URL_PATTERN.matcher(text);
        final Matcher m2 = LINK_PATTERN.matcher(text);
        int count = 0;
        while (m1.find())
        {
            count++;
        }
        if (count > 0)
        {
            return count;
        }
        while (m2.find())
        {
            count++;
        }
        return count;
    }

    /**
     * @param text
     * @return null if there are no urls or a pair containing the actual url and the associated text right or left
     */
    public static Pair<URL, String> getUrl(String text)
    {
        final Pair<String, String> url = getUrlString(text);
        if (url == null)
        {
            return null;
        }
        try
        {
            return Pair.of(new URL(url.left()), url.right());
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     * @param text
     * @return null if there are no urls or a pair containing the actual url (left) and the associated text (right)
     */
    public static Pair<String, String> getUrlString(String text)
    {
        final Matcher m1 = LINK_PATTERN.matcher(text);
        if (m1.find())
        {
            final String url = m1.group(1);
            final String urltext = m1.group(2);
            final String leftOver = removeHtml(text.substring(m1.end()));
            return Pair.of(url, urltext + leftOver);
        }
        final Matcher m2 = URL_PATTERN.matcher(text);

        if (m2.find())
        {
            final String url = m2.group(1);
            final String urltext = REMOVE_HTTP.matcher(url).replaceAll("");
            final String leftOver = removeHtml(text.substring(m2.end()));
            return Pair.of(url, urltext + leftOver);
        }
        return null;
    }

    /**
     * returns a String stripped of any html tags. NB: doesn't work with nested html tags
     *
     * @param text
     * @param respectBr if true, then br and p tag are replaced with line separator (otherwise just space)
     * @return plain text without html tags
     */
    public static String removeHtml(String text, boolean respectBr)
    {
        final String brReplacement = respectBr ? System.lineSeparator() : " ";
        String s = LINE_BREAK_TAG_PATTERN.matcher(text).replaceAll(brReplacement);
        s = s.replace("&nbsp;", " ");
        s = ANY_HTML_TAG_PATTERN.matcher(s).replaceAll("");
        s = s.replace("&lt;", "<");
        s = s.replace("&gt;", ">");
        s = s.replace("&amp;", "&");
        s = s.replace("&bull;", "*");
        return s;
    }

    /**
     * returns a String stripped of any html tags. NB: doesn't work with nested html tags
     *
     * @param text
     * @return plain text without html tags
     */
    public static String removeHtml(String text)
    {
        return removeHtml(text, false);
    }

    private static final String INLINE_TAGS = "(HTML|BODY|A|ABBR|ACRONYM|B|BASEFONT|BDO|BIG|CITE|CODE|DFN|EM|I|KBD|S|SPAN|STRIKE|STRONG|SUB|SUP|TT|U|VAR)";
    private static final String NONE_TAG = "([^<]*)";
    private static final Pattern INLINE_HTML = Pattern.compile(//
            "(" + NONE_TAG //
            + "<(/?)\\s*" // Beginning of tag
            + INLINE_TAGS //
            + "(>|(\\s([^<]*)>))" //
            + ")*" //
            + NONE_TAG//
            , Pattern.CASE_INSENSITIVE);

    public static boolean isInlineHtml(String html)
    {
        try
        {
            return isHtml(html) && INLINE_HTML.matcher(html).matches();
        }
        catch (StackOverflowError e) // NOSONAR
        {
            // Long input can overflow the stack of the regex matcher.
            return false;
        }
    }

}
