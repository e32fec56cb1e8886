/*
 * Makes the popup menu show item icons by using reflection to reach the helper object stored in
 * the superclass field named mPopup and calling its public setForceShowIcon(true) method.
 */
package com.quatetix.bookscanner.view;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Popup menu that forces icons of the menu items to be shown
 */
public class DocumentPopupMenu extends PopupMenu {
    public DocumentPopupMenu(Context context, View anchor) {
        super(context, anchor);
        try {
            for (Field field : getClass().getSuperclass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menu = field.get(this);
                    Method m = Class.forName(menu.getClass().getName()).getMethod("setForceShowIcon", boolean.class);
                    m.invoke(menu, true);
                    break;
                }
            }
        } catch (Exception e) {
            // Any reflection failure, such as a missing field or method or denied access, is only
            // logged, and the menu then works without forced icons.
            e.printStackTrace();
        }
    }
}
