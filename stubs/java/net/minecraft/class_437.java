// Stand-in for Minecraft's class_437 (Screen): size, text renderer, widgets, and the default
// click (presses the visible widget under the pointer), resize (re-initialises) and close.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793 = new class_327();
    private final List<class_339> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Host side: sets the size and initialises the screen, as setting it on the client does. */
    public final void init(int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.field_22764) {
                widget.render(context, mouseX, mouseY);
            }
        }
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_25410(int width, int height) {
        init(width, height);
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.field_22764 && widget.contains(click.comp_4798(), click.comp_4799())) {
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        return false;
    }

    public void method_25432() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_37067() {
        widgets.clear();
    }

    /** Host side: the widgets in the order they were added. */
    public List<class_339> widgets() {
        return List.copyOf(widgets);
    }

    public class_2561 title() {
        return field_22785;
    }
}
