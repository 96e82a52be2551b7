/*
 * Holder for one incoming voice message. Unlike the other push beans it has setters, so an
 * instance can also be built in code.
 */
package com.valrivel.lbs.datafactory.bean;

/**
 * 孩子发来的语音（通道 "voice"）：{"cardId":"..","voice_url":"http://.../x.amr"}
 */
public class VoiceMsgBean {
    private String cardId;
    private String voice_url;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getVoice_url() {
        return voice_url;
    }

    public void setVoice_url(String voice_url) {
        this.voice_url = voice_url;
    }
}
