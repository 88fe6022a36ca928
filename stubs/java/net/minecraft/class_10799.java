// Stand-in for Minecraft's class_10799 (RenderPipelines): the GUI textured pipeline, a name only.
package net.minecraft;

public final class class_10799 {
    public static final String field_56883 = "gui_textured";
}
