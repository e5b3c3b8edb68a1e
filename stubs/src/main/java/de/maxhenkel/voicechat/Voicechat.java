// Stand-in for the voice chat mod's main class: only the logger the mod's files use.
package de.maxhenkel.voicechat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Voicechat {

    public static final Logger LOGGER = LoggerFactory.getLogger("voicechat");

    private Voicechat() {
    }
}
