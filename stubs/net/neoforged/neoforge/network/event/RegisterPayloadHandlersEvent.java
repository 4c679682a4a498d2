// Stand-in for NeoForge, the host: posted on the mod bus once, for mods to register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {

    /** A registrar for payloads of the given network version. */
    public PayloadRegistrar registrar(String version) {
        // The version is ignored here, while NeoForge's registrar keeps it to match against the
        // other side.
        return new PayloadRegistrar();
    }
}
