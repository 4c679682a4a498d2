// Stand-in for Minecraft, the host: the buffer that play payloads are written with.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    /**
     * This takes only the bytes, while Minecraft's constructor also takes a RegistryAccess.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
