package space.lorrano.urltv.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public interface EntityRenderDispatcherAccessor {
    /**
     * class_898 has a setter for its shadow flag (method_3948) but no getter. TvRenderer reads the
     * flag here before its player redraw turns shadows off, and sets it back afterwards.
     */
    @Accessor("field_4681")
    boolean urltv$getRenderShadows();
}
