/*
 * Mutable record of one discovered computer: its identifier, display name and network address.
 */
package com.ralnodor.hdketang.entity;

/**
 * 局域网内发现的教学电脑
 */
public class DeviceEntity {
    /**
     * The fields are public and ip has only a setter, so code reads ip straight from the field.
     */
    public String uuid;
    public String name;
    public String ip;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
