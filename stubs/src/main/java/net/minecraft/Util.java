// Stand-in for Minecraft's Util: opening a URI prints it (the browser is a host).
package net.minecraft;

public class Util {
    public static OS m_137581_() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void m_137646_(String uri) {
            System.out.println("[browser] open " + uri);
        }
    }
}
