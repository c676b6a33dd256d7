package com.jalnetro.jalnetro.beans;

import java.util.List;

/**
 * A category of a restaurant's menu with its dishes. The discount is a percentage taken off every
 * dish of the category.
 */
public class MenuCategoryBean {

    private long id;
    private String title;
    private int discount;
    private List<MenuItemBean> menuItems;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getDiscount() {
        return discount;
    }

    public List<MenuItemBean> getMenuItems() {
        return menuItems;
    }

    /** The same category holding only the given dishes (the dish objects themselves are shared). */
    public MenuCategoryBean copyWithItems(List<MenuItemBean> items) {
        // The copy shares its dish objects with the original, so quantities changed through the
        // copy show in the original. A null list gives a category without dishes.
        MenuCategoryBean copy = new MenuCategoryBean();
        copy.id = id;
        copy.title = title;
        copy.discount = discount;
        copy.menuItems = items;
        return copy;
    }
}
