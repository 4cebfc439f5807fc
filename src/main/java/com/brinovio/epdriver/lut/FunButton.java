/*
 * Cycles a checkbox through parallel lists of icons, data values and optional labels, one entry
 * per state. performMyClick advances current_index modulo the icon count, and
 * performMyClickWithIndex shows that entry's icon and label. The checked flag is true for every
 * index except 0. The lists are matched by position, so getIconRes and getData read the entry at
 * current_index.
 */
package com.brinovio.epdriver.lut;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.brinovio.epdriver.basic.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class FunButton extends CheckBox {

    int current_index = 0;
    List<Integer> icon_list = new ArrayList<>();
    List<Object> data_list = new ArrayList<>();
    List<String> text_list = new ArrayList<>();

    public FunButton(Context context) {
        super(context);
    }

    public FunButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FunButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FunButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The lists are kept by reference, so later addData calls also change the caller's lists.
     */
    public void setData(List<Integer> icon_list, List<Object> data_list, List<String> text_list) {
        this.icon_list = icon_list;
        this.data_list = data_list;
        this.text_list = text_list;
    }

    /**
     * Leaves text_list shorter than the other lists; performMyClickWithIndex then keeps the
     * current text for indexes past its end.
     */
    public void addData(int icon, Object data) {
        this.icon_list.add(icon);
        this.data_list.add(data);
    }

    public void addData(int icon, Object data, String text) {
        this.icon_list.add(icon);
        this.data_list.add(data);
        this.text_list.add(text);
    }

    public void performMyClick() {
        // With 3 icons and current_index 2, (2 + 1) % 3 = 0 wraps back to the first state. An
        // empty icon_list makes the modulo throw ArithmeticException.
        int index = (current_index + 1) % icon_list.size();
        performMyClickWithIndex(index);
    }

    public void performMyClickWithIndex(int index) {
        current_index = index;
        int iconRes = icon_list.get(index);
        Drawable dw = getContext().getDrawable(iconRes);
        int width = dw.getMinimumWidth();
        int height = dw.getMinimumHeight();
        // setCompoundDrawables draws only within the bounds already set on the drawable, so they
        // are set from its minimum size first.
        dw.setBounds(0, 0, width, height);
        setCompoundDrawables(dw, null, null, null);
        setCompoundDrawablePadding(MyApplication.dip2px(5));
        if (text_list.size() > index) {
            setText(text_list.get(index));
        }
        // Index 0 counts as the off state; every other index shows as checked.
        setChecked(index != 0);
    }

    public int getIndex() {
        return current_index;
    }

    public int getIconRes() {
        return icon_list.get(current_index);
    }

    public Object getData() {
        return data_list.get(current_index);
    }
}
