/*
 * Controls the host's toolbar: title, up arrow, toolbar and tab visibility, and the user icon;
 * ToolBarControllerFragment casts its activity to this type.
 */
package com.dorrirel.AsthmaMD.ui.interfaces;

public interface INavigationBarController {
    public void setToolbarTitle(String title);

    public void setHomeAsUpEnable(boolean canHomeUp);

    public void showToolbar();

    public void hideToolbar();

    public void showTabs();

    public void hideTabs();

    public void setUserIcon();
}
