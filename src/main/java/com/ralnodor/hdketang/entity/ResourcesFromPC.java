/*
 * Wraps the list of messages sent by the computer, each carrying only a text content. The nested
 * class is static, so it can be created without an outer instance.
 */
package com.ralnodor.hdketang.entity;

import java.util.List;

/**
 * 电脑端下发的拓展训练资源
 */
public class ResourcesFromPC {
    private List<MessagesBean> messages;

    public List<MessagesBean> getMessages() {
        return messages;
    }

    public void setMessages(List<MessagesBean> messages) {
        this.messages = messages;
    }

    public static class MessagesBean {
        private String content;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
