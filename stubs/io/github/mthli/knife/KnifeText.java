// Working replacement for the Knife rich-text editor (not served by any registry here): an EditText whose
// selection takes bold, italic, underline, strikethrough, bullet and quote spans, with its own edit history
// for undo and redo, and HTML in and out through android.text.Html.
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class KnifeText extends EditText {
    public static final int FORMAT_BOLD = 1;
    public static final int FORMAT_ITALIC = 2;
    public static final int FORMAT_UNDERLINED = 3;
    public static final int FORMAT_STRIKETHROUGH = 4;
    public static final int FORMAT_BULLET = 5;
    public static final int FORMAT_QUOTE = 6;

    private final List<SpannableStringBuilder> history = new ArrayList<>();
    private int historyIndex = -1;
    private boolean restoring;

    public KnifeText(Context context, AttributeSet attrs) {
        // Attributes go only to EditText, while Knife's editor also reads its bullet, quote, link
        // and history settings from them.
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!restoring) remember();
            }
        });
        remember();
    }

    public void bold(boolean valid) {
        format(FORMAT_BOLD, valid);
    }

    public void italic(boolean valid) {
        format(FORMAT_ITALIC, valid);
    }

    public void underline(boolean valid) {
        format(FORMAT_UNDERLINED, valid);
    }

    public void strikethrough(boolean valid) {
        format(FORMAT_STRIKETHROUGH, valid);
    }

    public void bullet(boolean valid) {
        format(FORMAT_BULLET, valid);
    }

    public void quote(boolean valid) {
        format(FORMAT_QUOTE, valid);
    }

    // True when every character of the selection (of its paragraphs, for bullet and quote) carries the format.
    public boolean contains(int format) {
        int[] range = range(format);
        // An empty selection always gives false here, while Knife checks the characters on both
        // sides of the cursor for the inline styles.
        if (range[0] >= range[1]) return false;
        Editable text = getEditableText();
        for (int i = range[0]; i < range[1]; i++) {
            boolean covered = false;
            for (Object span : text.getSpans(i, i + 1, Object.class)) {
                if (formatOf(span) == format) {
                    covered = true;
                    break;
                }
            }
            if (!covered) return false;
        }
        return true;
    }

    public void undo() {
        if (historyIndex > 0) restore(history.get(--historyIndex));
    }

    public void redo() {
        if (historyIndex < history.size() - 1) restore(history.get(++historyIndex));
    }

    public String toHtml() {
        if (Build.VERSION.SDK_INT >= 24)
            return Html.toHtml(getEditableText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
        return Html.toHtml(getEditableText());
    }

    public void fromHtml(String source) {
        SpannableStringBuilder html = new SpannableStringBuilder(Html.fromHtml(source));
        // Html closes each paragraph with line breaks that the editor's text did not have
        while (html.length() > 0 && html.charAt(html.length() - 1) == '\n') html.delete(html.length() - 1, html.length());
        history.clear();
        historyIndex = -1;
        restore(html);
        remember();
    }

    private void format(int format, boolean valid) {
        int[] range = range(format);
        int start = range[0], end = range[1];
        if (start >= end) return;
        Editable text = getEditableText();
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (formatOf(span) != format) continue;
            int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < start) text.setSpan(newSpan(format), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (spanEnd > end) text.setSpan(newSpan(format), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (valid) text.setSpan(newSpan(format), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        remember();
    }

    // The selection, widened to whole paragraphs for bullet and quote
    private int[] range(int format) {
        int start = Math.max(0, getSelectionStart()), end = Math.max(0, getSelectionEnd());
        if (format == FORMAT_BULLET || format == FORMAT_QUOTE) {
            String text = getEditableText().toString();
            start = text.lastIndexOf('\n', start - 1) + 1;
            int lineEnd = text.indexOf('\n', end);
            end = lineEnd == -1 ? text.length() : lineEnd;
        }
        return new int[]{start, end};
    }

    private static Object newSpan(int format) {
        switch (format) {
            case FORMAT_BOLD:
                return new StyleSpan(Typeface.BOLD);
            case FORMAT_ITALIC:
                return new StyleSpan(Typeface.ITALIC);
            case FORMAT_UNDERLINED:
                return new UnderlineSpan();
            case FORMAT_STRIKETHROUGH:
                return new StrikethroughSpan();
            case FORMAT_BULLET:
                // Plain platform spans with default looks, while Knife draws its own bullet and
                // quote spans, styled from the view's attributes.
                return new BulletSpan();
            default:
                return new QuoteSpan();
        }
    }

    private static int formatOf(Object span) {
        if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            return style == Typeface.BOLD ? FORMAT_BOLD : style == Typeface.ITALIC ? FORMAT_ITALIC : 0;
        }
        if (span instanceof UnderlineSpan) return FORMAT_UNDERLINED;
        if (span instanceof StrikethroughSpan) return FORMAT_STRIKETHROUGH;
        if (span instanceof BulletSpan) return FORMAT_BULLET;
        if (span instanceof QuoteSpan) return FORMAT_QUOTE;
        return 0;
    }

    // Keeps the text and its format spans as the newest step of the history
    private void remember() {
        Editable text = getEditableText();
        SpannableStringBuilder copy = new SpannableStringBuilder(text.toString());
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (formatOf(span) != 0)
                copy.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        while (history.size() > historyIndex + 1) history.remove(history.size() - 1);
        // History grows without limit here, while Knife's editor drops its oldest step once it
        // holds more than its history size.
        history.add(copy);
        historyIndex++;
    }

    private void restore(SpannableStringBuilder state) {
        restoring = true;
        setText(state);
        setSelection(length());
        restoring = false;
    }
}
