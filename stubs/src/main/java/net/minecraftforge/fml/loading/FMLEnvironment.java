// Stand-in for Forge's FMLEnvironment: the dist this JVM runs as, set by the example host.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
