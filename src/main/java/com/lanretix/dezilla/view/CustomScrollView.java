package com.lanretix.dezilla.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
        private ScrollToBottomListener scrollToBottomListener;
        private int scrollThreshold = 0; // distance in pixels above the bottom at which the listener fires

        public CustomScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Fires on every scroll step while within the threshold, so the listener may be called
         * many times per reach of the bottom.
         */
        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            View view = getChildAt(0);
            // if we are closer to the bottom listener call onScrollToBottom()
            if (scrollToBottomListener != null && view != null && t + getHeight() >= view.getHeight() - scrollThreshold) {
                scrollToBottomListener.onScrollToBottom(this);
            }

        }

        /**
         * Sets the {@link ScrollToBottomListener} for the scroll view
         * @param listener The {@link ScrollToBottomListener}
         */
        public void setOnScrollToBottomListener(ScrollToBottomListener listener) {
            this.scrollToBottomListener = listener;
        }

        /**
         * Listeners/Callbacks class for informing the parent that the user has scrolled to the bottom
         */
        public interface ScrollToBottomListener {
            void onScrollToBottom(CustomScrollView scrollView);
        }
}
