// Stand-in for Minecraft's class_1060 (TextureManager): registered textures by id; each
// registration prints one line with the id and size.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
        class_1011 image = texture.method_4525();
        if (!id.path().startsWith("gui/")) {
            System.out.println("[texture] " + id + " " + image.getWidth() + "x" + image.getHeight());
        }
    }

    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** Host side: the texture registered under an id, or null. */
    public class_1043 texture(class_2960 id) {
        return id == null ? null : textures.get(id);
    }
}
