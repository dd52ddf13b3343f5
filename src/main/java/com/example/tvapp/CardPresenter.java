/*
 * Builds the cards for a Leanback row as plain focusable text views and fills each one with a
 * label. onCreateViewHolder makes a padded TextView showing a placeholder until onBindViewHolder
 * replaces the text with a Movie's title, or with any other item's toString. Each call to
 * onCreateViewHolder re-resolves the shared static colours from the parent's context.
 */
package com.example.tvapp;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 */
public class CardPresenter extends Presenter {
    private static final String TAG = "CardPresenter";

    private static final int CARD_WIDTH = 350;
    private static final int CARD_HEIGHT = 200;
    private static int sSelectedBackgroundColor;
    private static int sDefaultBackgroundColor;
    private Drawable mDefaultCardImage;

    private static void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? sSelectedBackgroundColor : sDefaultBackgroundColor;

        int contentViewColor = selected ? R.color.card_selected : R.color.card_background;
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), contentViewColor));
        view.setInfoAreaBackgroundColor(color);
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        Log.d(TAG, "onCreateViewHolder");

        // These fields are static, so every presenter instance shares whichever values were
        // resolved from the parent most recently given a view to create.
        sDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        sSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.selected_background);
        mDefaultCardImage = ContextCompat.getDrawable(parent.getContext(), R.drawable.image_123);

        // Create a simple TextView for now
        TextView cardView = new TextView(parent.getContext());
        cardView.setText("Card");
        cardView.setTextSize(16);
        cardView.setPadding(20, 20, 20, 20);
        cardView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.card_background));
        // Both flags are set so that D-pad navigation can move focus onto the card on a TV.
        // Without them a row of cards could not be selected.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);

        return new Presenter.ViewHolder(cardView);
    }

    /**
     * The cast holds because every view comes from onCreateViewHolder, which only builds
     * TextViews. A null item leaves the view's current text as it is, so a recycled card keeps its
     * old label.
     */
    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Simple implementation for now
        TextView cardView = (TextView) viewHolder.view;
        Log.d(TAG, "onBindViewHolder");

        if (item != null) {
            if (item instanceof Movie) {
                Movie movie = (Movie) item;
                cardView.setText(movie.getTitle());
            } else {
                cardView.setText(item.toString());
            }
        }
    }

    /**
     * Binding sets only text, so there are no images or listeners to release here. The method only
     * logs.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
    }
}
