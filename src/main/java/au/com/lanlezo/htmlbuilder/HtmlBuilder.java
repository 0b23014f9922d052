/*
 * Builds an HTML string by appending fragments to one StringBuilder through chained calls that
 * each return the same builder. getInstance gives a bare fragment; getFullyFormedInstance writes
 * the doctype, head and opening body first, and toString then adds the closing body and html tags.
 * The inner ClosureTracker counts opens minus closes for each TagType. Text, line breaks and links
 * are appended only while a paragraph count is above zero; otherwise they are logged as errors and
 * dropped. toString logs a warning when any tag type is still open.
 */
package au.com.lanlezo.htmlbuilder;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class HtmlBuilder {

    /**
     * Indexed by heading level minus one, so index 0 holds the h1 tag; the same index selects the
     * matching close tag in HEADING_CLOSE_TAGS.
     */
    private static String[] HEADING_OPEN_TAGS = new String[] {
            "<h1>", "<h2>", "<h3>", "<h4>", "<h5>", "<h6>"
    };

    private static String[] HEADING_CLOSE_TAGS = new String[] {
            "</h1>", "</h2>", "</h3>", "</h4>", "</h5>", "</h6>"
    };

    private StringBuilder mStringBuilder;
    private ClosureTracker mClosureTracker;
    /**
     * Set only by getFullyFormedInstance, and it makes toString append the closing body and html
     * tags.
     */
    private boolean mFullyFormed;

    private HtmlBuilder() {
        mStringBuilder = new StringBuilder();
        mClosureTracker = new ClosureTracker();
    }

    public static HtmlBuilder getInstance() {
        return new HtmlBuilder();
    }

    /**
     * The title is inserted as given between the title tags, and the body tag is left open until
     * toString closes it.
     */
    public static HtmlBuilder getFullyFormedInstance(String title) {
        HtmlBuilder htmlBuilder = new HtmlBuilder();
        htmlBuilder.mFullyFormed = true;
        htmlBuilder.mStringBuilder.append("<!DOCTYPE html>");
        htmlBuilder.mStringBuilder.append("\n<html lang=\"en\">");
        htmlBuilder.mStringBuilder.append("\n<head>");
        htmlBuilder.mStringBuilder.append("\n<meta charset=\"utf-8\">");
        htmlBuilder.mStringBuilder.append("\n<title>");
        htmlBuilder.mStringBuilder.append(title);
        htmlBuilder.mStringBuilder.append("</title>");
        htmlBuilder.mStringBuilder.append("\n</head>");
        htmlBuilder.mStringBuilder.append("\n<body>\n");
        return htmlBuilder;
    }

    /**
     * Levels outside 1 to 6 are clamped before indexing, so 9 becomes 6 and then index 5, giving
     * h6, and 0 becomes 1 and then index 0, giving h1. Headings are not gated on an open
     * paragraph.
     */
    public HtmlBuilder addHeading(int headingSize, String text) {
        // Limit to valid range
        if (headingSize > 6) {
            headingSize = 6;
        }
        if (headingSize < 1) {
            headingSize = 1;
        }

        // Account for zero based array
        headingSize--;
        mStringBuilder.append(HEADING_OPEN_TAGS[headingSize]);
        mStringBuilder.append(text);
        mStringBuilder.append(HEADING_CLOSE_TAGS[headingSize]);
        return this;
    }

    /**
     * A paragraph counts as open only while its count is above zero, and the text is inserted as
     * given.
     */
    public HtmlBuilder addText(String text) {
        if (mClosureTracker.isClosed(TagType.PARAGRAPH)) {
            Timber.e("No open paragraph! Text has not been added!");
        } else {
            mStringBuilder.append(text);
        }
        return this;
    }

    /**
     * Only the count for this tag type goes up, so nesting order and matching pairs across
     * different types are not tracked.
     */
    public HtmlBuilder openTag(TagType tagType) {
        mStringBuilder.append(tagType.open());
        mClosureTracker.open(tagType);
        return this;
    }

    /**
     * The count is decremented with no floor, so more closes than opens leave it below zero, and
     * isClosed treats that as closed.
     */
    public HtmlBuilder closeTag(TagType tagType) {
        mStringBuilder.append(tagType.close());
        mClosureTracker.close(tagType);
        return this;
    }


    /**
     * Appended whether or not a paragraph is open.
     */
    public HtmlBuilder horizontalLine() {
        mStringBuilder.append("\n<hr>");
        return this;
    }

    public HtmlBuilder lineBreak() {
        if (mClosureTracker.isClosed(TagType.PARAGRAPH)) {
            Timber.e("No open paragraph! Line Break has not been added!");
        } else {
            mStringBuilder.append("\n<br>");
        }
        return this;
    }

    /**
     * Gated on an open paragraph like addText, and both the href value and the link text are
     * inserted as given.
     */
    public HtmlBuilder textHyperlink(String hyperlink, String text) {
        if (mClosureTracker.isClosed(TagType.PARAGRAPH)) {
            Timber.e("No open paragraph! Text has not been added!");
        } else {
            mStringBuilder.append("<a href=\"");
            mStringBuilder.append(hyperlink);
            mStringBuilder.append("\">");
            mStringBuilder.append(text);
            mStringBuilder.append("</a>");
        }
        return this;
    }

    @Override
    public String toString() {
        // Only fully formed instances get the closing body and html tags.
        if (mFullyFormed) {
            mStringBuilder.append("\n</body>");
            mStringBuilder.append("\n</html>");
        }

        // An unbalanced count only logs a warning, and the string is returned anyway.
        if (!mClosureTracker.allClosed()) {
            Timber.w("Malformed HTML! \nOpen and close tag counts don't match!");
        }

        return mStringBuilder.toString();
    }

    /**
     * Holds counts for one builder instance, and a tag type with no entry counts as zero.
     */
    private class ClosureTracker {

        private Map<TagType, Integer> mCountMap;

        public ClosureTracker() {
            mCountMap = new HashMap<>();
        }

        public Integer getCount(TagType tagType) {
            return mCountMap.containsKey(tagType) ? mCountMap.get(tagType) : 0;
        }

        public void open(TagType tagType) {
            Integer count = getCount(tagType) + 1;
            mCountMap.put(tagType, count);
        }

        public void close(TagType tagType) {
            Integer count = getCount(tagType) - 1;
            mCountMap.put(tagType, count);
        }

        public boolean isClosed(TagType tagType) {
            return getCount(tagType) <= 0;
        }

        /**
         * Every TagType must be closed, so a single open BOLD makes the result false.
         */
        public boolean allClosed() {
            boolean closed = true;
            TagType[] tagTypes = TagType.values();
            for (TagType tagType : tagTypes) {
                closed &= isClosed(tagType);
            }

            return closed;
        }
    }

    public enum TagType {
        PARAGRAPH,
        BOLD,
        ITALIC,
        SMALL;

        public String open() {
            switch (this) {
                case PARAGRAPH:
                    return "\n<p>";
                case BOLD:
                    return "<b>";
                case ITALIC:
                    return "<i>";
                case SMALL:
                    return "<small>";
                default:
                    return "";
            }
        }
        public String close() {
            switch (this) {
                case PARAGRAPH:
                    return "</p>";
                case BOLD:
                    return "</b>";
                case ITALIC:
                    return "</i>";
                case SMALL:
                    return "</small>";
                default:
                    return "";
            }
        }
    }

}
