/*
 * Drives CardPresenter directly, with no row or adapter. It creates one holder inside a throwaway
 * FrameLayout parent and binds two different items into that same holder.
 */
package com.example.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardPresenterTest {
    // 卡片可获得焦点，Movie 显示标题，其他对象显示 toString()
    @Test
    public void bindsMovieTitleAndOtherItemsText() {
        CardPresenter presenter = new CardPresenter();
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView card = (TextView) holder.view;
        assertTrue(card.isFocusable());

        presenter.onBindViewHolder(holder, new Movie("今日特价"));
        assertEquals("今日特价", card.getText().toString());
        // Rebinding the same holder with an Integer proves the card view is reused and its text
        // replaced, giving "42" from the number's string form.
        presenter.onBindViewHolder(holder, 42);
        assertEquals("42", card.getText().toString());
    }
}
