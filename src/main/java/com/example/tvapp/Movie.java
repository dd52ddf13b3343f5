/*
 * Immutable value object: the title is fixed at construction and may be null, since nothing checks
 * it.
 */
package com.example.tvapp;

/**
 * CardPresenter 绑定的卡片数据，显示其标题
 */
public class Movie {
    private final String title;

    public Movie(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
