/*
 * Scrolls a comment list forward once it holds more than ten items, by an amount worked out from
 * the height of its first visible row and the list's bottom coordinate.
 */
package com.ralnodor.hdketang.util;

import com.ralnodor.hdketang.entity.CircleListWapper;
import com.ralnodor.hdketang.entity.MessageTheme;
import com.ralnodor.hdketang.widget.comment.CommentExpandableListView;

public class CommentScrollHelper {
    public void scrollForward(CommentExpandableListView commentExpandableListView, CircleListWapper<MessageTheme> etc) {
        // Ten or fewer items leave the list alone; past that a child at index 0 must exist to be
        // measured.
        if (etc.items.size() > 10) {
            int viewHeight = commentExpandableListView.getRefreshableView().getChildAt(0).getHeight();
            int viewContainer = viewHeight * 10;
            // Example: bottom 1200 and row height 80 give 1200 - 800 = 400 px; a row height of 150
            // gives -300, which the branches below replace with the full bottom 1200.
            int disY = commentExpandableListView.getBottom() - viewContainer;
            if (disY >= commentExpandableListView.getBottom()) {
                disY = commentExpandableListView.getBottom();
            } else if (disY <= 0) {
                disY = commentExpandableListView.getBottom();
            }
            if (disY > 0) {
                commentExpandableListView.getRefreshableView().smoothScrollBy(disY, 0);
            }
        }
    }
}
