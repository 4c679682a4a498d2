/*
 * Hooks channel flushing onto the mod event bus, so every channel created through EsnChannels gets
 * the payload registration event and registers its queued packet types.
 */
package uk.co.pririlix.esn;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(EsnMod.MOD_ID)
public final class EsnMod {

    public static final String MOD_ID = "esn";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EsnMod(IEventBus modEventBus) {
        modEventBus.addListener(EsnChannels::onRegisterPayloadHandlers);
        LOGGER.info("Extra Special Network (ESN) loaded");
    }
}
