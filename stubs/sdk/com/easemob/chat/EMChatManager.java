// Stand-in for the Easemob chat SDK's EMChatManager: only its options, at the defaults (no login).
package com.easemob.chat;

public class EMChatManager {

    private static final EMChatManager INSTANCE = new EMChatManager();
    private final EMChatOptions mOptions = new EMChatOptions();

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public EMChatOptions getChatOptions() {
        return mOptions;
    }

    public static class EMChatOptions {

        /**
         * Always true here; Easemob's returns the value that setUseSpeaker stored.
         */
        public boolean getUseSpeaker() {
            return true;
        }
    }
}
