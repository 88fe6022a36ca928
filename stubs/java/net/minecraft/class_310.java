// Stand-in for Minecraft's class_310 (MinecraftClient): one instance holding the player, world,
// screen, HUD, keyboard, texture manager and network handler. execute() queues work that the host
// runs on the client thread each tick; setting a screen removes the old one and initialises the
// new one with the window size.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_329 field_1705 = new class_329();
    public final class_309 field_1774 = new class_309();
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;
    private int width = 1280;
    private int height = 720;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.init(width, height);
        }
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the queued tasks on the calling (client) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Host side: joins or leaves a world. */
    public void setNetworkHandler(class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    /** Host side: a window resize. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (field_1755 != null) {
            field_1755.method_25410(width, height);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
