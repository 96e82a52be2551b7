/*
 * Signals a new chat message by sending two broadcasts through the given context. The first is a
 * "showtabtip" intent naming the chat tab, and the second is a chat-list action carrying the state
 * "haveMessage". The shared instance holds no state.
 */
package com.ralnodor.hdketang.util;

import android.content.Context;
import android.content.Intent;

public class ChatTabNotifier {
    private static ChatTabNotifier instance = new ChatTabNotifier();

    public static ChatTabNotifier getInstance() {
        return instance;
    }

    public void sendChatNotification(Context acitivityContext) {
        Intent intent = new Intent("showtabtip");
        intent.putExtra("info", "main_tab_chat");
        acitivityContext.sendBroadcast(intent);
        Intent broadCastIntent = new Intent("com.meijiale.macyandlarry.activity.CHATLIST");
        broadCastIntent.putExtra("state", "haveMessage");
        acitivityContext.sendBroadcast(broadCastIntent);
    }
}
