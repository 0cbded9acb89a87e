/*
 * Node of a navigation tree: a display name and the jsoup Element it was built from, plus an
 * optional Intent to launch and a list of child items. The child list starts empty, and the setter
 * replaces it by reference. getNavigationItems returns that same list, so callers can add children
 * in place.
 */
package com.privirex.bizcloud.helper;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

class NavigationItem {
    private Intent mIntent;
    private final String mName;
    private final Element mElement;
    private List<NavigationItem> mNavigationItems;

    public NavigationItem(@NonNull String name, @NonNull Element element) {
        mName = name;
        mElement = element;
        mNavigationItems = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public Element getElement() {
        return mElement;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setIntent(Intent intent) {
        this.mIntent = intent;
    }

    public List<NavigationItem> getNavigationItems() {
        return mNavigationItems;
    }

    public void setNavigationItems(List<NavigationItem> navigationItems) {
        this.mNavigationItems = navigationItems;
    }
}
