// Stand-in for the live-class SDK's chat resources (emoticons), which no registry serves; the
// downloads don't use them.
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {
    public static void initChatResource(Context context) {
    }
}
