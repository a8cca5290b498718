/*
 * Groups token views that share one font into a line and computes the line's extents from each
 * token's cached metrics: the largest top and bottom margins, the outer left and right margins,
 * and the overall width. Every lookup goes through TextTokenView.getMetrics with the line's
 * fontId, so every token needs metrics cached for that font beforehand.
 */
package com.norlarix.app.create.text;

import java.util.ArrayList;
import java.util.List;

public class TextLine {
    public int fontId;
    public List<TextTokenView> tokens;

    public TextLine(int fontId) {
        tokens = new ArrayList<TextTokenView>();
        this.fontId = fontId;
    }

    public double getMaxMarginTop() {
        double result = 0.0;

        if (tokens.size() != 0) {
            for (TextTokenView view : tokens) {
                // Starts from 0.0, so negative margins never lower the result. getMetrics returns
                // null for a token that has no cached metrics.
                result = Math.max(result, view.getMetrics(fontId).getMarginTop());
            }
        }

        return result;
    }

    public double getMaxMarginBottom() {
        double result = 0.0;

        if (tokens.size() != 0) {
            for (TextTokenView view : tokens) {
                result = Math.max(result, view.getMetrics(fontId).getMarginBottom());
            }
        }

        return result;
    }

    public double getFirstMarginLeft() {
        // An empty line gives 0.0 here and in getLastMarginRight, and neither method reads token
        // positions.
        return tokens.size() == 0 ? 0.0 : tokens.get(0).getMetrics(fontId).getMarginLeft();
    }

    public double getLastMarginRight() {
        return tokens.size() == 0 ? 0.0 : tokens.get(tokens.size() - 1).getMetrics(fontId).getMarginRight();
    }

    // Span from the first token's left margin to the last token's right margin
    public double getTotalWidth() {
        double result;

        if (tokens.size() == 0) {
            result = 0.0;
        } else {
            TextTokenView left = tokens.get(0);
            TextTokenView right = tokens.get(tokens.size() - 1);
            // The right edge is right.x plus width plus right margin, and the left edge is left.x
            // minus left margin. Example: left.x 10, left margin 2, right.x 50, width 20 and right
            // margin 3 give |73 − 8| = 65.
            result = Math.abs(right.x + right.getMetrics(fontId).getWidth() + right.getMetrics(fontId).getMarginRight() - (left.x - left.getMetrics(fontId).getMarginLeft()));
        }

        return result;
    }
}
